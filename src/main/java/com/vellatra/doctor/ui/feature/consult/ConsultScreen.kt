/*
 * Renders the consultation list held in the view model's state, with status counts in the top bar
 * and an overview card, then one ConsultCard per case. The screen itself keeps three pieces of UI
 * state: the expanded case id, a single opinion draft and the last message. Every card reads and
 * writes these through callbacks. Accepting a case and submitting an opinion both call the view
 * model, which returns a nullable string. That string is stored as the message, and a null result
 * from submitting also clears the draft and collapses the card.
 */
package com.vellatra.doctor.ui.feature.consult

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.tone
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsultCase
import com.vellatra.doctor.data.ConsultStatus

@Composable
fun ConsultScreen(vm: DoctorViewModel, onBack: () -> Unit, onOpenDetail: (String) -> Unit) {
    val state by vm.state.collectAsState()
    // Holds at most one id, so expanding one card collapses whichever card was open before; null
    // means no card is expanded.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // One draft string is shared by all cards, which is why toggling any card resets it; otherwise
    // text typed for one case would carry over to another.
    var draft by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val session = state.session
    // A null session or null role makes the comparison false, so a screen without a session
    // behaves like the non-master view.
    val isMaster = session?.role?.canActAsMaster == true

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // This pending count uses the same INVITED filter as the first stat tile, so the two
        // numbers always agree.
        DoctorTopBar("多机构会诊", "邀请制 · 最小共享 · 意见署名", onBack = onBack,
            trailing = { StatusPill("${state.consults.count { it.status == ConsultStatus.INVITED }} 待回应", PillTone.Gold) })

        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            InfoBanner(
                "跨机构默认不可见；会诊须显式邀请，只共享脱敏摘要与必要证据。会诊意见独立署名，不得覆盖他人签名病历。",
                PillTone.Info,
            )

            SectionCard(title = "会诊概览", trailing = { StatusPill("${state.consults.size} 场", PillTone.Neutral) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    StatTile(state.consults.count { it.status == ConsultStatus.INVITED }.toString(), "待回应", Modifier.weight(1f), tone = PillTone.Gold)
                    StatTile(state.consults.count { it.status == ConsultStatus.ACCEPTED }.toString(), "进行中", Modifier.weight(1f), tone = PillTone.Info)
                    // OPINION and CLOSED are counted together; for example, two OPINION cases and
                    // one CLOSED case show 3.
                    StatTile(state.consults.count { it.status == ConsultStatus.OPINION || it.status == ConsultStatus.CLOSED }.toString(), "已出意见", Modifier.weight(1f))
                }
            }

            // The empty state only adds a card; the loop below simply draws nothing when the list
            // is empty.
            if (state.consults.isEmpty()) {
                SectionCard {
                    EmptyState(Icons.Default.Forum, "暂无会诊邀请",
                        "会诊须由邀请发起；跨机构默认不可见，只共享脱敏摘要与必要证据。",
                        actionLabel = "返回工作台", onAction = onBack)
                }
            }

            state.consults.forEach { cc ->
                ConsultCard(
                    cc = cc,
                    isMaster = isMaster,
                    selected = selectedId == cc.id,
                    draft = draft,
                    onDraftChange = { draft = it },
                    onToggle = {
                        selectedId = if (selectedId == cc.id) null else cc.id
                        draft = ""
                        message = null
                    },
                    onAccept = { message = vm.acceptConsult(cc.id) },
                    onDetail = { onOpenDetail(cc.id) },
                    onSubmit = {
                        val err = vm.addConsultOpinion(cc.id, draft)
                        message = err
                        if (err == null) {
                            // Reached only when addConsultOpinion returned null. After a non-null
                            // result the draft and the selection stay in place, so the text can be
                            // corrected and sent again.
                            draft = ""
                            selectedId = null
                        }
                    },
                )
            }

            // Every message is drawn in the risk colour, whichever action produced it.
            message?.let { msg -> Text(msg, color = DoctorPalette.risk, style = MaterialTheme.typography.labelMedium) }
            SectionCard(title = "边界", content = ComposableSingletonsConsultScreen.boundaryRules)
        }
    }
}

/**
 * Stateless card: selection, draft and all actions come from the caller, so it holds no state of
 * its own.
 */
@Composable
private fun ConsultCard(
    cc: ConsultCase,
    isMaster: Boolean,
    selected: Boolean,
    draft: String,
    onDraftChange: (String) -> Unit,
    onToggle: () -> Unit,
    onAccept: () -> Unit,
    onDetail: () -> Unit,
    onSubmit: () -> Unit,
) {
    SectionCard(title = cc.patientName, trailing = { StatusPill(cc.status.label, cc.status.tone()) }) {
        Text(cc.question, color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        Text("${cc.fromOrg} → ${cc.toOrg} · ${cc.invitedAt}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        // Shows the last six characters of the id; an id shorter than six is shown whole, e.g.
        // "abc" stays "abc".
        Text("会诊号尾号 ${cc.id.takeLast(6)}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)

        // Each existing opinion gets its own read-only block with author, org and time. Drafting
        // never edits these blocks.
        cc.opinions.forEach { op ->
            Spacer(Modifier.height(8.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DoctorPalette.jadeSoft).padding(10.dp),
            ) {
                Text("${op.author} · ${op.org} · ${op.at}", color = DoctorPalette.jade,
                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Medium)
                Text(op.text, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The accept button appears only for INVITED cases. The other buttons then share the
            // row three ways instead of two, since each Box has weight 1.
            if (cc.status == ConsultStatus.INVITED) {
                Box(Modifier.weight(1f)) { GhostButton("接受会诊", onClick = onAccept) }
            }
            Box(Modifier.weight(1f)) {
                GhostButton(if (selected) "收起" else "处理", onClick = onToggle)
            }
            Box(Modifier.weight(1f)) {
                GhostButton("详情", onClick = onDetail)
            }
        }

        // The editor area appears only for ACCEPTED or OPINION. A selected CLOSED case shows
        // nothing below the buttons.
        if (selected && (cc.status == ConsultStatus.ACCEPTED || cc.status == ConsultStatus.OPINION)) {
            Spacer(Modifier.height(8.dp))
            // Only a role with canActAsMaster gets the input field and submit button; everyone
            // else sees the banner instead.
            if (isMaster) {
                DoctorField(
                    label = "会诊意见（本人署名）",
                    value = draft,
                    onValueChange = onDraftChange,
                    singleLine = false,
                    minLines = 3,
                    placeholder = "仅写本人专业意见；不覆盖主诊医师签名",
                )
                Spacer(Modifier.height(8.dp))
                GhostButton("提交署名意见", onClick = onSubmit)
            } else {
                InfoBanner("学徒不得出具会诊意见；可整理资料供大师参考。", PillTone.Gold)
            }
        } else if (selected && cc.status == ConsultStatus.INVITED) {
            Spacer(Modifier.height(8.dp))
            // An INVITED case that is expanded shows only this notice, with no input, until it has
            // been accepted.
            InfoBanner("受邀方接受后才会生成共享摘要；患者同意范围之外的内容不可见。", PillTone.Gold)
        }
    }
}
