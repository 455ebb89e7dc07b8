package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.vellatra.doctor.data.LiveFactRecord

private val LiveFactsSaver: Saver<MutableState<List<LiveFactRecord>>, Any> = listSaver(
    save = { state -> buildList {
        // Each record becomes four entries in id, text, source, confirmed order, which restore
        // chunks back; two records save as eight values.
        state.value.forEach { item ->
            addAll(listOf(item.id, item.text, item.source, item.confirmed))
        }
    } },
    restore = { saved ->
        val chunked = saved.chunked(4).mapNotNull {
            // Chunks lacking a string id, text or source are dropped.
            val id = it.getOrNull(0) as? String ?: return@mapNotNull null
            val text = it.getOrNull(1) as? String ?: return@mapNotNull null
            val source = it.getOrNull(2) as? String ?: return@mapNotNull null
            // A missing or non-Boolean flag restores as false.
            val confirmed = it.getOrNull(3) as? Boolean ?: false
            LiveFactRecord(id = id, text = text, source = source, confirmed = confirmed)
        }
        mutableStateOf(chunked)
    }
)

private val UtterancesSaver: Saver<MutableState<List<String>>, Any> = listSaver(
    save = { state -> state.value },
    restore = { values -> mutableStateOf(values as List<String>) }
)
