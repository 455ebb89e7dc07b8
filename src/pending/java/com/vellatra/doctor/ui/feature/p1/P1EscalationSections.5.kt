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
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.P1DemoStores
import com.vellatra.doctor.data.P1DemoStores.LostContactRisk
import com.vellatra.doctor.data.P1DemoStores.LostContactStatus

// ---------- 失联风险 ----------

@Composable
internal fun LostContactSection() {
    val context = LocalContext.current
    val risksState = P1DemoStores.lostContactRisks.collectAsState()
    // Only OPEN records count toward the header pill; every record is still listed below, whatever
    // its status.
    val open = risksState.value.filter { it.status == LostContactStatus.OPEN }
    // A non-null selection opens the dialog; setting it back to null closes it.
    var selected by remember { mutableStateOf<LostContactRisk?>(null) }
    // Preset by whichever action button is pressed, before the dialog opens.
    var contactStatus by remember { mutableStateOf(LostContactStatus.CONTACTED) }
    var note by remember { mutableStateOf("") }
    var infoMsg by remember { mutableStateOf<String?>(null) }

    SectionCard(
        title = "失联风险",
        trailing = {
            StatusPill(
                if (open.isEmpty()) "未记录" else "${open.size} 待跟进",
                if (open.isEmpty()) PillTone.Neutral else PillTone.Gold
            )
        }
    ) {
        Text(
            "连续 ≥3 次提醒无响应 → 日清可见。监测与短信通道未接入，本机不生成示例记录；照护助手可催收资料，不可代签/代开方。",
            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(8.dp))
        // This shows only when there are no records at all. If every record is handled, the list
        // still renders with no empty notice.
        if (risksState.value.isEmpty()) {
            Text(
                "暂无失联风险记录；未记录不代表无失联。",
                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall
            )
        }
        risksState.value.forEach { risk ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // At most the last six characters of the encounter id are shown; a shorter id
                    // appears whole.
                    Text(
                        "${risk.patientName} · 就诊尾号 ${risk.encounterId.takeLast(6)}",
                        color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall
                    )
                    // Both whens cover every status with no else branch, so a new
                    // LostContactStatus value must be added to each.
                    StatusPill(
                        when (risk.status) {
                            LostContactStatus.OPEN -> "待跟进"
                            LostContactStatus.CONTACTED -> "已联系"
                            LostContactStatus.HANDED_OPC -> "已转照护助手"
                            LostContactStatus.WATCHING -> "继续观察"
                        },
                        when (risk.status) {
                            LostContactStatus.OPEN -> PillTone.Gold
                            LostContactStatus.CONTACTED -> PillTone.Jade
                            LostContactStatus.HANDED_OPC -> PillTone.Info
                            LostContactStatus.WATCHING -> PillTone.Neutral
                        }
                    )
                }
                Text(
                    "未响应 ${risk.missedReminders} 次 · 末次 ${risk.lastContactAt}",
                    color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall
                )
                // A null note leaves just the channel; otherwise the note is appended after " · ".
                Text(
                    "${risk.channel}${risk.note?.let { " · $it" } ?: ""}",
                    color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall
                )
                // Only OPEN records can be acted on. Each button clears the draft note so text
                // from an earlier dialog does not carry over.
                if (risk.status == LostContactStatus.OPEN) {
                    Spacer(Modifier.height(6.dp))
                    GhostButton(
                        "标记已联系",
                        onClick = {
                            selected = risk
                            contactStatus = LostContactStatus.CONTACTED
                            note = ""
                        }
                    )
                    Spacer(Modifier.height(6.dp))
                    GhostButton(
                        "转照护助手跟进",
                        onClick = {
                            selected = risk
                            contactStatus = LostContactStatus.HANDED_OPC
                            note = ""
                        }
                    )
                    Spacer(Modifier.height(6.dp))
                    GhostButton(
                        "继续观察",
                        onClick = {
                            selected = risk
                            contactStatus = LostContactStatus.WATCHING
                            note = ""
                        }
                    )
                }
            }
        }
        // Messages starting with "已" or "本机已" show in Jade, all others in Gold. The message set on
        // confirm, "本机已记录", gets Jade.
        infoMsg?.let {
            InfoBanner(
                it,
                if (it.startsWith("已") || it.startsWith("本机已")) PillTone.Jade else PillTone.Gold
            )
        }
    }

    // The dialog sits outside the card. Dismissing or cancelling only clears the selection and
    // records nothing.
    selected?.let { risk ->
        SecureAlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        // Records the chosen handling locally and reports the outcome in the banner
                        P1DemoStores.resolveLostContact(context, risk, contactStatus, note.trim())
                        infoMsg = "本机已记录"
                        selected = null
                    }
                ) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) { Text("取消") }
            },
            title = {
                Text(
                    when (contactStatus) {
                        // The buttons only ever set these three statuses, so the fallback title is
                        // reached only if contactStatus is OPEN.
                        LostContactStatus.CONTACTED -> "标记已联系"
                        LostContactStatus.HANDED_OPC -> "转照护助手跟进"
                        LostContactStatus.WATCHING -> "继续观察"
                        else -> "失联处置"
                    }
                )
            },
            text = {
                Column {
                    Text(
                        "${risk.patientName} · 未响应 ${risk.missedReminders} 次",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The scope limits for the care assistant are shown only when handing over to
                    // them.
                    if (contactStatus == LostContactStatus.HANDED_OPC) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "照护助手仅可催收资料/预约/执行障碍；不可判断适宜性、确诊、开方、改药、代签。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("处置备注（可选）") },
                        placeholder = {
                            Text(
                                when (contactStatus) {
                                    // The placeholder's else branch covers WATCHING, and OPEN as
                                    // well.
                                    LostContactStatus.CONTACTED -> "已电话/微信联系，下次随访…"
                                    LostContactStatus.HANDED_OPC -> "请照护助手催收睡眠/血糖记录…"
                                    else -> "暂不升级，继续按周观察…"
                                }
                            )
                        }
                    )
                }
            }
        )
    }
}
