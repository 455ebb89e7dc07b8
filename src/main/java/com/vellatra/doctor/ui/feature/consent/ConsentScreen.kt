/*
 * Shows the consent page for a single encounter. All data is read from the view model's state
 * flow, and every consent change goes back through vm.toggleConsent. Two local values drive the
 * interaction: message holds the latest feedback line, and pendingRevoke holds the purpose waiting
 * in the confirmation dialog. Each toggle tap either blocks the change, opens that dialog, or
 * grants the purpose at once, so a revoke can only happen through the dialog's confirm button. The
 * pill, summary tiles and rows are all recomputed from the same consents list on every
 * recomposition, so they follow the state after each toggle.
 */
package com.vellatra.doctor.ui.feature.consent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorToggle
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.IconBadge
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsentPurpose

/**
 * 分用途知情同意：每用途独立开关，必需用途不可单方撤回；
 * 撤回已授权用途前需二次确认。
 */
@Composable
fun ConsentScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit, onOpenCapture: () -> Unit) {
    // Collecting the flow recomposes the screen on each new state, so encounter and consents below
    // are looked up again every time instead of being cached.
    val state by vm.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    val consents = state.consentsFor(encounterId)
    // Kept across recompositions and only ever replaced, never reset here. It holds either the
    // fixed required-purpose warning or whatever toggleConsent returns.
    var message by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the revoke dialog declared after the main column.
    var pendingRevoke by remember { mutableStateOf<ConsentPurpose?>(null) }

    // When encounterId matches no encounter, the screen shows only a bare top bar and a notice,
    // then returns. No rows, no button and no dialog are composed.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("分用途知情同意", onBack = onBack)
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }

    // Counts only optional purposes that are granted. For example, two granted required purposes
    // plus one granted optional purpose give 1, and the pill turns Jade; zero keeps it Neutral.
    val granted = consents.count { !it.purpose.required && it.granted }
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            "分用途知情同意",
            subtitle = "${encounter.patient.name} · 就诊号尾号 ${encounter.id.takeLast(6)}",
            onBack = onBack,
            trailing = {
                StatusPill(
                    "可选授权 $granted 项",
                    if (granted > 0) PillTone.Jade else PillTone.Neutral,
                )
            },
        )
        // weight(1f) gives the scrolling area whatever height is left, which keeps the bottom
        // button bar pinned below it.
        Column(
            Modifier.weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InfoBanner(
                "授权按用途逐项独立：录音、影像、脉波、教学、科研、训练互不默认勾选。撤回即时生效；诊疗必需授权撤回后本次诊疗须终止并转实体。",
                PillTone.Info,
            )

            SectionCard(
                title = "授权概览",
                trailing = { StatusPill("逐项独立", PillTone.Info) },
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatTile(consents.count { it.purpose.required }.toString(), "必需项", Modifier.weight(1f), PillTone.Neutral)
                    // Unlike the top-bar count, this tile includes required purposes. In the
                    // example above, it shows 3 while the pill shows 1.
                    StatTile(consents.count { it.granted }.toString(), "已授权", Modifier.weight(1f))
                    // Turns Gold as soon as any purpose is ungranted, and Jade only when every
                    // purpose is granted, including when the list is empty.
                    StatTile(consents.count { !it.granted }.toString(), "未授权", Modifier.weight(1f), if (consents.any { !it.granted }) PillTone.Gold else PillTone.Jade)
                }
            }

            SectionCard(title = "患者授权状态") {
                consents.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconBadge(
                            if (c.granted) Icons.Filled.Verified else Icons.Filled.Lock,
                            if (c.granted) PillTone.Jade else PillTone.Gold,
                            size = 30,
                        )
                        Spacer(Modifier.size(8.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(c.purpose.label, color = DoctorPalette.ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                                Spacer(Modifier.size(6.dp))
                                // The required check comes first, so a required purpose is
                                // labelled as required whatever its granted flag says.
                                StatusPill(
                                    if (c.purpose.required) "必需" else if (c.granted) "已授权" else "未授权",
                                    if (c.purpose.required) PillTone.Neutral else if (c.granted) PillTone.Jade else PillTone.Gold,
                                )
                            }
                            Text(c.purpose.detail, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            // The change-time line appears only for purposes whose at value is
                            // non-null.
                            c.at?.let {
                                Text("最近变更：$it", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        // The new value passed to the callback is ignored; the branch is chosen
                        // from c's current state. A required purpose triggers no view-model call,
                        // and because checked stays bound to c.granted, the switch does not move.
                        // A granted optional purpose is only staged for the dialog. An ungranted
                        // one is toggled straight away.
                        DoctorToggle(checked = c.granted, onCheckedChange = {
                            when {
                                c.purpose.required -> message = "诊疗必需授权不可撤回；如需终止，请结束本次就诊并转实体"
                                c.granted -> pendingRevoke = c.purpose
                                else -> message = vm.toggleConsent(encounterId, c.purpose)
                            }
                        })
                    }
                }
            }

            SectionCard(title = "撤回后的影响") {
                Text("已撤回授权的用途，其后续数据不再向您采集 / 留存", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                Text("撤回为不连带追溯：已用于本次诊疗的数据按原用途规则处置", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                Text("您仍可随时在远程端重新授权，也可直至诊疗终止前撤回", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }

            // Shown in the risk colour. Because message takes toggleConsent's result directly, a
            // null return hides the line.
            message?.let {
                Text(it, color = DoctorPalette.risk, style = MaterialTheme.typography.labelMedium)
            }
            Text(
                "本次为诊室临场记录，已记录在本机；同步至机构同意中心尚未接入，最终知情同意须由患者端实名确认。",
                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
            )
        }
        // Sits outside the scrolling column, so the button stays visible however long the list is.
        Column(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) {
            PrimaryButton("进入采集与交接", onClick = onOpenCapture)
        }
    }

    // Dismissing the dialog or pressing cancel only clears pendingRevoke. Confirm clears it first
    // and then toggles the purpose captured here, not a re-read row, so the dialog closes even
    // while the view model updates state.
    pendingRevoke?.let { purpose ->
        SecureAlertDialog(
            onDismissRequest = { pendingRevoke = null },
            title = { Text("撤回「${purpose.label}」授权？") },
            text = {
                Text("撤回即时生效：未来仅接收用途内必要数据；已用于本次诊疗的数据按原用途规则处置。")
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingRevoke = null
                    message = vm.toggleConsent(encounterId, purpose)
                }) { Text("确认撤回") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke = null }) { Text("取消") }
            },
        )
    }
}
