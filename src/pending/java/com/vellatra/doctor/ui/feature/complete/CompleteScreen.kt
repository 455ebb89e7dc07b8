package com.vellatra.doctor.ui.feature.complete

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.security.SensitiveClipboard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.RxStatus

/** 门诊完成：总结 + 时间线/回执/返回。 */
@Composable
fun CompleteScreen(
    vm: DoctorViewModel, encounterId: String,
    onBack: () -> Unit, onOpenPost: () -> Unit, onOpenFollowUp: () -> Unit, onBackHome: () -> Unit,
) {
    val ctx = LocalContext.current
    val data by vm.state.collectAsState()
    // Each lookup takes the first match for this encounter. Any later duplicates are ignored on
    // this screen.
    val encounter = data.encounters.firstOrNull { it.id == encounterId }
    val record = data.records.firstOrNull { it.encounterId == encounterId }
    val prescription = data.prescriptions.firstOrNull { it.encounterId == encounterId }
    val followUp = data.followUps.firstOrNull { it.encounterId == encounterId }
    // remember keeps the banner across recompositions but not when the screen is recreated. It
    // starts hidden and is set only by the receipt button.
    val banner = remember { mutableStateOf<String?>(null) }

    // An unknown encounter shows only the message and returns early. Everything below may
    // therefore treat encounter as non-null.
    if (encounter == null) {
        androidx.compose.foundation.layout.Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("门诊完成", null, onBack)
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    // This is false both when there is no record and when the record is not SIGNED. It drives the
    // header colour, the pill and the timeline step.
    val signed = record?.status == RecordStatus.SIGNED
    // listOfNotNull drops the parts for any missing record, prescription or follow-up. For
    // example, a signed record plus a pending prescription gives "医案已签署 · 处方待药师审". When all three
    // are missing, the joined string is empty, so ifBlank supplies the fallback text.
    val summary = listOfNotNull(
        record?.let { if (it.status == RecordStatus.SIGNED) "医案已签署" else "医案待签署" },
        prescription?.let { if (it.status == RxStatus.PENDING) "处方待药师审" else "处方已开具" },
        followUp?.let { "随访已生成" },
    ).joinToString(" · ").ifBlank { "尚未生成医案、处方与随访" }

    androidx.compose.foundation.layout.Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("门诊完成", summary, onBack, trailing = {
            StatusPill(if (signed) "已完成" else "待签署", if (signed) PillTone.Jade else PillTone.Gold)
        })
        // weight(1f) gives the scroll area the height left over, which keeps the bottom button bar
        // pinned below it.
        androidx.compose.foundation.layout.Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(if (signed) DoctorPalette.jade else DoctorPalette.gold).padding(18.dp)) {
                Text(if (signed) "本次门诊已完成" else "本次门诊尚未完成", color = Color.White,
                    style = MaterialTheme.typography.headlineSmall)
                Text(summary, color = DoctorPalette.onDarkStrong, style = MaterialTheme.typography.labelSmall)
            }
            SectionCard(title = "本次概览", trailing = {
                StatusPill("摘要", PillTone.Neutral)
            }) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val hdebTotal = encounter.hdeb.sumOf { it.total }
                    val items = listOf(
                        Triple("四诊", if (encounter.fourExam.isEmpty()) "未记录" else
                            "${encounter.fourExam.count { it.qualityTone != "missing" }}/${encounter.fourExam.size}",
                            encounter.fourExam.isNotEmpty()),
                        Triple("HDEB", if (hdebTotal != 0)
                            "${encounter.hdeb.sumOf { it.available } * 100 / hdebTotal}%" else "未记录",
                            hdebTotal > 0),
                        Triple("处方", prescription?.let { "${it.items.size} 味" } ?: "未开具", prescription != null),
                        Triple("随访", followUp?.let { "${it.tasks.size} 项" } ?: "未生成", followUp != null),
                    )
                    items.forEach { (label, value, filled) ->
                        Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(if (filled) DoctorPalette.jadeSoft else DoctorPalette.inkWash)
                            .padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(value, color = if (filled) DoctorPalette.jade else DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.titleMedium)
                            Text(label, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            SectionCard(title = "门诊时间线") {
                // A step counts as done only when the list is non-empty and no item is "missing".
                // Three of four gives "3/4 项" and leaves the step unfinished.
                val examDone = encounter.fourExam.count { it.qualityTone != "missing" }
                val steps = listOf(
                    Triple("接诊", if (encounter.reason.isNotBlank()) "主诉：${encounter.reason}" else "主诉待记录",
                        encounter.reason.isNotBlank()),
                    Triple("四诊采集", if (encounter.fourExam.isEmpty()) "未采集" else
                        "$examDone/${encounter.fourExam.size} 项",
                        encounter.fourExam.isNotEmpty() && examDone == encounter.fourExam.size),
                    Triple("医案签署", record?.signedAt ?: if (record != null) "草稿未签署" else "待签署", signed),
                    Triple("药师审方", prescription?.status?.label ?: "未开具",
                        prescription?.status == RxStatus.APPROVED),
                    Triple("随访生成", followUp?.let { "${it.tasks.size} 项任务" } ?: "未生成", followUp != null),
                )
                // Steps are numbered from 1 in list order, so reordering the list renumbers them.
                steps.forEachIndexed { index, (label, value, done) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(18.dp).clip(RoundedCornerShape(DoctorShape.tag))
                            .background(if (done) DoctorPalette.jade else DoctorPalette.goldSoft),
                            contentAlignment = Alignment.Center) {
                            Text("${index + 1}", color = if (done) Color.White else DoctorPalette.gold,
                                style = MaterialTheme.typography.labelSmall)
                        }
                        Spacer(Modifier.size(8.dp))
                        Text(label, modifier = Modifier.width(64.dp), color = DoctorPalette.ink,
                            style = MaterialTheme.typography.bodySmall)
                        Text(value, modifier = Modifier.weight(1f), color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall)
                        StatusPill(if (done) "完成" else "未完成", if (done) PillTone.Jade else PillTone.Gold)
                    }
                }
            }
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, 44)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
                        // takeLast(6) shows only the id tail. An id shorter than six characters is
                        // shown whole.
                        Text("就诊号尾号 ${encounter.id.takeLast(6)}", color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    // This pill keys on signedAt, while `signed` keys on record status. The two
                    // can disagree if a record is SIGNED without a signedAt, or the reverse.
                    StatusPill(record?.signedAt?.let { "已签署" } ?: if (record != null) "草稿" else "未保存",
                        if (record?.signedAt != null) PillTone.Jade else PillTone.Neutral)
                }
            }
            SectionCard(title = "本次诊疗总结", trailing = {
                StatusPill(record?.signedAt ?: "—", PillTone.Neutral)
            }) {
                // A missing record shows "待签署" for syndrome and "—" for every other field.
                listOf("辨证" to (record?.syndrome ?: "待签署"), "治法" to (record?.treatment ?: "—"),
                    "方药" to (record?.formula ?: "—"), "医嘱" to (record?.advice ?: "—"),
                    "复诊" to (record?.followUp ?: "—"), "主诊" to (record?.doctorName ?: "—"),
                ).forEach { (label, value) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text(label, modifier = Modifier.width(40.dp), color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall)
                        Text(value, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The null check in the first branch lets the later branches read prescription.status
            // directly.
            SectionCard(title = "处方状态", trailing = {
                StatusPill(prescription?.status?.label ?: "未开具",
                    when { prescription == null -> PillTone.Neutral
                        prescription.status == RxStatus.APPROVED -> PillTone.Jade
                        prescription.status == RxStatus.REJECTED -> PillTone.Risk
                        else -> PillTone.Gold })
            }) {
                if (prescription == null) {
                    Text("本次未开具处方。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    // amountFen is in fen; dividing by 100.0 gives yuan with two decimals, so
                    // 12345 shows as ¥123.45.
                    Text("${prescription.items.size} 味 · ${prescription.doses} 剂 · ¥${"%.2f".format(prescription.amountFen / 100.0)}",
                        color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
                    Text(prescription.items.joinToString("、") { it.name },
                        color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                    // This when has no else branch, so it must cover every RxStatus value. Adding
                    // a status will not compile until it gets a message here.
                    Text(when (prescription.status) {
                        RxStatus.PENDING -> "已进入药师审方队列；未审方通过不得调配。"
                        RxStatus.APPROVED -> "药师已审方通过；调配与发药以药房记录为准。"
                        RxStatus.RETURNED -> "药师已退回；请修改后重新提交。"
                        RxStatus.REJECTED -> "药师已拒绝；该处方不得调配。"
                    }, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The count shows done/total. Jade needs every task done and at least one task, so an
            // empty list shows "0/0" in gold.
            SectionCard(title = "后续任务", trailing = {
                if (followUp == null) StatusPill("未生成", PillTone.Neutral)
                else StatusPill("${followUp.tasks.count { it.done }}/${followUp.tasks.size}",
                    if (followUp.tasks.count { it.done } == followUp.tasks.size && followUp.tasks.isNotEmpty())
                        PillTone.Jade else PillTone.Gold)
            }) {
                if (followUp == null) {
                    Text("暂无随访任务。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    GhostButton("去随访", onClick = onOpenFollowUp)
                } else {
                    followUp.tasks.forEach { task ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(task.title, modifier = Modifier.weight(1f), color = DoctorPalette.inkSoft,
                                style = MaterialTheme.typography.bodySmall)
                            StatusPill(if (task.done) "已完成" else "待执行",
                                if (task.done) PillTone.Jade else PillTone.Gold)
                        }
                    }
                    Text("复诊计划：${followUp.dueDays} 天 · 剩余 ${followUp.remainDays} 天",
                        color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                }
            }
            banner.value?.let { InfoBanner(it, PillTone.Jade) }
        }
        androidx.compose.foundation.layout.Column(
            Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) {
            androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) { GhostButton("查看医案", onClick = onOpenPost) }
                Box(Modifier.weight(1f)) { GhostButton("查看随访", onClick = onOpenFollowUp) }
            }
            Spacer(Modifier.height(8.dp))
            androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) {
                    // The receipt is built when the button is clicked, from the values captured in
                    // this composition. Null record fields print as "—".
                    GhostButton("生成回执") {
                        val receipt = buildString {
                            appendLine("示例诊所 · 门诊完成回执")
                            appendLine("患者：${encounter.patient.name} · 就诊尾号 ${encounter.id.takeLast(6)}")
                            appendLine("签署时间：${record?.signedAt ?: "—"} · 主诊：${record?.doctorName ?: "—"}")
                            appendLine("辨证：${record?.syndrome ?: "—"}")
                            appendLine("治法：${record?.treatment ?: "—"}")
                            appendLine("方药：${record?.formula ?: "—"}")
                            appendLine("医嘱：${record?.advice ?: "—"}")
                            appendLine("复诊：${record?.followUp ?: "—"}")
                            appendLine("处方：${prescription?.status?.label ?: "未开具"}")
                            append("提示：正式回执由机构后端生成并可核验。")
                        }
                        // The order is copy, then audit, then banner. The banner only appears
                        // after the copy call returns. The audit entry holds only the
                        // six-character id tail and the destination, not the receipt text.
                        SensitiveClipboard.copy(ctx, "门诊完成回执", receipt)
                        vm.recordAudit("复制门诊回执", "就诊尾号 ${encounter.id.takeLast(6)}", "本机剪贴板")
                        banner.value = "门诊回执已复制到剪贴板"
                    }
                }
                // The weights make the home button 1.3 times as wide as the receipt button.
                Box(Modifier.weight(1.3f)) { PrimaryButton("返回首页", onClick = onBackHome) }
            }
        }
    }
}
