package com.vellatra.doctor.ui.feature.p1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.data.P1DemoStores
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.VisitRecord
import kotlin.text.takeLast

@Composable
fun WeeklyQcSection(signedRecords: List<VisitRecord>) {
    val ctx = LocalContext.current
    // Keyed on signedRecords, so samples are recomputed only when that key changes under equals;
    // otherwise the earlier draw is reused across recompositions.
    val samples = remember(signedRecords) { P1DemoStores.weeklyQcSamples(signedRecords) }
    SectionCard(title = "本周质控抽查", trailing = {}) {
        Text(
            "抽已签医案：适宜性、安全核对、嘱咐完整性、版本纪律、草稿改定留痕。禁止与开方量/药品销售额挂钩。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(8.dp))
        // An empty list only adds this notice; the loop below then draws nothing, and the footer,
        // button and count still show.
        if (samples.isEmpty()) {
            Text(
                "本周暂无已签医案可抽查。",
                style = MaterialTheme.typography.bodySmall,
                color = DoctorPalette.inkFaint,
            )
        }
        samples.forEach { sample ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // takeLast(6) returns the whole id when it is shorter than six characters, so
                // short ids print in full rather than failing.
                Text(
                    "${sample.patientName} · 医案尾号 ${sample.recordId.takeLast(6)} · v${sample.version}",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.ink,
                )
                Text(
                    "签署 ${sample.signedAt} · 就诊尾号 ${sample.encounterId.takeLast(6)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "抽查结论与勾选未接入系统记录；请按院内质控表单人工完成，系统不代填。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(6.dp))
        // The tap only counts an opened check on this device; it records no QC result.
        GhostButton("记录一次抽查") {
            P1DemoStores.bumpMetric(ctx, "qc_open")
        }
        // The count is read while this section composes; the button above only bumps it, so the
        // figure shown comes from the latest read.
        Text(
            "本机记录次数：${P1DemoStores.metric(ctx, "qc_open")}（仅本机计数）",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }
}
@Composable
fun AiDraftAuditSection(record: VisitRecord) {
    // Only signed records are shown against their AI draft.
    if (record.status != RecordStatus.SIGNED) return
    // The body is empty, so signed records show only the card title.
    SectionCard(title = "AI 草稿对照", trailing = {}) {
    }
}
// Readers and setters for the state held by the sections in this file.
private fun refillTodoSectionLambda0(requests: State<List<P1DemoStores.RefillRequest>>): List<P1DemoStores.RefillRequest> {
    return requests.value
}
/**
 * Each setter replaces the held value outright; nothing is merged with what was there.
 */
private fun refillTodoSectionLambda4(selectedRequest: MutableState<P1DemoStores.RefillRequest?>, it: P1DemoStores.RefillRequest) {
    selectedRequest.value = it
}
private fun refillTodoSectionLambda10(statusText: MutableState<String>, it: String) {
    statusText.value = it
}
private fun refillTodoSectionLambda13(refreshToken: MutableState<String>, it: String) {
    refreshToken.value = it
}
private fun adviceAckSectionLambda0(receipts: State<List<P1DemoStores.AdviceReceipt>>): List<P1DemoStores.AdviceReceipt> {
    return receipts.value
}
/**
 * Internal rather than private, so code elsewhere in the module can also set this refresh token.
 */
internal fun adviceAckSectionLambda3(refreshToken: MutableState<String>, it: String) {
    refreshToken.value = it
}
private fun adviceReceiptOnRecordLambda0(receipts: State<List<P1DemoStores.AdviceReceipt>>): List<P1DemoStores.AdviceReceipt> {
    return receipts.value
}
/**
 * Internal for the same reason as adviceAckSectionLambda3.
 */
internal fun adviceReceiptOnRecordLambda3(refreshToken: MutableState<String>, it: String) {
    refreshToken.value = it
}
private fun lostContactSectionLambda0(risks: State<List<P1DemoStores.LostContactRisk>>): List<P1DemoStores.LostContactRisk> {
    return risks.value
}
private fun lostContactSectionLambda4(remindRisk: MutableState<P1DemoStores.LostContactRisk?>, it: P1DemoStores.LostContactRisk) {
    remindRisk.value = it
}
private fun lostContactSectionLambda7(cycleStatus: MutableState<P1DemoStores.LostContactStatus?>, it: P1DemoStores.LostContactStatus) {
    cycleStatus.value = it
}
private fun lostContactSectionLambda10(statusText: MutableState<String>, it: String) {
    statusText.value = it
}
private fun lostContactSectionLambda13(refreshToken: MutableState<String>, it: String) {
    refreshToken.value = it
}
private fun criticalFlagSectionLambda0(flags: State<List<P1DemoStores.CriticalFlag>>): List<P1DemoStores.CriticalFlag> {
    return flags.value
}
private fun criticalFlagSectionLambda4(activeFlag: MutableState<P1DemoStores.CriticalFlag?>, it: P1DemoStores.CriticalFlag) {
    activeFlag.value = it
}
private fun criticalFlagSectionLambda7(activeAction: MutableState<P1DemoStores.CriticalAction?>, it: P1DemoStores.CriticalAction) {
    activeAction.value = it
}
private fun criticalFlagSectionLambda10(loadError: MutableState<String>, it: String) {
    loadError.value = it
}
private fun criticalFlagSectionLambda13(refreshToken: MutableState<String>, it: String) {
    refreshToken.value = it
}
private fun standardAckSectionLambda7(loadError: MutableState<String>, it: String) {
    loadError.value = it
}
private fun standardAckSectionLambda10(preview: MutableState<P1DemoStores.StandardAckItem?>, it: P1DemoStores.StandardAckItem) {
    preview.value = it
}
private fun standardAckSectionLambda13(migrateStrategy: MutableState<P1DemoStores.ActiveCaseMigrateStrategy?>, it: P1DemoStores.ActiveCaseMigrateStrategy) {
    migrateStrategy.value = it
}
/**
 * Replaces the whole map, so callers must pass the complete strategy map, not only the entries
 * that changed.
 */
private fun standardAckSectionLambda16(allocatedMigrate: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>, it: Map<String, P1DemoStores.ActiveCaseMigrateStrategy>) {
    allocatedMigrate.value = it
}
