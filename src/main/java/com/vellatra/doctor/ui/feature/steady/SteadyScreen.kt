/*
 * Renders the steady-state and follow-up screen for one encounter from the view model's
 * DoctorState. It collects the state, then looks up the encounter, its follow-up plan and its ops
 * profile by id. It draws a top bar, a scrolling column whose body is picked by a remembered tab
 * index, and a fixed bottom action row; the screen's buttons reach other screens through the
 * onBack, onOpenLoop and onOpenSteady callbacks. Below the screen are small MutableState readers
 * and writers, weight step helpers, and a plan-change submit that validates before it launches a
 * coroutine. A section-card body switches the five-method weights between a read view and an edit
 * form, and it shares the editing, weights, reason, submitting and message states with that submit
 * path.
 */
package com.vellatra.doctor.ui.feature.steady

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PillVariant
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProjection
import com.vellatra.doctor.data.OpsStage
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.OpsProfile
import androidx.compose.runtime.State
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.OpsMethod
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import com.vellatra.doctor.core.design.DoctorField

/** Steady-state and follow-up view for one encounter: stage header, four tabs and bottom actions. */
@Composable
fun SteadyScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenLoop: () -> Unit,
    onOpenSteady: (String) -> Unit = {},
) {
    // collectAsState subscribes to the view model's state flow, so each new DoctorState recomposes
    // the screen. The lookups below then run again against the fresh lists.
    val s by vm.state.collectAsState()
    // The encounter and its follow-up are found separately by id, so a follow-up can be null even
    // when the encounter exists. Each tab handles that case on its own.
    val encounter = s.encounters.find { it.id == encounterId }
    val followUp = s.followUps.find { it.encounterId == encounterId }
    // The tab index lives in remember, not rememberSaveable. It survives recomposition but returns
    // to tab 0 when the composable is recreated, for example after a configuration change.
    var tabIndex by remember { mutableIntStateOf(0) }

    // When no encounter matches the id, only a bar with a back action and a short message are
    // drawn. The early return keeps the later code from dereferencing a null encounter.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "本诊稳态与随访", onBack = onBack)
            Text("就诊记录不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    val patientId = encounter.patient.id
    // p may be null. Every branch below treats a null profile as not yet in a stage rather than as
    // an error.
    val p = OpsProjection.profileForEncounter(s.opsProfiles, encounterId)
    // A patient with no entry in the trends map gets an empty list, which makes tab 3 show its
    // no-data text instead of bars.
    val trends = s.trends[patientId] ?: emptyList()

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // The subtitle joins the stage label and the day count. For example, a profile on day 12
        // yields "<label> · 第 12 天", and a null profile yields "未进入阶段".
        val stageText = p?.let { "${it.stage.label} · 第 ${it.day} 天" } ?: "未进入阶段"
        DoctorTopBar(
            title = "本诊稳态与随访",
            subtitle = "${encounter.patient.name} · $stageText",
            onBack = onBack,
            trailing = {
                val planLabel = p?.packageName?.takeIf { it.isNotBlank() } ?: "未匹配套餐"
                StatusPill(planLabel, if (p?.packageName.isNullOrBlank()) PillTone.Neutral else PillTone.Jade)
            },
        )
        // weight(1f) lets this scrolling column take only the height left over by the top bar and
        // the bottom row. That keeps the action row at 411 pinned to the bottom while the content
        // scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InfoBanner(
                "本页按「本次就诊」看稳态与随访；患者级作战室与慢病套餐请从作战室进入。",
                PillTone.Neutral,
            )
            // The war-room entry appears only when a profile exists. It passes the patient id, not
            // the encounter id, to onOpenSteady.
            if (p != null) {
                GhostButton("进入稳态作战室 · 慢病套餐", onClick = { onOpenSteady(encounter.patient.id) })
            }
            SegmentedPills(
                listOf("总方案", "五法协同", "随访记录", "变化趋势"),
                tabIndex,
                onSelect = { tabIndex = it },
            )

            // This card sits above the tab switch, so with no profile it shows on every tab. It
            // comes in addition to whatever the chosen tab renders.
            if (p == null) {
                SectionCard(title = "尚未进入稳态重建", content = {
                    EmptyHint(
                        markers = listOf("尚未进入稳态重建", "可在作战室启动或编辑稳态计划"),
                        actions = emptyList(),
                    )
                })
            }

            // Only indices 0 to 3 have branches. Any other value draws no tab body, though the
            // disclaimer and bottom row still show.
            when (tabIndex) {
                0 -> {
                    // The plan, stage rail and reversal cards all need the non-null profile. The
                    // follow-up card at 222 sits outside this check and always renders on tab 0.
                    if (p != null) {
                        SectionCard(
                            title = "方案与阶段",
                            trailing = { StatusPill("v${p.planVersion}", PillTone.Jade) },
                        ) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text("当前套餐", modifier = Modifier.width(72.dp), color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall)
                        // A non-blank tier becomes a " · tier" suffix, so tier "A" with package
                        // "X" reads "X · A". A blank tier adds nothing.
                        val tier = p.packageTier.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
                        Text(
                            "${p.packageName.ifBlank { "未匹配" }}$tier",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text("依从性", modifier = Modifier.width(72.dp), color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall)
                        Column(modifier = Modifier.weight(1f)) {
                            // Adherence is treated as a percentage, so 85 becomes a 0.85 progress
                            // fraction and the label below reads "85%".
                            ThinProgress(p.adherence / 100f)
                            Text("${p.adherence}%", color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text("下次复诊", modifier = Modifier.width(72.dp), color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall)
                        Text(p.nextReview.takeIf { it.isNotBlank() } ?: "未排期", color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // The gate line, which shows the status followed by the reason, appears only
                    // when the reason is non-blank. A status with an empty reason is not shown.
                    if (p.gateReason.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text("门槛 · ${p.gateStatus}：${p.gateReason}",
                            color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The counter is the 1-based position of stageIndex over the number of OpsStage
                // values. For example, stageIndex 2 reads "3/N", where N is the enum's size.
                SectionCard(
                    title = "阶段轨",
                    trailing = { StatusPill("${p.stageIndex + 1}/${OpsStage.values().size}", PillTone.Neutral) },
                ) {
                    // Each stage is compared against stageIndex by its enum ordinal position i. So
                    // the rail order and the meaning of stageIndex both depend on the declaration
                    // order of OpsStage.
                    OpsStage.values().forEachIndexed { i, st ->
                        val cur = i == p.stageIndex
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The badge colour encodes position: jade for the current stage,
                            // jadeSoft for earlier stages, and inkWash for later ones.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(
                                        if (cur) DoctorPalette.jade
                                        else if (i < p.stageIndex) DoctorPalette.jadeSoft
                                        else DoctorPalette.inkWash,
                                    )
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                            ) {
                                Text("${i + 1}", color = if (cur) DoctorPalette.onDarkStrong else DoctorPalette.inkFaint,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(st.label, color = if (cur) DoctorPalette.ink else DoctorPalette.inkSoft,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = if (cur) FontWeight.SemiBold else FontWeight.Normal)
                                Text(st.hint, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                            if (cur) StatusPill("当前", PillTone.Jade)
                            // COMPLETE gets a milestone pill only when it is not the current
                            // stage. When it is current, it shows the "当前" pill instead, so the
                            // two pills never appear together.
                            if (st == OpsStage.COMPLETE && !cur) {
                                Spacer(Modifier.width(6.dp))
                                StatusPill("阶段里程碑", PillTone.Gold)
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("阶段推进由服务端按批准路径确认，界面不改阶段。", color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall)
                    Text("阶段里程碑：仅「阶段完成」期的复盘确认计入阶段口径，过程指标不作疗效宣称。",
                        color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                }
                // The reversal card appears only when the profile carries a reversal object. Its
                // note line is further limited to non-blank notes.
                p.reversal?.let { rv ->
                    SectionCard(
                        title = "阶段口径",
                        trailing = { StatusPill(rv.level, PillTone.Gold) },
                    ) {
                        Text(rv.label, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(4.dp))
                        Text("目标区间：${rv.goal}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        Text("观察窗口：${rv.window}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        if (rv.note.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(rv.note, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                    }
                    // Shown on tab 0 whether or not a profile exists. The trailing pill reads
                    // "未排期" when there is no follow-up, and otherwise shows the remaining days.
                    SectionCard(
                    title = "复诊节点",
                    trailing = {
                        StatusPill(
                            if (followUp == null) "未排期" else "${followUp.remainDays} 天后",
                            PillTone.Gold,
                        )
                    },
                ) {
                    // The first case returns the no-plan text. After that, followUp is non-null in
                    // the later cases. For example, 3 tasks with 2 done gives "计划 N 天 · 任务 2/3
                    // 已执行".
                    val body = when {
                        followUp == null -> "本次就诊尚未生成随访计划。"
                        followUp.tasks.isEmpty() -> "计划 ${followUp.dueDays} 天 · 随访任务未记录"
                        else -> "计划 ${followUp.dueDays} 天 · 任务 ${followUp.tasks.count { it.done }}/${followUp.tasks.size} 已执行"
                    }
                    Text(body, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    GhostButton("执行随访闭环", onClick = onOpenLoop)
                    }
                }
                1 -> {
                    // These remember calls live inside the tab-1 branch. Switching to another tab
                    // removes them from composition, so coming back starts again from empty
                    // weights and cleared flags.
                    var preview by remember { mutableStateOf(false) }
                    var weights by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
                    var note by remember { mutableStateOf("") }
                    var previewCode by remember { mutableStateOf<String?>(null) }
                    var drafted by remember { mutableStateOf(false) }
                    var busy by remember { mutableStateOf(false) }
                    val scope = rememberCoroutineScope()
                    val opsMethods = p?.methods ?: emptyList()
                    // The total sums the stored weight of each method in the profile and counts
                    // missing codes as 0. Because weights starts as an empty map, the total begins
                    // at 0.
                    val totalWeight = opsMethods.sumOf { weights[it.code].let { v -> v ?: 0 } }
                    // The trailing pill turns jade once the total reaches 100 or more. Below that
                    // it reads, for example, "权重 0 · 需 ≥100" in gold.
                    SectionCard(
                    title = "五法协同",
                    trailing = {
                        StatusPill(
                            if (totalWeight >= 100) "权重 $totalWeight" else "权重 $totalWeight · 需 ≥100",
                            if (totalWeight >= 100) PillTone.Jade else PillTone.Gold,
                        )
                    },
                    content = {
                    Text("正式协同位与权重只读展示；方案调整由服务端承接。", color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(6.dp))
                    if (p != null) {
                        // One row per profile method. The code badge is jadeSoft when the method
                        // is established and inkWash otherwise, and it shows the method's short
                        // label.
                        opsMethods.forEach { m ->
                            val w = weights[m.code] ?: 0
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(4.dp))
                                                .background(if (m.established) DoctorPalette.jadeSoft else DoctorPalette.inkWash)
                                                .padding(horizontal = 5.dp, vertical = 1.dp),
                                        ) {
                                            Text(methodCodeLabel(m.code), color = DoctorPalette.goldInk,
                                                style = MaterialTheme.typography.labelSmall)
                                        }
                                        Spacer(Modifier.width(6.dp))
                                        Text(m.name, color = DoctorPalette.inkSoft,
                                            style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                                    }
                                    Text(m.action ?: "", color = DoctorPalette.inkFaint,
                                        style = MaterialTheme.typography.labelSmall)
                                    Row(modifier = Modifier.padding(top = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically) {
                                        // The slider is disabled and its change handler does
                                        // nothing, so it only displays the stored weight on a
                                        // 0–100 scale.
                                        Slider(
                                            value = w.toFloat(),
                                            onValueChange = {},
                                            valueRange = 0f..100f,
                                            enabled = false,
                                            modifier = Modifier.weight(1f),
                                        )
                                        Text("$w", color = DoctorPalette.inkSoft,
                                            style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    } else {
                        // This branch runs when there is no profile. It replaces the method rows
                        // with a single marker line.
                        EmptyHint(
                            markers = listOf("尚未进入稳态，五法协同暂不作评估"),
                            actions = emptyList(),
                        )
                    }
                    previewCode?.let { code ->
                        Spacer(Modifier.height(6.dp))
                        // This notice appears only while previewCode holds a code, and it shows
                        // that code's short label.
                        Text("预览 · ${methodCodeLabel(code)} 未能重算，本地预览已放弃。", color = DoctorPalette.gold,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both action buttons are built disabled with empty click handlers. They
                        // render as labels and cannot trigger anything.
                        PrimaryButton(
                            "仅本地预览",
                            onClick = {},
                            enabled = false,
                            modifier = Modifier.weight(1f),
                        )
                        GhostButton(
                            "草案待服务端升版",
                            onClick = {},
                            enabled = false,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    if (drafted) {
                        // The acknowledgement line appears only while drafted is true.
                        Spacer(Modifier.height(6.dp))
                        Text("服务端已收未受理，草案待升版。", color = DoctorPalette.jade,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    }
                )
                }

                2 -> {
                    SectionCard(
                    title = "随访记录",
                    trailing = {
                        if (followUp == null) StatusPill("未生成", PillTone.Neutral)
                        else {
                            // The pill reads "未安排" for an empty task list and "done/total"
                            // otherwise. It is jade only when every task is done, so 3/3 shows
                            // jade while 2/3 or an empty list shows gold.
                            val total = followUp.tasks.size
                            val done = followUp.tasks.count { it.done }
                            StatusPill(
                                if (total == 0) "未安排" else "$done/$total",
                                if (total > 0 && done == total) PillTone.Jade else PillTone.Gold,
                            )
                        }
                    },
                ) {
                    // Without a follow-up, the card offers the loop action here as well as in the
                    // bottom row.
                    if (followUp == null) {
                        Text("暂无随访任务。", color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        GhostButton("执行随访闭环", onClick = onOpenLoop)
                    } else {
                        // Tasks are listed in the order the follow-up stores them. Each one is
                        // marked "已完成" or "待执行" by its done flag.
                        followUp.tasks.forEach { t ->
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Text(t.title, modifier = Modifier.weight(1f),
                                    color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                                StatusPill(if (t.done) "已完成" else "待执行", if (t.done) PillTone.Jade else PillTone.Gold)
                            }
                        }
                        // The risk line appears only when the follow-up has a non-null risk value.
                        followUp.risk?.let {
                            Text("风险 · $it", color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    }
                }

                3 -> {
                    SectionCard(title = "变化趋势", trailing = { CompositeIcon("折线") }, content = {
                    if (trends.isEmpty()) {
                        Text("尚无设备时序数据，无法判断趋势。", color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Bar height is sleepHours / 8 × 62 dp. For example, 6.0 hours gives 46.5
                        // dp and 8 hours gives 62 dp. Values above 8 hours grow past 62 dp within
                        // the 110 dp row.
                        val maxH = 8f
                        val barMax = 62f
                        Row(modifier = Modifier.fillMaxWidth().height(110.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Bottom) {
                            // Each trend record gets an equal-width column through weight(1f).
                            // Bars align to the bottom, so taller values rise from a common
                            // baseline.
                            trends.forEach { r ->
                                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Bottom) {
                                    // String.format uses the default locale here, so the decimal
                                    // separator follows the device locale.
                                    Text("%.1f".format(r.sleepHours), color = DoctorPalette.inkSoft,
                                        style = MaterialTheme.typography.labelSmall)
                                    Spacer(Modifier.height(4.dp))
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height((r.sleepHours / maxH * barMax).dp)
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(DoctorPalette.jadeMid),
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(r.label, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                    Text("HRV ${r.hrv}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
                )
                }
            }

            // This disclaimer is drawn after the tab switch, so it shows under every tab.
            Text("评分、五法权重与趋势不得作为疗效宣称依据。",
                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }

        // The bottom row sits outside the scrolling column and stays visible. Its weights 1 and
        // 1.3 give the second button about 57% of the width left after spacing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DoctorPalette.card)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.weight(1f)) {
                GhostButton("复诊随访", onClick = onOpenLoop)
            }
            Box(Modifier.weight(1.3f)) {
                // "查看患者战情" calls onBack, so it returns to the previous screen rather than opening
                // a separate view.
                GhostButton("查看患者战情", onClick = onBack)
            }
        }
    }
}

/**
 * Returns the holder's current int value at call time.
 */
private fun steadyIntValue(state: MutableIntState): Int = state.intValue

/**
 * Forwards the encounter's patient id, not the encounter id, to the given callback.
 */
private fun openPatient(onPatient: (String) -> Unit, encounter: Encounter) {
    onPatient(encounter.patient.id)
}

/**
 * Reads a Boolean state holder's current value. Because it is a plain function, reading it during
 * composition still registers the read with the snapshot system.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning a MutableState value schedules recomposition of every composable that read it.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the current weight map. The map itself is replaced, not mutated, by the step helpers
 * below.
 */
private fun readCounts(state: MutableState<Map<String, Int>>): Map<String, Int> = state.value

private fun readFirstText(state: MutableState<String>): String = state.value

private fun readSecondText(state: MutableState<String>): String = state.value

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Shows the percentage total while the flag is set, otherwise the number of active methods.
@Composable
private fun RowScope.statusPill(
    n: Int,
    data: OpsProfile?,
    adoptShown: MutableState<Boolean>
) {
    // The text branch relies on the flag, read through readFlag. Both total branches print the
    // same "合计 n%", so only the tone tells an exact 100 apart from any other total.
    StatusPill(
        text = if (!readFlag(state = adoptShown)) {
            "${data?.activeMethods?.size ?: 0} 法已建立"
        } else if (n == 100) {
            "合计 ${n}%"
        } else {
            "合计 ${n}%"
        },
        tone = if (!readFlag(state = adoptShown)) {
            // Gold marks the not-yet-adopted state, whatever value n has.
            PillTone.Gold
        } else if (n == 100) {
            // Jade requires a total of exactly 100. Totals above 100 count as off-target just like
            // totals below.
            PillTone.Jade
        } else {
            // Any total other than 100, for example 95 or 105, shows in the risk tone.
            PillTone.Risk
        }
    )
}

/**
 * Steps down by 5 from the weight passed in and clamps at 0, so 3 becomes 0 and 20 becomes 15.
 */
private fun decreaseWeight(method: OpsMethod, current: Int, weightsState: MutableState<Map<String, Int>>) {
    val weights = weightsState.value
    val next = (current - 5).coerceAtLeast(0)
    // Map + pair builds a new map, and assigning it gives the state a new instance. That is what
    // triggers recomposition of the weight rows.
    weightsState.value = weights + (method.code to next)
}

/**
 * Steps up by 5 and clamps at 100, so 98 becomes 100 and 100 stays 100. The step uses the caller's
 * current value, not a fresh read of the map.
 */
private fun increaseWeight(method: OpsMethod, current: Int, weightsState: MutableState<Map<String, Int>>) {
    val weights = weightsState.value
    val next = (current + 5).coerceAtMost(100)
    weightsState.value = weights + (method.code to next)
}

/**
 * Enters edit mode: it clears any message, resets every method to 20, and sets the flag passed as
 * planLoaded, which the caller supplies as editing.
 */
private fun loadPlanMethods(
    planMethods: List<OpsMethod>,
    error: MutableState<String?>,
    weightsState: MutableState<Map<String, Int>>,
    planLoaded: MutableState<Boolean>,
) {
    error.value = null
    // Each method gets 20, so a five-method plan starts at exactly 100. Other method counts start
    // at 20 × count and must be stepped to 100 before submit passes. Duplicate codes collapse into
    // one key.
    weightsState.value = planMethods.associate { it.code to 20 }
    planLoaded.value = true
}

private fun submitPlanChange(
    planProfile: OpsProfile?,
    totalWeight: Int,
    planMethods: List<OpsMethod>,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    feedback: MutableState<String?>,
    feedbackError: MutableState<Boolean>,
    reasonInput: MutableState<String>,
    weightsState: MutableState<Map<String, Int>>,
    vm: DoctorViewModel,
    encounterId: String,
    editing: MutableState<Boolean>,
) {
    // The submitting flag guards against re-entry. A second tap while a request is pending returns
    // without touching the message.
    if (submitting.value) return
    val planId = planProfile?.planId
    // The checks run in a fixed order, and the first failure wins. A missing plan id is reported
    // before a bad total, and a bad total is reported before a blank reason. Each failure sets the
    // message and marks it as an error.
    when {
        planId == null -> {
            feedback.value = "方案路径尚未接入，暂不可提交变更"
            feedbackError.value = true
        }

        // The total must equal 100 exactly. A total of 105 fails here with "当前 105%".
        totalWeight != 100 -> {
            feedback.value = "五法权重合计须为 100%，当前 $totalWeight%"
            feedbackError.value = true
        }

        reasonInput.value.isBlank() -> {
            feedback.value = "请填写变更原因"
            feedbackError.value = true
        }

        else -> {
            // One change item is built per method. Each item uses the method's labelled name,
            // "调整", "未记录" as the prior value, the applied weight as a percent (0 if missing), and
            // the trimmed reason.
            val applied = weightsState.value
            val itemList = planMethods.map { m ->
                RemoteClinicalApi.PlanChangeItem(
                    "五法权重 · ${m.name}",
                    "调整",
                    "未记录",
                    "${applied[m.code] ?: 0}%",
                    reasonInput.value.trim(),
                )
            }
            // submitting is set before the launch, so the guard at 521 is already active by the
            // time the coroutine starts. The old message is cleared so that a stale error does not
            // linger.
            submitting.value = true
            feedback.value = null
            scope.launch {
                // The !! cannot throw here: planId is non-null only when planProfile was non-null.
                // The launch hands the items and the shared flags to the submitPlanChange overload
                // that takes the model, plan id and encounter id.
                submitPlanChange(planProfile!!, vm, planId, encounterId, itemList, submitting, feedback, feedbackError, editing)
            }
        }
    }
}

/**
 * Returns the DoctorState snapshot held at the moment of the call.
 */
private fun doctorState(state: State<DoctorState>): DoctorState {
    return state.value
}

/**
 * Writes the step index into the int state holder.
 */
private fun setStepValue(
    stepIntState: MutableIntState,
    stepValue: Int,
) {
    stepIntState.intValue = stepValue
}

/**
 * Replaces the whole weight map. Readers recompose only because a new value is assigned.
 */
private fun setWeights(
    weightsState: MutableState<Map<String, Int>>,
    newValue: Map<String, Int>,
) {
    weightsState.value = newValue
}

/**
 * Replaces the reason text held by the state.
 */
private fun setReason(reasonInputState: MutableState<String>, newValue: String) {
    reasonInputState.value = newValue
}

/**
 * internal visibility lets other files in the same module set this message state.
 */
internal fun setMessage(messageState: MutableState<String?>, newValue: String?) {
    messageState.value = newValue
}

// Section card body: five-method weights, their adjust controls while editing,
// and the weight-change form with its submit action.
@Composable
private fun ColumnScope.SteadySectionContent(
    methods: List<OpsMethod>,
    weights: MutableState<Map<String, Int>>,
    editing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    reason: MutableState<String>,
    profile: OpsProfile?,
    totalWeight: Int,
    scope: CoroutineScope,
    model: DoctorViewModel,
    encounterId: String,
    submitting: MutableState<Boolean>,
    risky: MutableState<Boolean>,
) {
    // An empty method list shows only this text. It skips the adjust button, the form and the
    // footnote.
    if (methods.isEmpty()) {
        Text("服务端未返回五法方案。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
    } else {
        methods.forEach { method ->
            val weight = weights.value[method.code] ?: 0
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        method.name, modifier = Modifier.width(48.dp),
                        color = DoctorPalette.ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall,
                    )
                    // In edit mode each row gets − and + taps that change the weight in steps of
                    // 5, within 0 to 100, through the helpers above.
                    if (editing.value) {
                        Text(
                            "－", color = DoctorPalette.jade, style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.clickable { decreaseWeight(method, weight, weights) }.padding(horizontal = 10.dp, vertical = 2.dp),
                        )
                        Text("$weight%", color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(48.dp))
                        Text(
                            "＋", color = DoctorPalette.jade, style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.clickable { increaseWeight(method, weight, weights) }.padding(horizontal = 10.dp, vertical = 2.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    // A blank action falls back to the method's role text.
                    Text(
                        method.action.ifBlank { method.role }, color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f),
                    )
                    if (!editing.value) {
                        Text("${method.done}/${method.total}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // The progress bar shows the draft weight as a fraction while editing, so 35
                // becomes 0.35. Outside editing it shows the method's own ratio.
                ThinProgress(if (editing.value) weight / 100f else method.ratio)
            }
        }
        Spacer(Modifier.height(8.dp))
        if (!editing.value) {
            // Starting an edit always resets the weights to 20 each. It keeps whatever reason text
            // was entered earlier.
            GhostButton(text = "调整五法权重") { loadPlanMethods(methods, errorMessage, weights, editing) }
        } else {
            DoctorField(
                label = "变更原因（必填，写入变更单）",
                value = reason.value,
                onValueChange = { reason.value = it },
                placeholder = "如：复诊评估后，加强健脾比重",
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f)) {
                    // Cancel leaves edit mode and clears the message. It does not reset the draft
                    // weights or the reason, so they stay until the next edit begins.
                    GhostButton(text = "取消") { editing.value = false; errorMessage.value = null }
                }
                Box(modifier = Modifier.weight(1.4f)) {
                    // The button label reads "提交中…" while submitting is set. The click still calls
                    // submitPlanChange, whose guard ignores a repeat tap.
                    PrimaryButton(
                        text = if (submitting.value) "提交中…" else "提交变更单",
                        onClick = {
                            submitPlanChange(
                                profile, totalWeight, methods, scope, submitting, errorMessage,
                                risky, reason, weights, model, encounterId, editing,
                            )
                        },
                    )
                }
            }
        }
        // The same message state carries both errors and other feedback. risky picks the risk
        // colour, and without it the message shows in jade.
        errorMessage.value?.let { message ->
            Spacer(Modifier.height(6.dp))
            Text(
                message, color = if (risky.value) DoctorPalette.risk else DoctorPalette.jade,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "五法只生成可执行项，不改药味与剂量；权重的变更须提交变更单并留痕。",
            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** 空状态提示：逐行说明，可带若干入口按钮。 */
@Composable
private fun EmptyHint(markers: List<String>, actions: List<Pair<String, () -> Unit>>) {
    // Marker lines come first, then one button per label and action pair. The callers in this file
    // pass an empty action list.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        markers.forEach { Text(it, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall) }
        actions.forEach { (label, onClick) -> GhostButton(label, onClick = onClick) }
    }
}

/** 五法代码 → 简称（安 / 解 / 开 / 定 / 养）；未知代码原样显示。 */
private fun methodCodeLabel(code: String): String = when (code) {
    "an" -> "安"
    "jie" -> "解"
    "kai" -> "开"
    "ding" -> "定"
    "yang" -> "养"
    else -> code
}

/** 标题栏右侧的小标记。 */
@Composable
private fun CompositeIcon(label: String) {
    // An outlined Neutral pill, used as the trend card's trailing marker.
    StatusPill(label, PillTone.Neutral, PillVariant.Outline)
}
