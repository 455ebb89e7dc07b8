package com.vellatra.doctor.ui.feature.knowledge

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.CaseSummary
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.RwdInsight
import com.vellatra.doctor.data.RwdPattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file holds part of the knowledge screen's top-level code: the overview card that
// lists each module's entry count and source and lets the user jump to its tab, plus small
// state readers and setters for the screen and its RWD pane.

@Composable
private fun KnowledgeOverviewCard(onTabClick: (Int) -> Unit) {
    val context = LocalContext.current
    // Plain remember keeps the list across recompositions only, so leaving and re-entering
    // composition triggers a fresh load.
    val modules = remember { mutableStateOf<List<OverviewModule>>(emptyList()) }
    LaunchedEffect(Unit) {
        // Key Unit runs the load once per entry into composition. Reading happens on
        // Dispatchers.IO, off the main thread, and the result is assigned back in the effect's
        // coroutine after withContext returns.
        modules.value = withContext(Dispatchers.IO) { loadOverviewModules(context) }
    }
    // Until the load completes, or if it yields no modules, the card renders nothing at all rather
    // than an empty frame.
    if (modules.value.isEmpty()) return

    SectionCard(
        title = "知识库总览",
        trailing = {
            val total = modules.value.sumOf { it.count }
            StatusPill(text = "$total 条", tone = PillTone.Jade)
        },
    ) {
        modules.value.forEach { module ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onTabClick(module.tab) }
                    .padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Fixed 76.dp widths on the first two columns keep them aligned across rows. The
                // source text takes the remaining width.
                Text(
                    text = module.name,
                    color = DoctorPalette.ink,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.width(76.dp),
                )
                // A zero count shows the not-connected label in the faint colour. Such modules
                // still add 0 to the header total and stay clickable.
                Text(
                    text = if (module.count > 0) "${module.count} 条" else "未接入",
                    color = if (module.count > 0) DoctorPalette.jade else DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.width(76.dp),
                )
                Text(
                    text = module.source,
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Text(
            text = "条目全部来自公版古籍或国家发布目录；点击某一行可切换到对应分页。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Each setter only writes the holder. Readers of it recompose on the next frame.
 */
private fun setSelectedTab(state: MutableIntState, i: Int) { state.intValue = i }

/**
 * Called during composition, this read subscribes the caller to later changes of the state.
 */
private fun readDoctorState(state: State<DoctorState>): DoctorState { return state.value }

private fun setCaseSummary(state: MutableState<CaseSummary>, summary: CaseSummary) { state.value = summary }

private fun setRwdQuery(state: MutableState<String>, s: String) { state.value = s }

private fun setPatternIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setInsightIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setSelectedIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setRwdInsights(state: MutableState<List<RwdInsight>>, list: List<RwdInsight>) { state.value = list }

private fun setRwdPatterns(state: MutableState<List<RwdPattern>>, list: List<RwdPattern>) { state.value = list }
