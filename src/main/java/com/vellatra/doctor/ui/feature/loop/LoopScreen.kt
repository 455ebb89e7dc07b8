/*
 * Shows the follow-up loop for one encounter as four checkpoints (plan, issue, execute, feedback),
 * and lets the doctor send the pending tasks to the patient as a care message. Every value shown
 * is derived again on each recomposition from the latest view-model state: the encounter, its
 * signed record and its follow-up plan, all matched by encounterId. Three remembered locals
 * (message, risk, sending) drive the send button and the result line, and sending is cleared once
 * the launched coroutine ends. Both branches of the bottom bar call onOpenPost; only the label and
 * button style depend on whether a signed record exists.
 */
package com.vellatra.doctor.ui.feature.loop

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RecordStatus
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/** 随访闭环：制定 → 下达 → 执行 → 反馈，四段可核对。 */
@Composable
fun LoopScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenPost: () -> Unit,
) {
    // collectAsState triggers recomposition on each new state, so enc, record, fu, tasks and steps
    // below are always computed from the current snapshot.
    val state by vm.state.collectAsState()
    // If no encounter matches, enc is null and the early return below renders only a placeholder.
    val enc = state.encounters.firstOrNull { it.id == encounterId }
    // These survive recomposition but not leaving the screen; message holds the last send result,
    // risk chooses its colour, and sending blocks repeated taps while a send is running.
    var message by remember { mutableStateOf<String?>(null) }
    var risk by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Returns before any other state is read, so the code after this point can use enc as
    // non-null.
    if (enc == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("随访闭环", onBack = onBack)
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }

    // Only a SIGNED record counts. A draft for the same encounter leaves record null, which keeps
    // step one unfinished and makes the bottom button read "go to post-visit signing"; if several
    // records match, the first one wins.
    val record = state.records.firstOrNull { it.encounterId == encounterId && it.status == RecordStatus.SIGNED }
    // With no plan, tasks falls back to an empty list, so done is 0 and the task counts read 0/0.
    val fu = state.followUps.firstOrNull { it.encounterId == encounterId }
    val tasks = fu?.tasks.orEmpty()
    val done = tasks.count { it.done }

    // Each Triple is (label, ok, subtitle). Execution counts as done only when there are tasks and
    // all of them are done: 3 of 3 gives true, 2 of 3 gives false, and 0 tasks gives false even
    // though 0 == 0. Feedback is fixed at false.
    val steps = listOf(
        Triple("制定", record != null, "诊后签署后生成方案"),
        Triple("下达", fu != null, "随访计划已生成"),
        Triple("执行", tasks.isNotEmpty() && done == tasks.size, "任务 $done/${tasks.size} 已完成"),
        Triple("反馈", false, "患者端反馈通道未接入"),
    )

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "随访闭环",
            subtitle = "${enc.patient.name} · 四段可核对",
            onBack = onBack,
            trailing = {
                StatusPill(
                    if (fu == null) "未生成" else "已生成",
                    if (fu == null) PillTone.Neutral else PillTone.Jade,
                )
            },
        )

        // weight(1f) gives the scrolling area whatever height is left, so the action row at the
        // bottom stays pinned below it.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(enc.patient.name, size = 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("${enc.patient.name} · ${enc.patient.gender} · ${enc.patient.age}岁", color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
                        Text(enc.chiefComplaint, color = DoctorPalette.inkFaint, maxLines = 2, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            SectionCard(title = "闭环进度") {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The subtitle is ignored here; i + 1 numbers the badges 1 to 4, and each
                    // badge turns jade when its step's flag is true.
                    steps.forEachIndexed { i, (label, ok, _) ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(
                                Modifier.size(22.dp).clip(RoundedCornerShape(DoctorShape.tag))
                                    .background(if (ok) DoctorPalette.jade else DoctorPalette.inkWashMid),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("${i + 1}", color = Color.White, style = MaterialTheme.typography.labelSmall)
                            }
                            Text(label, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
                // A second pass over the same steps lists each subtitle with a done or not-done
                // pill.
                steps.forEach { (label, ok, sub) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                        Text(label, Modifier.width(40.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        Text(sub, Modifier.weight(1f), color = if (ok) DoctorPalette.jade else DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        StatusPill(if (ok) "已完成" else "未完成", if (ok) PillTone.Jade else PillTone.Neutral)
                    }
                }
            }

            // When a plan exists, the header pill shows progress as done/total, for example "2/3".
            SectionCard(
                title = "随访任务",
                trailing = {
                    StatusPill(
                        if (fu == null) "未生成" else "$done/${tasks.size}",
                        if (fu == null) PillTone.Neutral else PillTone.Gold,
                    )
                },
            ) {
                if (fu == null) {
                    Text("本次就诊尚未生成随访计划。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    Text("随访计划在诊后签署时生成；本页不代建任务。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                } else {
                    // dueDays and remainDays are shown as given, without any calculation on this
                    // screen.
                    Text("计划 ${fu.dueDays} 天 · 剩余 ${fu.remainDays} 天", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(6.dp))
                    if (tasks.isNotEmpty()) {
                        tasks.forEach { t ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(t.title, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                                    if (t.method.isNotBlank()) {
                                        Text(t.method, color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                                StatusPill(if (t.done) "已完成" else "待执行", if (t.done) PillTone.Jade else PillTone.Neutral)
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        // Converting the divisor to Float makes this a fractional division: 2 done
                        // of 3 gives about 0.67, where integer division would give 0.
                        ThinProgress(if (tasks.isNotEmpty()) done / tasks.size.toFloat() else 0f)
                    } else {
                        Text("未选择随访任务。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    // The risk line appears only when the plan carries a non-null risk value.
                    if (fu.risk != null) {
                        Spacer(Modifier.height(6.dp))
                        Text("风险 · ${fu.risk}", color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            SectionCard(title = "患者执行与反馈") {
                // Recomputed on every recomposition; the onClick below captures the list from the
                // composition that drew the button.
                val pending = tasks.filter { !it.done }
                if (fu == null) {
                    Text("随访计划尚未生成，暂不可下发。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    Text(
                        "通过照护消息把未完成任务下发到患者端（当前 ${pending.size} 项未完成）。执行回执以患者端回复为准。",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The message text is built from pending before sending is set, listing the
                    // titles joined by "；", or a completion note when nothing is pending.
                    GhostButton(
                        text = if (sending) "下发中…" else "下发随访提醒",
                        onClick = {
                            if (sending) return@GhostButton
                            val content = if (pending.isEmpty()) {
                                "本次随访任务已全部完成，请继续按计划保持；有不适请随时留言。"
                            } else {
                                "本次随访任务：${pending.joinToString("；") { it.title }}。请在患者端按计划执行，有不适请随时留言。"
                            }
                            sending = true
                            scope.launch {
                                // sendCareMessage runs on the IO dispatcher, and a non-null return
                                // is taken as error text. error(it) throws IllegalStateException
                                // with that text, so runCatching routes it to onFailure; a null
                                // return counts as success.
                                runCatching { withContext(Dispatchers.IO) { vm.sendCareMessage(enc.patient.id, encounterId, content) }?.let { error(it) } }
                                    .onSuccess {
                                        // Asks the view model to reload, so that task and plan
                                        // state on this screen can reflect the send.
                                        vm.refreshAsync()
                                        message = "已下发随访提醒，患者端可见。"
                                        risk = false
                                    }
                                    .onFailure {
                                        // Shows the exception's message, or a generic failure text
                                        // when it has none, in the risk colour.
                                        message = it.message ?: "下发失败。"
                                        risk = true
                                    }
                                // Runs after either branch, which re-enables the button and
                                // restores its label.
                                sending = false
                            }
                        },
                    )
                }
                // message is a delegated var, so Kotlin cannot smart-cast it to non-null; the !!
                // on the next line is needed after this check.
                if (message != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(message!!, color = if (risk) DoctorPalette.risk else DoctorPalette.jade, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(4.dp))
                Text("发送记录存入照护消息；本页不显示打卡回执与改善幅度。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }

            // The banner appears only for a signed record; a blank signedAt shows a "time not
            // recorded" text in its place.
            if (record != null) {
                InfoBanner(
                    text = "已签署医案：${record.signedAt.ifBlank { "时间未记录" }} · v${record.version}",
                    tone = PillTone.Jade,
                )
            }

            Text(
                "四段闭环用于核对流程完整性，不代表疗效；疗效判断须由医师复评。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        Row(
            Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The 1 to 1.3 weights split the row's width between the back button and the signing
            // button.
            Box(Modifier.weight(1f)) { GhostButton("返回", onClick = onBack) }
            Box(Modifier.weight(1.3f)) {
                // Both branches go to onOpenPost; only the label and the primary or ghost style
                // change with the signing state.
                if (record == null) {
                    PrimaryButton("前往诊后签署", onClick = onOpenPost)
                } else {
                    GhostButton("查看已签医案", onClick = onOpenPost)
                }
            }
        }
    }
}
