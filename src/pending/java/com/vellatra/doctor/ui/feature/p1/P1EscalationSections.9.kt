package com.vellatra.doctor.ui.feature.p1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.P1DemoStores

// Standard-update acknowledgement: lists pending standards, lets the user pick a migrate
// strategy for active cases, and confirms the acknowledgement in a dialog.
@Composable
fun StandardAckSection() {
    val context = LocalContext.current
    // Bumped after each acknowledgement; the pending and acknowledged lists below are keyed on it,
    // so they are reloaded only when this counter changes.
    val ackRefresh = remember { mutableStateOf(0) }
    val pending = remember(ackRefresh.value) { P1DemoStores.pendingStandards(context) }
    val acknowledged = remember(ackRefresh.value) { P1DemoStores.acknowledgedStandards(context) }
    val ackNotice = remember { mutableStateOf<String?>(null) }
    val confirmFor = remember { mutableStateOf<P1DemoStores.StandardAckItem?>(null) }
    val migrateStrategy = remember { mutableStateOf(P1DemoStores.ActiveCaseMigrateStrategy.KEEP_SNAPSHOT) }
    // Per-patient strategy, seeded with the default strategy for every active case.
    val perPatientStrategy = remember {
        mutableStateOf(
            P1DemoStores.demoActiveCasesForMigrate().associate {
                it.patientId to migrateStrategy.value
            }
        )
    }
    SectionCard(
        title = "标准更新",
        trailing = {
            StatusPill(
                if (pending.isEmpty()) "已齐" else "${pending.size} 项待确认",
                tone = if (pending.isEmpty()) PillTone.Jade else PillTone.Gold,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "真相源：方案包与脓毒症包携带生效版本号；拒绝/过期时阻断执行。旧版原文可追溯。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            // With no pending items, this shows a single "none pending" line instead of cards,
            // matching the Jade pill in the header.
            if (pending.isEmpty()) {
                Text(text = "无待确认标准更新", color = DoctorPalette.jade, style = MaterialTheme.typography.bodySmall)
            } else pending.forEach { item ->
                Surface(color = DoctorPalette.cream10, shape = RoundedCornerShape(8.dp)) {
                    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "${item.title} · ${item.versionLabel}",
                            color = DoctorPalette.ink,
                        )
                        Text(
                            text = item.changeSummary,
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            text = "在管迁移：${item.migrateActiveCasesLabel}",
                            color = DoctorPalette.gold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        TextButton(onClick = { confirmFor.value = item }) {
                            Text("确认并归档", color = DoctorPalette.jade)
                        }
                    }
                }
            }
            if (acknowledged.isNotEmpty()) {
                Text(
                    text = "已确认存档",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Shows at most the last four entries of the list, in reverse order, so the final
                // entry comes first.
                acknowledged.takeLast(4).reversed().forEach { item ->
                    Text(
                        text = "${item.title} ${item.versionLabel} · ${item.migrateStrategyLabel}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            ackNotice.value?.let { notice ->
                Text(
                    text = notice,
                    color = DoctorPalette.jade,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
    // The dialog is shown while confirmFor holds an item; confirm, cancel and outside dismissal
    // all clear it.
    confirmFor.value?.let { item ->
        val demoActiveCases = P1DemoStores.demoActiveCasesForMigrate()
        // Only a migratePolicy of exactly "opt_in" enables per-patient choices; any other value
        // records a single standard-level strategy.
        val perPatientMode = item.migratePolicy == "opt_in"
        // On confirm, the per-patient map is passed only in per-patient mode with at least one
        // active case; otherwise null is passed and only the default strategy is recorded.
        // Confirming bumps the refresh counter and clears confirmFor, which closes the dialog.
        SecureAlertDialog(
            onDismissRequest = { confirmFor.value = null },
            title = {
                Text(
                    when {
                        !perPatientMode -> "在管患者处理方式"
                        // In opt_in mode with no active cases, the dialog falls back to a
                        // standard-level strategy, and the title reflects that.
                        demoActiveCases.isEmpty() -> "记录标准级策略"
                        else -> "逐患者确认处理方式"
                    }
                )
            },
            text = {
                Column {
                    Text(
                        text = "${standardKindLabel(item.kind)} · ${standardVersionLabel(item.versionLabel)}",
                        color = DoctorPalette.ink,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = if (perPatientMode) {
                            "请为每位在管患者选择处理方式；不会静默改写已签医案，选择仅记录在本机。"
                        } else {
                            "该项可能影响在管患者。请选择处理方式；不会静默改写已签医案，选择仅记录在本机。"
                        },
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    if (perPatientMode) {
                        // An empty active-case list in per-patient mode leaves only the
                        // default-strategy buttons below.
                        if (demoActiveCases.isEmpty()) {
                            Text(
                                text = "在管患者名单未接入，无法逐患者设置；当前仅记录标准级策略。",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        // A patient missing from the map shows KEEP_SNAPSHOT as selected.
                        demoActiveCases.forEach { activeCase ->
                            val current = perPatientStrategy.value[activeCase.patientId]
                                ?: P1DemoStores.ActiveCaseMigrateStrategy.KEEP_SNAPSHOT
                            Text(
                                text = "${activeCase.patientName} · ${activeCase.pathwayLabel} · ${activeCase.stageLabel}",
                                color = DoctorPalette.ink,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            P1DemoStores.ActiveCaseMigrateStrategy.entries.forEach { strategy ->
                                TextButton(
                                    onClick = {
                                        perPatientStrategy.value = perPatientStrategy.value.toMutableMap()
                                            .also { it[activeCase.patientId] = strategy }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text(
                                        text = if (current == strategy) "✓ ${strategy.label}" else strategy.label,
                                        color = if (current == strategy) DoctorPalette.jade else DoctorPalette.ink,
                                    )
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                        }
                        // The "apply to all" hint only appears when there are patients it could
                        // apply to.
                        if (demoActiveCases.isNotEmpty()) {
                            Text(
                                text = "也可先选默认策略，再应用到全部在管患者：",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // In per-patient mode with active cases, picking a default here overwrites
                    // every patient's individual choice.
                    P1DemoStores.ActiveCaseMigrateStrategy.entries.forEach { strategy ->
                        TextButton(
                            onClick = {
                                migrateStrategy.value = strategy
                                if (perPatientMode && demoActiveCases.isNotEmpty()) {
                                    // Replaces the whole map, so only patients in the current
                                    // active-case list keep an entry.
                                    perPatientStrategy.value = demoActiveCases.associate {
                                        it.patientId to strategy
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                text = if (migrateStrategy.value == strategy) {
                                    "✓ ${strategy.label}${if (perPatientMode && demoActiveCases.isNotEmpty()) "（应用到全部）" else ""}"
                                } else {
                                    "${strategy.label}${if (perPatientMode && demoActiveCases.isNotEmpty()) "（应用到全部）" else ""}"
                                },
                                color = if (migrateStrategy.value == strategy) DoctorPalette.jade else DoctorPalette.ink,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    P1DemoStores.acknowledgeStandard(
                        context,
                        item,
                        migrateStrategy.value,
                        if (perPatientMode && demoActiveCases.isNotEmpty()) perPatientStrategy.value else null,
                    )
                    ackNotice.value = "已确认：${item.title}"
                    ackRefresh.value++
                    confirmFor.value = null
                }) { Text("已阅读并确认", color = DoctorPalette.jade) }
            },
            dismissButton = {
                TextButton(onClick = { confirmFor.value = null }) { Text("取消") }
            },
        )
    }
}
