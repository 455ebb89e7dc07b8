/*
 * Shows one encounter's HDEB evidence view, read from the view model's state flow, with a dialog
 * for requesting supplementary collection. The encounter is looked up by id, and its domains give
 * availability counts and a list of missing items (gaps). Patient, domain, four-exam and gap cards
 * sit in a scrolling column above a fixed bottom action bar. The gap list seeds a dialog where the
 * doctor toggles items and sends them through model.requestSupplement on a coroutine. Local flags
 * showSheet, sending and errorMessage tie the dialog, its buttons and the error banner together,
 * and "mark as read" only flips a local flag.
 */
package com.vellatra.doctor.ui.feature.hdeb

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel

import kotlinx.coroutines.launch

/**
 * onBack is wired to both the top bar and the bottom "previous" button, and onOpenState is the
 * only forward navigation.
 */
@Composable
fun HdebScreen(
    model: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenState: () -> Unit,
) {
    // collectAsState recomposes this screen on every state emission, so the encounter lookup and
    // all derived counts are recomputed each time.
    val state by model.state.collectAsState()
    // Yields null when no encounter has this id, and the first match when ids repeat.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }

    // Plain remember without a key, so this flag and the dialog flags keep their values if
    // encounterId changes, but they are lost when the activity is recreated.
    var reviewed by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }
    // Keyed on encounterId so a different encounter starts with an empty selection, unlike note
    // and the other flags.
    var selected by remember(encounterId) { mutableStateOf(setOf<String>()) }
    var note by remember { mutableStateOf("") }
    // While true, dialog dismissal, item toggles and both dialog buttons are disabled.
    var sending by remember { mutableStateOf(false) }
    // Holds both the empty-selection message and request failures, and is shown as a banner in the
    // main column rather than inside the dialog.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The scope is cancelled when this composable leaves composition, which also cancels an
    // in-flight supplement request.
    val scope = rememberCoroutineScope()

    // Returns before any state-dependent layout, so nothing below needs to handle a null
    // encounter.
    if (encounter == null) {
        Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "HDEB 四位一体", onBack = onBack)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint, modifier = Modifier.padding(20.dp))
        }
        return
    }

    // Sums each domain's own available and total counters rather than counting items, e.g. domains
    // at 3/4 and 2/2 give 5/6.
    val available = encounter.hdeb.sumOf { it.available }
    val total = encounter.hdeb.sumOf { it.total }
    // Builds (domain label, item label) pairs for every unavailable item, in domain then item
    // order, e.g. a domain "舌" with items A unavailable and B available gives [("舌", "A")].
    val gaps = encounter.hdeb.flatMap { d -> d.items.filter { !it.available }.map { d.label to it.label } }
    val exams = encounter.fourExam
    // Any tone other than "missing" counts as usable, including tones that are not "ok".
    val examsUsable = exams.count { it.qualityTone != "missing" }

    // The top-bar pill turns jade only when total > 0 and every item is available, so an encounter
    // with 0/0 stays gold.
    Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "HDEB 四位一体 · 证据融合",
            subtitle = "四诊 + 四域信息 · 逐项可溯源",
            onBack = onBack,
            trailing = {
                StatusPill(
                    text = "$available/$total 项可用",
                    tone = if (total > 0 && available == total) PillTone.Jade else PillTone.Gold,
                )
            },
        )

        // weight(1f) gives the scroll area the remaining height, which keeps the bottom action bar
        // pinned below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(name = encounter.patient.name, size = 40)
                    Spacer(Modifier.size(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            style = MaterialTheme.typography.titleMedium,
                            color = DoctorPalette.ink,
                        )
                        Text(
                            encounter.chiefComplaint,
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint,
                            maxLines = 2,
                        )
                    }
                    StatusPill(text = encounter.patient.tag, tone = PillTone.Gold)
                }
            }

            SectionCard(
                title = "四域采集情况",
                trailing = {
                    StatusPill(
                        text = "$available/$total",
                        tone = if (total > 0 && available == total) PillTone.Jade else PillTone.Gold,
                    )
                },
            ) {
                // An empty domain list gets its own message, so "no data" is not shown as 0/0
                // rows.
                if (encounter.hdeb.isEmpty()) {
                    Text("本次就诊未返回四域数据。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                } else {
                    encounter.hdeb.forEach { d ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The domain code is drawn as a small jade tag ahead of its label.
                            Text(
                                d.domain,
                                style = MaterialTheme.typography.labelSmall,
                                color = Color.White,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(DoctorShape.tag))
                                    .background(DoctorPalette.jade)
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                            )
                            Spacer(Modifier.size(6.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(d.label, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink, fontWeight = FontWeight.Medium)
                                // Every item is listed, and unavailable ones take the risk colour
                                // so they line up with the gap list.
                                d.items.forEach { item ->
                                    Text(
                                        "${item.label}：${item.value}",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = if (item.available) DoctorPalette.inkSoft else DoctorPalette.risk,
                                    )
                                }
                            }
                            // Unlike the header pills, this check has no total > 0 guard, so a
                            // domain at 0/0 shows jade.
                            StatusPill(
                                text = "${d.available}/${d.total}",
                                tone = if (d.available == d.total) PillTone.Jade else PillTone.Gold,
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "覆盖度只表示采集完成情况，不代表健康程度，也不合成融合度评分。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }

            // With no exams, both counts are 0 and the pill shows jade with "0/0".
            SectionCard(
                title = "四诊物理信息",
                trailing = {
                    StatusPill(
                        text = "$examsUsable/${exams.size} 可用",
                        tone = if (examsUsable == exams.size) PillTone.Jade else PillTone.Gold,
                    )
                },
            ) {
                if (exams.isEmpty()) {
                    Text("尚未采集四诊。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Exams share one row with equal weights and no wrapping, so each extra
                        // exam narrows every card.
                        exams.forEach { e ->
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (e.qualityTone == "missing") DoctorPalette.goldSoft else DoctorPalette.jadeSoft)
                                    .padding(6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(e.kind, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.ink, fontWeight = FontWeight.Medium)
                                // Shows at most the first two findings, one per line, or a "not
                                // collected" label when there are none.
                                Text(
                                    if (e.findings.isEmpty()) "未采集" else e.findings.take(2).joinToString("\n"),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = DoctorPalette.inkSoft,
                                )
                                // The pill is jade only for the "ok" tone, so "missing" and any
                                // other tone show gold.
                                StatusPill(text = e.quality, tone = if (e.qualityTone == "ok") PillTone.Jade else PillTone.Gold)
                            }
                        }
                    }
                }
            }

            // The pill has three states: neutral when no domains were recorded, jade when there
            // are no gaps, and risk with the gap count otherwise.
            SectionCard(
                title = "证据缺口",
                trailing = {
                    StatusPill(
                        text = if (encounter.hdeb.isEmpty()) "未记录" else "${gaps.size} 项",
                        tone = if (encounter.hdeb.isEmpty()) PillTone.Neutral else if (gaps.isEmpty()) PillTone.Jade else PillTone.Risk,
                    )
                },
            ) {
                // Keeps "nothing recorded" apart from "recorded with no gaps", so an empty domain
                // list is never shown as complete.
                if (encounter.hdeb.isEmpty()) {
                    Text("尚未记录四域数据；未记录不等于无缺口。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                } else if (gaps.isEmpty()) {
                    Text("已记录的四域数据未见缺口。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                } else {
                    gaps.forEach { (domain, item) ->
                        Text("· $domain / $item", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.risk, modifier = Modifier.padding(vertical = 2.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("缺口不推断为正常；须补采或由医师判断是否可跳过。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    Spacer(Modifier.height(8.dp))
                    GhostButton(text = "发起补采") {
                        // Preselects every gap using the same "domain / item" key format the
                        // dialog builds, so its toggles match these entries, and repeated pairs
                        // collapse into one key.
                        selected = gaps.map { "${it.first} / ${it.second}" }.toSet()
                        note = ""
                        showSheet = true
                    }
                }
            }

            // Errors from both validation and sending appear here, behind the dialog while it is
            // open.
            errorMessage?.let { InfoBanner(text = it, tone = PillTone.Gold) }
            if (reviewed) {
                // Shown only after "mark as read" sets the local flag, and nothing is sent to the
                // model.
                InfoBanner(text = "已标记已阅（仅本页状态，未写入审计）；正式报告须由服务端生成并签名。", tone = PillTone.Jade)
            }
            Text(
                "HDEB 为研究性组织框架，不得表述为诊断结论。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }

        // 底部操作栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DoctorPalette.card)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The two ghost buttons take equal shares and the primary button gets 1.4 times that
            // width.
            Box(modifier = Modifier.weight(1f)) {
                GhostButton(text = "上一步", onClick = onBack)
            }
            Box(modifier = Modifier.weight(1f)) {
                GhostButton(text = "标记已阅", onClick = { reviewed = true })
            }
            Box(modifier = Modifier.weight(1.4f)) {
                PrimaryButton(text = "下一步：三层状态", onClick = onOpenState)
            }
        }
    }

    if (showSheet) {
        // Tapping outside or pressing back is ignored while a request is in flight, so the dialog
        // cannot close mid-send.
        SecureAlertDialog(
            onDismissRequest = { if (!sending) showSheet = false },
            title = { Text("发起补采") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("补采单会发给患者端按项采集；回传前对应条目仍计为缺口。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    // Rows are rebuilt from the current gaps on each recomposition, so a selected
                    // key whose gap has disappeared stays in the set but no longer has a row.
                    gaps.forEach { (domain, item) ->
                        val key = "$domain / $item"
                        // Membership is tested on the exact key string, which is why it must match
                        // the format used when the sheet was opened.
                        val on = key in selected
                        Text(
                            "${if (on) "已选" else "未选"} · $key",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (on) DoctorPalette.jade else DoctorPalette.inkSoft,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !sending) { selected = if (on) selected - key else selected + key }
                                .padding(vertical = 4.dp),
                        )
                    }
                    // The note is optional and sent as is, even when empty.
                    DoctorField(label = "补采说明（可选）", value = note, onValueChange = { note = it }, singleLine = false, maxLines = 2)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (selected.isEmpty()) { errorMessage = "请至少选择一项需要补采的证据"; return@TextButton }
                        sending = true
                        scope.launch {
                            try {
                                // Sends a snapshot of the selection as a list together with the
                                // note, and any exception it throws reaches the catch below.
                                model.requestSupplement(encounterId, selected.toList(), note)
                                // The dialog closes and the old error clears only after the call
                                // returns normally.
                                showSheet = false
                                errorMessage = null
                            } catch (e: Exception) {
                                // Falls back to a fixed message when the exception carries none,
                                // and the dialog stays open so the doctor can retry.
                                errorMessage = e.message ?: "补采单发送失败"
                            } finally {
                                // Resets in every outcome, so the buttons and dismissal work again
                                // after either success or failure.
                                sending = false
                            }
                        }
                    },
                    enabled = !sending,
                ) { Text(if (sending) "发送中…" else "发送补采单") }
            },
            dismissButton = { TextButton(onClick = { showSheet = false }, enabled = !sending) { Text("取消") } },
        )
    }
}
