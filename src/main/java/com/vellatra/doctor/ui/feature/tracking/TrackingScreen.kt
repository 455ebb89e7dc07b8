/*
 * Renders the follow-up tracking view for one encounter from the shared DoctorViewModel state.
 * Each recomposition looks up the encounter by id and derives the following from the collected
 * state: its ops profile, the patient's signed records sorted by signing time, device trend
 * points, and the matching follow-up plan. A remembered window index picks 7, 30 or 90 days. The
 * trend is filtered by comparing day strings against a cutoff, and that filtered list feeds the
 * bar chart, the min/max summary and the CSV copied through SensitiveClipboard. The "read" flag
 * and the copy hint live only in this composable's remembered state.
 */
package com.vellatra.doctor.ui.feature.tracking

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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.security.SensitiveClipboard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProjection
import com.vellatra.doctor.data.RecordStatus
import java.time.LocalDate

// 连续复诊追踪：患者画像卡 + 历次就诊时间轴 + 历次方药 + 四诊变化
// + 设备指标趋势（时间窗筛选）+ 五法协同 + 随访任务与风险。
@Composable
fun TrackingScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit) {
    // collectAsState triggers a recomposition on every state emission, so every value derived
    // below is recomputed from the latest snapshot rather than cached.
    val state by vm.state.collectAsState()
    // An unknown id yields null here, which routes to the placeholder branch below.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // “标记已阅”仅本页状态，不写审计
    var read by remember { mutableStateOf(false) }
    // 时间窗筛选：7/30/90 天，默认 30 天
    val trackingWindowDays = listOf(7, 30, 90)
    // This index is used for both trackingWindowDays and the SegmentedPills labels, so the two
    // lists must keep the same length and order; 1 selects 30 days.
    var windowIndex by remember { mutableIntStateOf(1) }
    // Null until the first copy; once set, the hint stays visible for as long as this composable
    // remains in composition.
    var copyHint by remember { mutableStateOf<String?>(null) }
    // Captured here because LocalContext can only be read during composition, not inside the
    // button's onClick lambda.
    val context = LocalContext.current

    // All remember calls sit above this early return, so their slot order stays the same whether
    // or not the encounter is found.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("连续复诊与稳态追踪", onBack = onBack)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint, modifier = Modifier.padding(20.dp))
        }
        return
    }

    // The profile may be null; the day and stage labels below and the methods card all fall back
    // to neutral text in that case.
    val profile = OpsProjection.profileForEncounter(state.opsProfiles, encounterId)
    // 已签署医案：时间轴、历次方药均取自 records
    val signedRecords = state.records
        .filter { it.patientId == encounter.patient.id && it.status == RecordStatus.SIGNED }
        .sortedBy { it.signedAt }
    // A patient without a trend entry gets an empty list, which leads to the "no device data"
    // message rather than the filtered-window message.
    val trend = state.trends[encounter.patient.id].orEmpty()
    // Only the first follow-up matching this encounter is shown; null leads to the "no plan
    // generated" text.
    val followUp = state.followUps.firstOrNull { it.encounterId == encounterId }

    // 有采集日期时按日期裁剪到时间窗；全部缺日期时不裁剪，按全部记录展示
    val windowDays = trackingWindowDays[windowIndex]
    // LocalDate.toString gives ISO year-month-day, so the string comparison below follows calendar
    // order only if point.day uses the same zero-padded format; with a 30-day window, a point
    // dated exactly on the cutoff day is kept because the test is >=.
    val cutoffDay = LocalDate.now().minusDays(windowDays.toLong()).toString()
    // Filtering is skipped only when no point has a day. If even one point is dated, undated
    // points are dropped, because a blank string compares below any non-empty cutoff.
    val datedPoints = trend.count { it.day.isNotBlank() }
    val windowTrend = if (datedPoints == 0) {
        trend
    } else {
        trend.filter { it.day >= cutoffDay }
    }
    // Both values are null when the window is empty; among equal sleepHours values, minByOrNull
    // and maxByOrNull return the first such point in list order.
    val trackingMinTrend = windowTrend.minByOrNull { it.sleepHours }
    val trackingMaxTrend = windowTrend.maxByOrNull { it.sleepHours }

    // The top-bar pill shows Jade when a profile exists and Neutral otherwise, matching this
    // label's fallback.
    val day = profile?.let { "第 ${it.day} 天" } ?: "未进入阶段"
    val stage = profile?.stage?.label ?: "未进入阶段"

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            "连续复诊 · 稳态追踪",
            subtitle = "${encounter.patient.name} · 共 ${signedRecords.size} 次已签医案",
            onBack = onBack,
            trailing = { StatusPill(day, if (profile == null) PillTone.Neutral else PillTone.Jade) },
        )
        // weight(1f) makes the scrolling content take only the height left over, which keeps the
        // bottom action row pinned and visible.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 患者画像卡
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium,
                        )
                        Text(encounter.chiefComplaint, color = DoctorPalette.inkFaint, maxLines = 2, style = MaterialTheme.typography.labelSmall)
                    }
                    StatusPill(stage, PillTone.Gold)
                }
            }

            // 历次就诊时间轴
            SectionCard(title = "历次就诊", trailing = { StatusPill("${signedRecords.size} 次", PillTone.Neutral) }) {
                if (signedRecords.isEmpty()) {
                    Text("暂无已签署医案，无法形成连续追踪。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Records are sorted ascending by the signedAt string, so lastIndex is the
                    // latest one, and records with a blank signedAt sort first.
                    signedRecords.forEachIndexed { index, record ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                            // 时间轴节点
                            Box(
                                Modifier.size(20.dp).clip(RoundedCornerShape(DoctorShape.tag))
                                    .background(
                                        if (index == signedRecords.lastIndex) DoctorPalette.jade
                                        else DoctorPalette.inkWashMid,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The node number is the 1-based position in the sorted list, not
                                // a value stored on the record.
                                Text("${index + 1}", color = Color.White, style = MaterialTheme.typography.labelSmall)
                            }
                            Spacer(Modifier.size(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(record.signedAt.ifBlank { "时间未记录" }, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                Text(record.syndrome.ifBlank { "辨证未填写" }, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                Text(record.treatment.ifBlank { "治法未填写" }, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                            }
                            if (index == signedRecords.lastIndex) StatusPill("最近", PillTone.Jade)
                        }
                    }
                }
            }

            // 历次方药（最近 5 次，带版本）
            SectionCard(
                title = "历次方药",
                trailing = { Text("方剂子集", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall) },
            ) {
                if (signedRecords.isEmpty()) {
                    Text("暂无方药记录。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Because the sort is ascending, takeLast(5) keeps the five most recent signed
                    // records, still shown oldest first.
                    signedRecords.takeLast(5).forEach { record ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text(record.signedAt.ifBlank { "时间未记录" }, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            Text(record.formula.ifBlank { "方药未填写" }, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                            /**
                             * The version tag appears only for revised records; version 1 shows no
                             * tag.
                             */
                            if (record.version > 1) {
                                Text("v${record.version}", color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }

            // 模拟四诊自我对比
            SectionCard(title = "四诊变化", trailing = { StatusPill("模拟", PillTone.Neutral) }) {
                Text("四诊对比为模拟示意。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
            }

            // 设备指标趋势 + 时间窗筛选
            SectionCard(title = "设备趋势", trailing = {
                StatusPill("睡眠 / HRV · ${windowTrend.size} 个采集日", PillTone.Neutral)
            }) {
                SegmentedPills(
                    options = listOf("近 7 天", "近 30 天", "近 90 天"),
                    selected = windowIndex,
                    onSelect = { windowIndex = it },
                )
                Spacer(Modifier.height(8.dp))
                // The raw trend is checked before the windowed one, so "no data at all" and
                // "nothing in this window" give different messages.
                when {
                    trend.isEmpty() -> Text("尚无可用的设备时序数据。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    windowTrend.isEmpty() -> {
                        Text(
                            "所选时间窗内没有设备数据。可放宽到近 90 天，或确认患者是否佩戴设备。",
                            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    else -> {
                        // This takes the last 14 points in the order the trend list arrives, since
                        // it is not re-sorted here; example: 20 windowed points give 14 bars plus
                        // the note below.
                        val shown = windowTrend.takeLast(14)
                        // The minimum is found over the whole window, so it may fall outside the
                        // 14 drawn bars. Matching by a day|label|sleepHours string marks it only
                        // if it is drawn, and it marks every drawn point that shares those three
                        // values.
                        val trackingMinSig = trackingMinTrend?.let { "${it.day}|${it.label}|${it.sleepHours}" }
                        Row(
                            Modifier.fillMaxWidth().height(110.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            shown.forEach { point ->
                                // 按 day|label|sleepHours 签名标出睡眠最低点
                                val isMin = trackingMinSig != null &&
                                    "${point.day}|${point.label}|${point.sleepHours}" == trackingMinSig
                                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                                    Text(
                                        "%.1f".format(point.sleepHours),
                                        color = if (isMin) DoctorPalette.gold else DoctorPalette.inkSoft,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    // Bar height scales linearly with 8 hours mapped to 62dp; for
                                    // example, 4.0 hours gives 31dp and 6.5 hours gives 50.375dp.
                                    Box(
                                        Modifier.fillMaxWidth()
                                            .height((point.sleepHours / 8f * 62f).dp)
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(if (isMin) DoctorPalette.gold else DoctorPalette.jadeMid),
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(point.label, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                    Text("HRV ${point.hrv}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        // Shown only when truncation happened, that is, when the window holds more
                        // than 14 points.
                        if (windowTrend.size > shown.size) {
                            Text(
                                "仅绘制窗口内最近 ${shown.size} 个采集日（共 ${windowTrend.size} 日）。",
                                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Explains why the time-window pills had no effect: with zero dated
                        // points, windowTrend is the unfiltered trend.
                        if (datedPoints == 0) {
                            Text(
                                "服务端未返回采集日期，暂按全部记录展示，无法按时间窗筛选。",
                                color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Requiring more than one point keeps a single point from being reported
                        // as both the lowest and the highest.
                        if (trackingMinTrend != null && trackingMaxTrend != null && windowTrend.size > 1) {
                            Text(
                                "窗口内睡眠最低：${trackingMinTrend.label} ${"%.1f".format(trackingMinTrend.sleepHours)} 小时" +
                                    "；最高：${trackingMaxTrend.label} ${"%.1f".format(trackingMaxTrend.sleepHours)} 小时。" +
                                    "仅按数值排序，非临床阈值。",
                                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        GhostButton(
                            "复制趋势数据（CSV）",
                            onClick = {
                                // 复制当前时间窗内的趋势数据
                                val csv = buildString {
                                    append("日期,睡眠小时,夜醒次数,HRV\n")
                                    for (point in windowTrend) {
                                        // When a point has no day, its label fills the date
                                        // column, so that column can mix dates and labels.
                                        val dayLabel = point.day.ifBlank { point.label }
                                        append("$dayLabel,${point.sleepHours},${point.awaken},${point.hrv}\n")
                                    }
                                }
                                SensitiveClipboard.copy(context, "随访执行记录", csv)
                                copyHint = "已复制 ${windowTrend.size} 条趋势数据"
                            },
                        )
                        copyHint?.let { hint ->
                            Spacer(Modifier.height(6.dp))
                            Text(hint, color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("时间先后不等同疗效因果。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // 五法协同执行（methods）
            SectionCard(title = "五法协同执行", trailing = {
                StatusPill("${profile?.activeMethods?.size ?: 0} 法已建立", PillTone.Neutral)
            }) {
                // A null profile or a null methods list both yield an empty list and the "no plan
                // returned" message.
                val methods = profile?.methods.orEmpty()
                if (methods.isEmpty()) {
                    Text("服务端未返回五法方案。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    methods.forEach { method ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(method.name, color = DoctorPalette.ink, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(36.dp))
                            // The bar takes the method's ratio field directly, while the text
                            // beside it shows done/total.
                            Box(Modifier.weight(1f)) { ThinProgress(method.ratio) }
                            Text("${method.done}/${method.total}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(38.dp))
                        }
                    }
                }
            }

            // 随访任务与风险
            SectionCard(title = "随访与下一步") {
                if (followUp == null) {
                    Text("本次就诊尚未生成随访计划。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Done tasks are counted each recomposition, for example 2 of 5 done gives "任务
                    // 2/5"; an empty task list shows "not recorded" instead of 0/0.
                    val taskSummary = if (followUp.tasks.isEmpty()) "任务 未记录" else "任务 ${followUp.tasks.count { it.done }}/${followUp.tasks.size}"
                    Text(
                        "计划 ${followUp.dueDays} 天 · 剩余 ${followUp.remainDays} 天 · $taskSummary",
                        color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall,
                    )
                    // The risk line appears only when the follow-up carries a non-null risk value.
                    if (followUp.risk != null) {
                        Spacer(Modifier.height(4.dp))
                        Text("风险 · ${followUp.risk}", color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text("复诊报告由服务端生成并签名；本页不提供脱敏导出。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }

            // The banner appears after the bottom button sets read and sits at the end of the
            // scrolling content.
            if (read) InfoBanner("已标记已阅（仅本页状态，未写入审计）。", PillTone.Jade)
        }
        Row(
            Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.weight(1f)) { GhostButton("返回", onClick = onBack) }
            // read only ever goes from false to true; it is held by remember, so it is lost when
            // this composable leaves composition and nothing else records it.
            Box(Modifier.weight(1.3f)) { PrimaryButton(if (read) "已阅" else "标记已阅", onClick = { read = true }) }
        }
    }
}
