package com.vellatra.doctor.ui.feature.points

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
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
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProjection
import com.vellatra.doctor.data.RecordStatus
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

// 诊疗要点：只读呈现本次就诊的辨证、治法、方药、医嘱，以及候选辨证、患者想问、风险与四诊缺口；
// 要点可一键转为待办，派发到患者端「今日任务」。
@Composable
fun PointsScreen(
    model: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onStartLive: () -> Unit,
) {
    // Each new value from model.state recomposes the screen, so the encounter, record and profile
    // lookups below run again on every recomposition.
    val state by model.state.collectAsState()

    var todoItem by remember { mutableStateOf<String?>(null) }
    // taskContent and deadline are filled when a field is tapped and then edited in the dialog.
    // They are not reset when a send fails.
    var taskContent by remember { mutableStateOf("") }
    var deadline by remember { mutableStateOf("") }
    // Error text shown under the dialog fields. It is cleared when a field is tapped again and at
    // the start of each send.
    var taskError by remember { mutableStateOf<String?>(null) }
    // Set to true while a send is running. It disables both dialog buttons and blocks outside
    // dismissal, so the same task cannot be sent twice.
    var dispatching by remember { mutableStateOf(false) }
    // Holds the last success message. It is only ever set on the success path.
    var banner by remember { mutableStateOf<String?>(null) }
    // This scope is bound to the composition, so a running send is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // If several encounters share the id, the first one wins. An unknown id falls through to the
    // "record not found" view below.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }

    // This early return comes after all the remember calls, so their slot order is the same on
    // every recomposition, whether or not the encounter exists.
    if (encounter == null) {
        Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "诊疗要点", onBack = onBack)
            Text(
                text = "就诊记录不存在。",
                modifier = Modifier.padding(20.dp),
                color = DoctorPalette.inkFaint,
            )
        }
        return
    }

    // 优先取已签署医案；未签署时读取该就诊已有记录
    val signedRecord = state.records.firstOrNull {
        it.encounterId == encounterId && it.status == RecordStatus.SIGNED
    }
    // anyRecord is the first record for this encounter, whatever its status, and is used only when
    // no signed record exists. Examples: records [draft A, signed B] show B; [draft A] shows A; no
    // records gives null.
    val anyRecord = state.records.firstOrNull { it.encounterId == encounterId }
    val displayRecord = signedRecord ?: anyRecord
    // profile can be null. In that case the stage pill in the patient card shows 未进入阶段.
    val profile = OpsProjection.profileForEncounter(state.opsProfiles, encounterId)

    Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // The top-bar pill depends only on signedRecord. An unsigned draft that is displayed below
        // still shows 未签署 here.
        DoctorTopBar(
            title = "诊疗要点",
            subtitle = encounter.patient.name + " · 本次就诊",
            onBack = onBack,
            trailing = {
                StatusPill(
                    text = if (signedRecord != null) "已签署" else "未签署",
                    tone = if (signedRecord != null) PillTone.Jade else PillTone.Gold,
                )
            },
        )

        // weight(1f) lets the scrolling content take all the height that is left, so the button
        // row below stays pinned to the bottom.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 患者简卡
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(name = encounter.patient.name, size = 40)
                    Spacer(modifier = Modifier.size(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            color = DoctorPalette.ink,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = encounter.chiefComplaint,
                            color = DoctorPalette.inkFaint,
                            maxLines = 2,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Shows the ops profile's stage label when one exists, otherwise 未进入阶段.
                    StatusPill(
                        text = profile?.stage?.label ?: "未进入阶段",
                        tone = PillTone.Gold,
                    )
                }
            }

            // 本次要点：辨证/治法/方药/医嘱 + 「转待办」
            val record = displayRecord
            // The trailing pill shows 已有医案 only for a signed record. If a draft is displayed, the
            // pill still reads 未保存.
            SectionCard(
                title = "本次要点",
                trailing = {
                    StatusPill(
                        text = if (signedRecord != null) "已有医案" else "未保存",
                        tone = if (signedRecord != null) PillTone.Jade else PillTone.Neutral,
                    )
                },
            ) {
                // The four-field block appears only when the syndrome is non-blank. A record with
                // a blank syndrome but a filled formula or advice shows the empty message instead.
                if (record != null && record.syndrome.isNotBlank()) {
                    listOf(
                        "辨证" to record.syndrome,
                        "治法" to record.treatment,
                        "方药" to record.formula,
                        "医嘱" to record.advice,
                    ).forEach { (label, value) ->
                        val hasVal = value.isNotBlank()
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = label,
                                modifier = Modifier.width(44.dp),
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // Blank values show the 未填写 placeholder in the fainter colour.
                            Text(
                                text = if (hasVal) value else "未填写",
                                modifier = Modifier.weight(1f),
                                color = if (hasVal) DoctorPalette.inkSoft else DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Only non-blank values get a 转待办 link, so the seed text is never
                            // blank when the dialog opens.
                            if (hasVal) {
                                Spacer(modifier = Modifier.size(6.dp))
                                Text(
                                    text = "转待办",
                                    modifier = Modifier.clickable {
                                        todoItem = label
                                        var seed = value
                                        // Only 方药 and 治法 get a prefix. For example, the formula
                                        // 桂枝汤 becomes 按方服药：桂枝汤, while 辨证 and 医嘱 values are copied
                                        // unchanged.
                                        if (label == "方药") seed = "按方服药：$seed"
                                        else if (label == "治法") seed = "按治法执行：$seed"
                                        taskContent = seed
                                        // The default deadline is today plus seven days.
                                        // LocalDate.toString gives ISO yyyy-MM-dd, which matches
                                        // the field's placeholder.
                                        deadline = java.time.LocalDate.now().plusDays(7).toString()
                                        taskError = null
                                    },
                                    color = DoctorPalette.jade,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                } else {
                    Text(
                        text = "本次尚未形成辨证与治法要点。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "要点在诊后医案中由医师填写，本页不做自动生成。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // 候选辨证，只读
            SectionCard(
                title = "候选辨证",
                trailing = {
                    StatusPill(
                        text = "${encounter.candidates.size} 项",
                        tone = PillTone.Neutral,
                    )
                },
            ) {
                // The pill above shows the candidate count even when it is zero. The list itself
                // is replaced by a short note when empty.
                if (encounter.candidates.isEmpty()) {
                    Text(text = "无候选辨证。", color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall)
                } else {
                    encounter.candidates.forEach { c ->
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text(text = c.name, color = DoctorPalette.ink,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium)
                            // support is checked only for blankness. against may also be null, and
                            // the line is hidden when it is null or blank.
                            if (c.support.isNotBlank()) {
                                Text("支持：${c.support}", color = DoctorPalette.jade,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                            if (!c.against.isNullOrBlank()) {
                                Text("反证：${c.against}", color = DoctorPalette.gold,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }

            // 患者想问，只读
            SectionCard(
                title = "患者想问",
                trailing = {
                    StatusPill(
                        text = "${encounter.patientQuestions.size} 条",
                        tone = if (encounter.patientQuestions.isEmpty()) PillTone.Neutral else PillTone.Info,
                    )
                },
            ) {
                // Each question is drawn as its own bullet line, in list order.
                if (encounter.patientQuestions.isEmpty()) {
                    Text(text = "患者端本次未提交问题。", color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall)
                } else {
                    encounter.patientQuestions.forEach { q ->
                        Text(
                            text = "· $q",
                            modifier = Modifier.padding(vertical = 3.dp),
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // 需要注意：风险 + 四诊缺口，只读
            SectionCard(
                title = "需要注意",
                trailing = {
                    StatusPill(
                        text = "${encounter.risks.size} 项",
                        tone = if (encounter.risks.isEmpty()) PillTone.Neutral else PillTone.Risk,
                    )
                },
            ) {
                // When no risks are recorded, the card shows a caution that having none on record
                // does not mean there is no risk, rather than leaving the card empty.
                if (encounter.risks.isEmpty()) {
                    Text(
                        text = "本次未记录风险；未记录不等于无风险，请结合四诊与检查判断。",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    encounter.risks.forEach { r ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                            verticalAlignment = Alignment.Top) {
                            // The tone is chosen by a substring test. Any level containing 高, such
                            // as 高 or 较高, is shown as Risk; every other level is shown as Gold.
                            StatusPill(
                                text = r.level,
                                tone = if (r.level.contains("高")) PillTone.Risk else PillTone.Gold,
                            )
                            Spacer(modifier = Modifier.size(6.dp))
                            Text(text = r.text, modifier = Modifier.weight(1f),
                                color = DoctorPalette.inkSoft,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Only four-exam entries whose qualityTone is exactly "missing" count as gaps.
                // Their kinds are joined with 、. This line appears whether or not any risks are
                // listed.
                val missing = encounter.fourExam.filter { it.qualityTone == "missing" }
                if (missing.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "四诊缺口：${missing.joinToString("、") { it.kind }}",
                        color = DoctorPalette.risk,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // 转待办反馈
            banner?.let {
                // The banner sits inside the scrolling column, near the end, so the doctor may
                // need to scroll to see it after a send.
                InfoBanner(text = it, tone = PillTone.Jade)
            }

            // 临床边界
            Text(
                text = "要点与经典依据须由医师确认后写入医案；本页不提供自动方剂推荐。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // 底部：返回 + 进入诊中
        Row(
            modifier = Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The two buttons split the row width 1 : 1.3, so 进入诊中 is the wider one.
            Box(modifier = Modifier.weight(1f)) {
                GhostButton(text = "返回", onClick = onBack)
            }
            Box(modifier = Modifier.weight(1.3f)) {
                PrimaryButton(text = "进入诊中", onClick = onStartLive)
            }
        }

        // 转待办弹层
        val doneItem = todoItem
        if (doneItem != null) {
            // Tapping outside or pressing back closes the dialog only when no send is running.
            SecureAlertDialog(
                onDismissRequest = { if (!dispatching) todoItem = null },
                title = { Text("把「$doneItem」转为待办") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = "提交成功后将派发到患者端「今日任务」；本机模式不会发送。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        DoctorField(
                            label = "任务内容",
                            value = taskContent,
                            onValueChange = { taskContent = it },
                            singleLine = false,
                            minLines = 2,
                        )
                        // The deadline is free text and is not parsed here. It is only trimmed
                        // before it is sent.
                        DoctorField(
                            label = "截止日期",
                            value = deadline,
                            onValueChange = { deadline = it },
                            placeholder = "YYYY-MM-DD",
                        )
                        // Shows the message from the last failed send, in the risk colour.
                        taskError?.let {
                            Text(text = it, color = DoctorPalette.risk,
                                style = MaterialTheme.typography.labelSmall)
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !dispatching,
                        onClick = {
                            dispatching = true
                            taskError = null
                            scope.launch {
                                // runCatching turns both failure paths into one Result. It catches
                                // exceptions thrown by the call, and a non-null return value is
                                // passed to error(), which throws with that value as the message.
                                // A null return counts as success and yields the banner text.
                                val result = runCatching {
                                    withContext(Dispatchers.IO) {
                                        model.createFollowUpTask(encounterId, taskContent.trim(), "诊疗要点 · ${todoItem.orEmpty()}", deadline.trim())
                                    }?.let { error(it) }
                                    "已派发待办：${taskContent.trim()}"
                                }
                                // dispatching is reset before the result is handled, on both
                                // paths, so the buttons are enabled again whether the send
                                // succeeded or failed.
                                dispatching = false
                                result.onSuccess { message ->
                                    banner = message
                                    // Closing happens only on success. On failure the dialog stays
                                    // open with the edited content and deadline kept, so the
                                    // doctor can correct them and resend.
                                    todoItem = null
                                }.onFailure { e ->
                                    taskError = e.message ?: "任务派发失败"
                                }
                            }
                        },
                    ) { Text(if (dispatching) "派发中…" else "派发任务") }
                },
                dismissButton = {
                    TextButton(
                        enabled = !dispatching,
                        onClick = { todoItem = null },
                    ) { Text("取消") }
                },
            )
        }
    }
}
