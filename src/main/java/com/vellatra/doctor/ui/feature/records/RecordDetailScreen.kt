/*
 * Renders one medical record from the view model's shared state, together with the encounter and
 * prescription linked to it by encounter id. The record's signed status decides the status pill
 * colour, the notice text, whether the advice receipt and AI draft audit appear, and which buttons
 * are offered. Navigation goes back out through callbacks. Drafts return to editing by encounter
 * id, while signed records open versions by encounter id and the patient file by patient id.
 * BodyRow hides blank fields, and rxTone maps a prescription status to a pill colour.
 */
package com.vellatra.doctor.ui.feature.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.ContextBar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.KeyValue
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.RxStatus
import com.vellatra.doctor.ui.feature.p1.AdviceReceiptOnRecord
import com.vellatra.doctor.ui.feature.p1.AiDraftAuditSection

@Composable
fun RecordDetailScreen(
    vm: DoctorViewModel,
    recordId: String,
    onBack: () -> Unit,
    onOpenPost: (String) -> Unit,
    onOpenPatient: (String) -> Unit,
    onOpenVersions: (String) -> Unit,
) {
    val state by vm.state.collectAsState()
    // The id is matched against record ids first and then against encounter ids, so a caller may
    // pass either. If several records match, the first one in list order wins.
    val record = state.records.firstOrNull { it.id == recordId }
        ?: state.records.firstOrNull { it.encounterId == recordId }
    // When nothing matches, only the top bar and a not-found notice render, and the early return
    // skips the rest of the screen. Because state is collected, a later state update recomposes
    // this screen and can find the record.
    if (record == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("医案详情", onBack = onBack)
            Text("医案不存在或不在当前机构授权范围内。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    // Both lookups may yield null. The patient row falls back to a dash, and the prescription card
    // shows its empty-state text.
    val encounter = state.encounters.firstOrNull { it.id == record.encounterId }
    // Only the first prescription for this encounter is shown.
    val rx = state.prescriptions.firstOrNull { it.encounterId == record.encounterId }
    // Any status other than SIGNED takes the draft path throughout the screen.
    val signed = record.status == RecordStatus.SIGNED

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // The subtitle shows the last six characters of the id, so "abc123456789" appears as
        // "…456789". takeLast returns the whole id if it is shorter than six.
        DoctorTopBar(
            title = "医案详情",
            subtitle = "医案 …${record.id.takeLast(6)} · v${record.version}",
            onBack = onBack,
            trailing = {
                StatusPill(
                    record.status.label,
                    tone = if (signed) PillTone.Jade else PillTone.Gold,
                )
            },
        )
        // weight(1f) gives the scrolling column the height left below the top bar. Because
        // verticalScroll comes before padding, the padding scrolls with the content.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ContextBar(
                patient = record.patientName,
                visitId = record.encounterId,
                caseId = record.id,
                statusText = record.status.label,
            )
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(record.patientName, color = DoctorPalette.ink, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(6.dp))
                KeyValue("主诊", record.doctorName)
                KeyValue("签署", record.signedAt)
                // This shows gender and age, such as "女 · 42岁", or a dash when the encounter or
                // its patient is missing.
                KeyValue("患者", encounter?.patient?.let { "${it.gender} · ${it.age}岁" } ?: "—")
                // The null check smart-casts amendsRecordId for takeLast. A missing amendReason
                // becomes an empty string through orEmpty, so no separator is appended.
                if (record.amendsRecordId != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "更正版本：尾号 ${record.amendsRecordId.takeLast(6)}${record.amendReason?.let { " · $it" }.orEmpty()}",
                        color = DoctorPalette.gold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The text, background and text colour all switch together on signed.
                Text(
                    if (signed) "已签署版本只读；更正须新建版本并重新签署，原版本保留可追溯。" else "草稿未进入正式病历，不可被患者查看；核对后由医师本人签署。",
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (signed) DoctorPalette.jadeSoft else DoctorPalette.goldSoft)
                        .padding(10.dp),
                    color = if (signed) DoctorPalette.jade else DoctorPalette.gold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            SectionCard(title = "医案正文") {
                BodyRow("主诉", record.chiefComplaint)
                BodyRow("现病史", record.presentIllness)
                BodyRow("四诊", record.fourExam)
                BodyRow("辨证", record.syndrome)
                BodyRow("治法", record.treatment)
                BodyRow("方药", record.formula)
                BodyRow("医嘱", record.advice)
                BodyRow("复诊计划", record.followUp)
            }
            // The advice receipt appears only for signed records.
            if (signed) {
                com.vellatra.doctor.ui.feature.p1.AdviceReceiptOnRecord(record.encounterId, vm)
            }
            // The card appears if either analysis has content, and BodyRow then drops whichever
            // row is blank.
            if (record.syndromeAnalysis.isNotBlank() || record.formulaAnalysis.isNotBlank()) {
                SectionCard(title = "辨证与方药分析") {
                    BodyRow("辨证分析", record.syndromeAnalysis)
                    BodyRow("方药分析", record.formulaAnalysis)
                }
            }
            // This section uses the same rule, so a card with one blank field shows a single row.
            if (record.nursing.isNotBlank() || record.outcome.isNotBlank()) {
                SectionCard(title = "护理与转归") {
                    BodyRow("护理", record.nursing)
                    BodyRow("转归", record.outcome)
                }
            }
            // The trailing pill renders only when a prescription exists, and it is coloured by
            // rxTone.
            SectionCard(
                title = "本次处方",
                trailing = {
                    rx?.let { StatusPill(it.status.label, tone = rxTone(it.status)) }
                },
            ) {
                when (rx) {
                    null -> Text(
                        "本次就诊尚未生成处方；签署医案后处方进入药师审方队列。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    else -> {
                        KeyValue("处方号", rx.id)
                        // This shows the dose count and the number of items, so 7 doses of 12
                        // herbs reads "7 剂 · 12 味".
                        KeyValue("剂数", "${rx.doses} 剂 · ${rx.items.size} 味")
                        // amountFen is divided by 100.0 and formatted to two decimals, so 12345 is
                        // shown as "¥123.45".
                        KeyValue("金额", "¥${"%.2f".format(rx.amountFen / 100.0)}")
                        Spacer(Modifier.height(4.dp))
                        // Each item is rendered as name followed by dose, and items are joined
                        // with "、". An empty item list gives an empty line.
                        Text(
                            rx.items.joinToString("、") { "${it.name}${it.dose}" },
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "处方原文不可被药师改写；未审方通过不得调配。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // The amendment source is listed only for records that correct an earlier one.
            SectionCard(title = "版本与留痕") {
                KeyValue("版本", "v${record.version}")
                KeyValue("状态", record.status.label)
                KeyValue("签署时间", record.signedAt)
                if (record.amendsRecordId != null) {
                    KeyValue("更正自", record.amendsRecordId)
                }
                Spacer(Modifier.height(6.dp))
                Text("签后更正须新建版本并保留原版本对比。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
            // A signed record gets the AI draft audit and two side-by-side actions. A draft gets a
            // single button back to editing.
            if (signed) {
                com.vellatra.doctor.ui.feature.p1.AiDraftAuditSection(record)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Equal weights split the row into two halves of the same width.
                    Column(Modifier.weight(1f)) {
                        // Versions open by encounter id, the patient file by patient id; neither by record id.
                        GhostButton("版本与更正", onClick = { onOpenVersions(record.encounterId) })
                    }
                    Column(Modifier.weight(1f)) {
                        GhostButton("患者档案", onClick = { onOpenPatient(record.patientId) })
                    }
                }
            } else {
                // The edit screen is opened by encounter id, not by record id.
                PrimaryButton("继续编辑并签署", onClick = { onOpenPost(record.encounterId) })
            }
        }
    }
}

@Composable
private fun BodyRow(label: String, value: String) {
    // Empty or whitespace-only values render nothing, so optional fields take no vertical space.
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text(
            label,
            modifier = Modifier.padding(end = 10.dp),
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.bodySmall,
        )
        // weight(1f) lets a long value wrap within the remaining width while the label keeps its
        // natural size.
        Text(value, modifier = Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Because this when has no else branch, adding a status value to RxStatus stops compilation until
 * it is mapped here. RETURNED and REJECTED both show the risk tone.
 */
private fun rxTone(status: RxStatus): PillTone = when (status) {
    RxStatus.APPROVED -> PillTone.Jade
    RxStatus.PENDING -> PillTone.Gold
    RxStatus.RETURNED -> PillTone.Risk
    RxStatus.REJECTED -> PillTone.Risk
}
