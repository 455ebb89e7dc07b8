package com.vellatra.doctor.ui.feature.p1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.P1DemoStores
import kotlin.text.startsWith
import kotlin.text.takeLast

// Red-flag card: flags awaiting handling, per-flag actions and the handling dialog.
@Composable
fun CriticalFlagSection(
    redFlagTop: Boolean = true,
) {
    // Read during composition because the dialog's onClick lambda cannot read composition locals;
    // submitCriticalFlag gets it from here.
    val context = LocalContext.current
    val criticalFlags by P1DemoStores.criticalFlags.collectAsState()
    // Only flags still at NONE count as pending. The pill counts these, while the list below draws
    // from every flag, handled ones included.
    val flags = when (val result = criticalFlags) {
        else -> result.filter { it.action == P1DemoStores.CriticalAction.NONE }
    }
    // A non-null value opens the handling dialog further down, and setting it back to null closes
    // it.
    var selected by remember { mutableStateOf<P1DemoStores.CriticalFlag?>(null) }
    var action by remember { mutableStateOf(P1DemoStores.CriticalAction.CONFIRMED) }
    var note by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    SectionCard(
        title = when (redFlagTop) {
            true -> "红旗置顶"
            else -> "危急/红旗处置"
        },
        trailing = {
            StatusPill(
                text = "${flags.size} 待处置",
                tone = when (flags.isEmpty()) {
                    true -> PillTone.Neutral
                    else -> PillTone.Risk
                },
            )
        },
    ) {
        Text(
            text = "患者/授权家属上报后置顶；当前上报通道未接入，本机不生成示例红旗，也不发真短信。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(8.dp))
        // This checks every flag, not just pending ones, so the hint is hidden whenever any
        // handled record exists.
        if (criticalFlags.isEmpty()) {
            Text("暂无红旗记录；未记录不代表无风险。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
        }
        // Shows at most the first six flags in store order, whatever their action, so a pending
        // flag past the sixth is counted but not listed.
        when (val result = criticalFlags.take(6)) {
            else -> result.forEach { flag ->
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // takeLast shows the whole id when it has six characters or fewer.
                        Text("${flag.patientName} · 就诊尾号 ${flag.encounterId.takeLast(6)}", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                        StatusPill(
                            text = when (flag.action) {
                                P1DemoStores.CriticalAction.NONE -> "待处置"
                                P1DemoStores.CriticalAction.CONFIRMED -> "已确认"
                                P1DemoStores.CriticalAction.REFERRED -> "已转诊"
                                P1DemoStores.CriticalAction.PAUSED -> "已暂停"
                            },
                            tone = when (flag.action) {
                                P1DemoStores.CriticalAction.NONE -> PillTone.Risk
                                P1DemoStores.CriticalAction.CONFIRMED -> PillTone.Jade
                                else -> PillTone.Gold
                            },
                        )
                    }
                    Text(flag.signal, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
                    // A null note adds nothing; otherwise " · " and the note are appended.
                    Text("${flag.source} · ${flag.raisedAt}${flag.note?.let { " · $it" }.orEmpty()}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    // Action buttons appear only on unhandled flags. Each one passes setters for
                    // selected, action and note so its helper can prime the dialog.
                    if (flag.action == P1DemoStores.CriticalAction.NONE) {
                        Spacer(Modifier.height(6.dp))
                        GhostButton("确认", onClick = { confirmCriticalFlag(flag, { selected = it }, { action = it }, { note = it }) })
                        Spacer(Modifier.height(6.dp))
                        GhostButton("转诊", onClick = { referCriticalFlag(flag, { selected = it }, { action = it }, { note = it }) })
                        Spacer(Modifier.height(6.dp))
                        GhostButton("暂停方案", onClick = { pauseCriticalFlag(flag, { selected = it }, { action = it }, { note = it }) })
                    }
                }
            }
        }
        result?.let {
            InfoBanner(
                text = it,
                tone = when (!it.startsWith("已") && !it.startsWith("本机已")) {
                    true -> PillTone.Gold
                    else -> PillTone.Jade
                },
            )
        }
    }

    // selectedAction and note are passed as lambdas, so the values read when "写入本机" is pressed are
    // used, not the ones present at composition.
    selected?.let { flag ->
        SecureAlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = {
                    submitCriticalFlag(
                        context = context,
                        flag = flag,
                        selectedAction = { action },
                        note = { note },
                        setResult = { result = it },
                        setSelected = { selected = it },
                    )
                }) { Text("写入本机") }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) { Text("取消") }
            },
            title = {
                Text(
                    when (action) {
                        // The else branch covers NONE.
                        P1DemoStores.CriticalAction.CONFIRMED -> "确认红旗"
                        P1DemoStores.CriticalAction.REFERRED -> "转诊"
                        P1DemoStores.CriticalAction.PAUSED -> "暂停方案"
                        else -> "处置"
                    },
                )
            },
            text = {
                Column {
                    Text(flag.signal, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("处置说明") },
                    )
                }
            },
        )
    }
}
