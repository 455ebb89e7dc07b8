package com.vellatra.doctor.ui.feature.p1

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.data.P1DemoStores

// Click handlers and small composables of the standard-acknowledgement section:
// acknowledging a standard, submitting organisation approval, recording per-patient
// migrate strategies, and the strategy label and confirm button.
// Helpers used here but declared elsewhere in this file:
//   private fun readAckCount(ackCount: MutableState<Int>): Int
//   private fun writeAckCount(ackCount: MutableState<Int>, value: Int)
//   private fun readStrategy(strategy: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>): P1DemoStores.ActiveCaseMigrateStrategy
//   private fun writeStrategy(strategy: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>, value: P1DemoStores.ActiveCaseMigrateStrategy)
//   private fun readPatientStrategies(patientStrategies: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>): Map<String, P1DemoStores.ActiveCaseMigrateStrategy>
//   private fun writePatientStrategies(patientStrategies: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>, value: Map<String, P1DemoStores.ActiveCaseMigrateStrategy>)
//   private fun writeMessage(message: MutableState<String>, text: String)
//   private fun writeSelectedItem(selected: MutableState<P1DemoStores.StandardAckItem?>, item: P1DemoStores.StandardAckItem?)

private fun handleStandardAck(
    context: Context,
    item: P1DemoStores.StandardAckItem,
    strategyState: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>,
    patientStrategiesState: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
    selectedState: MutableState<P1DemoStores.StandardAckItem?>,
    ackCountState: MutableState<Int>,
    messageState: MutableState<String>,
) {
    // Standards that affect active cases are not acknowledged here. Each affected patient gets
    // KEEP_SNAPSHOT as a default, and the item is selected. The acknowledgement itself is recorded
    // later by confirmAck.
    if (P1DemoStores.affectsActiveCases(item)) {
        writeStrategy(strategyState, P1DemoStores.ActiveCaseMigrateStrategy.KEEP_SNAPSHOT)
        // 多病人策略：进入策略面板前以默认策略填充每位受影响在管病人
        val list = P1DemoStores.demoActiveCasesForMigrate()
        writePatientStrategies(
            patientStrategiesState,
            list.associate { it.patientId to P1DemoStores.ActiveCaseMigrateStrategy.KEEP_SNAPSHOT },
        )
        // The item is selected only after the defaults are written, so both state values are set
        // when the selection changes.
        writeSelectedItem(selectedState, item)
    } else {
        // Standards without active-case impact are acknowledged at once, with no strategy
        // recorded.
        P1DemoStores.ackStandard(context, item.id)
        writeAckCount(ackCountState, readAckCount(ackCountState) + 1)
        writeMessage(
            messageState,
            "已记录知悉 ${item.versionLabel}；不静默改写已签医案。",
        )
    }
}

/**
 * This differs from submitSupplementOrgApproval only in the note text. Both show the returned
 * message and raise the count by one.
 */
private fun submitForcedOrgApproval(
    context: Context,
    item: P1DemoStores.StandardAckItem,
    messageState: MutableState<String>,
    ackCountState: MutableState<Int>,
) {
    val m = P1DemoStores.submitOrgApproval(
        context = context,
        standardId = item.id,
        note = "forced_with_ack · ${item.versionLabel} · 请医务审阅在管影响面",
    )
    writeMessage(messageState, m)
    writeAckCount(ackCountState, readAckCount(ackCountState) + 1)
}

private fun submitSupplementOrgApproval(
    context: Context,
    item: P1DemoStores.StandardAckItem,
    messageState: MutableState<String>,
    ackCountState: MutableState<Int>,
) {
    val m = P1DemoStores.submitOrgApproval(
        context = context,
        standardId = item.id,
        note = "forced_with_ack · ${item.versionLabel} · 补交医务审阅",
    )
    writeMessage(messageState, m)
    writeAckCount(ackCountState, readAckCount(ackCountState) + 1)
}

