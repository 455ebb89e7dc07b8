/*
 * Renders the detail page of one consult from the view model's state flow and looks the consult up
 * by id on every recomposition. Remembered local state holds the selected tab, the opinion draft
 * and the last message returned by a view-model action. Each of the tab indexes 0 to 3 gates one
 * block of the scrolling column. Only the opinion tab writes back, through addConsultOpinion, and
 * only for roles that can act as master. A bottom bar calls acceptConsult while the consult is
 * still invited, and both actions report through the same message slot.
 */
package com.vellatra.doctor.ui.feature.consult

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsultStatus

/** 会诊详情：会诊信息、共享资料、讨论与署名意见 */
@Composable
fun ConsultDetailScreen(vm: DoctorViewModel, consultId: String, onBack: () -> Unit) {
    // Collecting the flow as state means any change to the consult list, such as a newly added
    // opinion, recomposes the screen and re-runs the lookup below.
    val s by vm.state.collectAsState()
    // This is null when the id is not in the current list, and the early branch below handles that
    // case.
    val cc = s.consults.firstOrNull { it.id == consultId }
    // Plain remember resets the tab, the draft and the message when the screen leaves composition.
    // Tab indexes match the order of the four labels passed to SegmentedPills.
    var tab by remember { mutableIntStateOf(0) }
    var opinionDraft by remember { mutableStateOf("") }
    // Holds the String returned by addConsultOpinion or acceptConsult; null means there is nothing
    // to show.
    var signed by remember { mutableStateOf<String?>(null) }
    // A missing session or role evaluates to false, so such users see the apprentice banner
    // instead of the editor.
    val canSign = s.session?.role?.canActAsMaster == true

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        if (cc == null) {
            DoctorTopBar("会诊详情", null, onBack)
            Text("会诊不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
            // Ends the Column lambda early, so none of the lines below run with a null consult.
            return@Column
        }
        // takeLast(6) shows the whole id when it is shorter than six characters; for an id ending
        // in 931177 the subtitle shows 931177.
        DoctorTopBar(
            "多机构会诊详情", "会诊号尾号 ${cc.id.takeLast(6)}", onBack,
            trailing = {
                val tone = when (cc.status) {
                    // The when has no else branch, so a new status must get a tone both here and
                    // in the card pill below or the build fails. The two mappings must match, or
                    // the header pill and the card pill show different tones.
                    ConsultStatus.INVITED -> PillTone.Gold
                    ConsultStatus.ACCEPTED -> PillTone.Info
                    ConsultStatus.OPINION -> PillTone.Jade
                    ConsultStatus.CLOSED -> PillTone.Neutral
                }
                StatusPill(cc.status.label, tone)
            },
        )
        // weight(1f) gives the scrolling area all the height left after the top bar, which keeps
        // the accept bar at the foot of the outer Column on screen.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(cc.patientName, size = 44)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${cc.patientName} · ${cc.age}岁", style = MaterialTheme.typography.titleMedium,
                            color = DoctorPalette.ink,
                        )
                        // The question is cut to three lines here, while the information tab shows
                        // it in full.
                        Text(cc.question, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint, maxLines = 3)
                    }
                    StatusPill(
                        cc.status.label,
                        when (cc.status) {
                            ConsultStatus.INVITED -> PillTone.Gold
                            ConsultStatus.ACCEPTED -> PillTone.Info
                            ConsultStatus.OPINION -> PillTone.Jade
                            ConsultStatus.CLOSED -> PillTone.Neutral
                        },
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "${cc.fromOrg} → ${cc.toOrg} · ${cc.invitedAt}",
                    style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint,
                )
            }

            // onSelect stores the chosen index, which turns on exactly one of the four if-blocks
            // below.
            SegmentedPills(listOf("会诊信息", "共享资料", "讨论", "意见"), tab, onSelect = { tab = it })

            if (tab == 0) {
                SectionCard(title = "会诊信息") {
                    val rows = listOf(
                        "发起机构" to cc.fromOrg,
                        "受邀机构" to cc.toOrg,
                        "邀请时间" to cc.invitedAt,
                        "会诊问题" to cc.question,
                        "共享范围" to "脱敏摘要 + 四诊结论（不含原件）",
                    )
                    // Rows draw in list order, and the fixed 64dp label column with top alignment
                    // lets long values wrap without moving the labels.
                    for ((k, v) in rows) {
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                            Text(k, modifier = Modifier.width(64.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            Text(v, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                InfoBanner(text = "跨机构默认不可见；本次仅共享患者同意范围内的脱敏摘要。", tone = PillTone.Info)
            }

            if (tab == 1) {
                SectionCard(title = "共享范围", trailing = { StatusPill("MVP · 占位", PillTone.Neutral) }) {
                    Text("= 会诊问题 + 被授权的脱敏片段", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                    Text(
                        "= 脱敏摘要 + EMR 关键结构化指标（患者同意）",
                        style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft,
                    )
                    Text(
                        "- 不含原始人像、姓名、身份证明文（脱敏层生效）",
                        style = MaterialTheme.typography.bodySmall, color = DoctorPalette.risk,
                    )
                }
            }

            if (tab == 2) {
                SectionCard(title = "会诊讨论", trailing = { StatusPill("MVP", PillTone.Neutral) }) {
                    Text("讨论入口占位 — 对接讨论流（1 对 1 / 群聊）", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                }
                InfoBanner(text = "讨论仅代表个人专业意见，不替代主诊医师判断。", tone = PillTone.Gold)
            }

            if (tab == 3) {
                SectionCard(title = "署名意见", trailing = { StatusPill("${cc.opinions.size} 条", PillTone.Neutral) }) {
                    // For an empty list the placeholder shows and the loop below draws nothing.
                    if (cc.opinions.isEmpty()) {
                        Text("暂无意见。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    for (op in cc.opinions) {
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                                .background(DoctorPalette.inkWash).padding(10.dp),
                        ) {
                            Text("${op.author} · ${op.org} · ${op.at}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.jade)
                            Text(op.text, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                        }
                    }
                }
                if (canSign) {
                    DoctorField(
                        "会诊意见（本人署名）", opinionDraft,
                        placeholder = "仅写本人专业意见；不覆盖主诊医师签名", singleLine = false, minLines = 3,
                    ) { opinionDraft = it }
                    // A null result counts as success and clears the draft. Any other value is
                    // kept in signed and shown below, and the draft stays in place for editing.
                    GhostButton("提交署名意见", onClick = {
                        signed = vm.addConsultOpinion(cc.id, opinionDraft)
                        if (signed == null) opinionDraft = ""
                    })
                } else {
                    InfoBanner(text = "学徒不得出具会诊意见；可整理资料供大师参考。", tone = PillTone.Gold)
                }
                // This only renders inside the opinion tab, so a message from accepting the
                // consult appears only after switching to this tab.
                signed?.let { Text(it, color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall) }
            }

            Text(
                "会诊资料须经机构租户隔离与共享范围控制，意见与签署全程留痕。",
                style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint,
            )
        }

        // The bar shows only while the status is INVITED, and it disappears once the state flow
        // delivers a different status for this consult.
        if (cc.status == ConsultStatus.INVITED) {
            Column(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) {
                PrimaryButton("接受会诊", onClick = { signed = vm.acceptConsult(cc.id) })
            }
        }
    }
}