private fun putPatientStrategy(
    dac: P1DemoStores.DemoActiveCase,
    strategy: P1DemoStores.ActiveCaseMigrateStrategy,
    patientStrategiesState: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
) {
    // Adding a pair replaces any entry for the same patient id. A new map is written, so the state
    // sees a changed value.
    writePatientStrategies(
        patientStrategiesState,
        readPatientStrategies(patientStrategiesState) + (dac.patientId to strategy),
    )
}

@Composable
private fun RowScope.StrategyLabel(
    selected: Boolean,
    strategy: P1DemoStores.ActiveCaseMigrateStrategy,
) {
    // A selected strategy is marked with a check and drawn in jade.
    Text(
        if (selected) "✓ ${strategy.label}" else strategy.label,
        color = if (selected) DoctorPalette.jade else DoctorPalette.ink,
    )
}

private fun applyStrategyToPatients(
    strategy: P1DemoStores.ActiveCaseMigrateStrategy,
    multiPatient: Boolean,
    patients: List<P1DemoStores.DemoActiveCase>,
    strategyState: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>,
    patientStrategiesState: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
) {
    writeStrategy(strategyState, strategy)
    // In single-patient mode the per-patient map is left as it is. confirmAck reads only the
    // standard-level strategy then.
    if (multiPatient) {
        writePatientStrategies(
            patientStrategiesState,
            patients.associate { it.patientId to strategy },
        )
    }
}

@Composable
private fun AckButton(
    context: Context,
    item: P1DemoStores.StandardAckItem,
    multiPatient: Boolean,
    patients: List<P1DemoStores.DemoActiveCase>,
    strategyState: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>,
    patientStrategiesState: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
    selectedState: MutableState<P1DemoStores.StandardAckItem?>,
    ackCountState: MutableState<Int>,
    messageState: MutableState<String>,
) {
    TextButton(
        onClick = {
            confirmAck(
                context = context,
                item = item,
                multiPatient = multiPatient,
                patients = patients,
                strategyState = strategyState,
                patientStrategiesState = patientStrategiesState,
                selectedState = selectedState,
                ackCountState = ackCountState,
                messageState = messageState,
            )
        },
    ) {
        Text("已知悉并按此策略记录（不改已签医案）")
    }
}

private fun confirmAck(
    context: Context,
    item: P1DemoStores.StandardAckItem,
    multiPatient: Boolean,
    patients: List<P1DemoStores.DemoActiveCase>,
    strategyState: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>,
    patientStrategiesState: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
    selectedState: MutableState<P1DemoStores.StandardAckItem?>,
    ackCountState: MutableState<Int>,
    messageState: MutableState<String>,
) {
    // The acknowledgement and the standard-level strategy are always saved, even when per-patient
    // strategies are saved too.
    P1DemoStores.ackStandard(context, item.id)
    P1DemoStores.saveActiveCaseMigrateStrategy(context, item.id, strategy = readStrategy(strategyState))
    if (multiPatient) {
        patients.forEach { dac ->
            val s = readPatientStrategies(patientStrategiesState)[dac.patientId] ?: readStrategy(strategyState)
            P1DemoStores.savePatientMigrateStrategy(context, item.id, dac.patientId, s)
        }
    }
    // The count rises by one per confirmation, whatever the number of patients.
    writeAckCount(ackCountState, readAckCount(ackCountState) + 1)
    writeMessage(
        messageState,
        when {
            // With multiPatient set and an empty patient list, no per-patient strategy is saved.
            // Only the standard-level strategy from the save above exists.
            multiPatient && patients.isEmpty() ->
                "已知悉 ${item.versionLabel}；在管患者名单未接入，已记录标准级默认策略（不改已签医案）。"
            multiPatient ->
                "已知悉 ${item.versionLabel}；已为 ${patients.size} 名在管患者分别记录策略（不改已签医案）。"
            else ->
                "已知悉 ${item.versionLabel}；在管策略「${readStrategy(strategyState).label}」（仅本机记录，不改已签医案）。"
        },
    )
    // Clearing the selection ends the flow started by handleStandardAck.
    writeSelectedItem(selectedState, null)
}
