/*
 * Renders the audit events held in the view model's state as a scrollable screen with a summary
 * card, a view switch, a text search, a paged event list and a copy action. Each recomposition
 * works out every count and the filtered list again from state.audits. The summary tiles and risk
 * share cover all events, while the list, its count pill and the copied text cover only the
 * filtered subset. The view switch and the search text survive configuration changes, but the page
 * size and the copy confirmation are kept only for the current composition.
 */
package com.vellatra.doctor.ui.feature.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.security.SensitiveClipboard
import com.vellatra.doctor.core.session.DoctorViewModel

/**
 * 访问审计界面：按操作者、动作、对象与详情检索审计事件，可切换为仅风险事件，
 * 并可复制当前筛选结果。风险事件按事件的 `risk` 字段统计。
 */
@Composable
fun AuditScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
) {
    // collectAsState turns the view model's state flow into Compose state. A new audit list
    // therefore triggers recomposition, which recomputes every derived value below.
    val state by vm.state.collectAsState()

    // This integer is also the selected index of the SegmentedPills below, so 0 is the first
    // option and 1 the second. Only the value 1 applies the risk filter.
    var riskMode by rememberSaveable { mutableIntStateOf(0) } // 0 全部 / 1 仅风险
    var query by rememberSaveable { mutableStateOf("") }

    val events = state.audits
    val riskCount = events.count { it.risk }
    // A blank query keeps every event. Otherwise the trimmed query is matched case-insensitively
    // against actor, action, target and detail joined together. The risk filter runs after that,
    // so the two filters combine as an AND.
    val filtered = events.filter { e ->
        query.isBlank() ||
            (e.actor + e.action + e.target + e.detail).contains(query.trim(), ignoreCase = true)
    }
        .let { if (riskMode == 1) it.filter { e -> e.risk } else it }
    // This is counted over all events rather than the filtered ones, so searching never changes
    // the summary tiles.
    val uniqueTargets = events.map { it.target }.distinct().size
    // The fraction falls in 0..1 and feeds both the percentage text and the progress bar. The
    // empty check avoids dividing zero by zero. For example, 3 risk events out of 8 give 0.375,
    // which shows as 37% because toInt truncates.
    val pct = if (events.isEmpty()) 0f else riskCount.toFloat() / events.size.toFloat()

    // 筛选结果条数变化时重新从 50 条开始显示
    var visibleCount by remember(filtered.size) { mutableIntStateOf(50) }
    val context = LocalContext.current
    // This uses plain remember rather than rememberSaveable, so the copy confirmation is lost on a
    // configuration change while the filters are kept.
    var message by remember { mutableStateOf<String?>(null) }

    Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "访问审计",
            subtitle = "查看 / 采集 / 同意 / 签署 / 会诊留痕",
            onBack = onBack,
            trailing = { StatusPill("${events.size} 条", PillTone.Neutral) },
        )

        // weight(1f) gives the list the height left below the top bar in the Column, so the list
        // scrolls inside that space instead of growing past the screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 审计总览：事件数、风险事件、涉及对象与风险占比。
            item {
                SectionCard(
                    title = "审计概览",
                    trailing = { StatusPill("只追加", PillTone.Info) },
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        StatTile(
                            value = events.size.toString(),
                            label = "事件总数",
                            modifier = Modifier.weight(1f),
                        )
                        // The tile switches to the risk tone only when at least one risk event
                        // exists among all events.
                        StatTile(
                            value = riskCount.toString(),
                            label = "风险事件",
                            tone = if (riskCount > 0) PillTone.Risk else PillTone.Neutral,
                            modifier = Modifier.weight(1f),
                        )
                        StatTile(
                            value = uniqueTargets.toString(),
                            label = "涉及对象",
                            tone = PillTone.Info,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "风险占比",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint,
                        )
                        // A dash is shown instead of 0% when there are no events at all. The
                        // colour is risk red if any risk event exists and jade otherwise.
                        Text(
                            if (events.isEmpty()) "—" else "${(pct * 100).toInt()}%",
                            style = MaterialTheme.typography.labelMedium,
                            color = if (events.isEmpty()) DoctorPalette.inkFaint
                                else if (riskCount > 0) DoctorPalette.risk else DoctorPalette.jade,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    ThinProgress(progress = pct)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "审计事件只追加、不可改写；留存与防篡改以机构后端为准。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }

            // 当前视图：全部事件或仅风险事件，再在所选视图内检索。
            item {
                // The option labels carry live counts of all events and of risk events, and
                // neither count depends on the search text.
                SegmentedPills(
                    options = listOf("全部 ${events.size}", "仅风险 $riskCount"),
                    selected = riskMode,
                    onSelect = { riskMode = it },
                )
            }

            // 按操作者、动作、对象和详情检索。
            item {
                DoctorField(
                    label = "检索事件",
                    value = query,
                    onValueChange = { query = it },
                    placeholder = "操作者 / 动作 / 对象 / 详情",
                )
            }

            // 事件列表标题与筛选后的条数。
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(14.dp)
                            .clip(RoundedCornerShape(DoctorShape.tag))
                            .background(DoctorPalette.gold),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "事件列表",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = DoctorPalette.ink,
                    )
                    StatusPill("${filtered.size} 条", PillTone.Neutral)
                }
            }

            // The empty state appears only when the filtered list is empty. Its wording checks the
            // search case before the risk-only case, so a non-blank query wins even in risk mode.
            if (filtered.isEmpty()) {
                item {
                    SectionCard {
                        EmptyState(
                            icon = Icons.Default.Verified,
                            title = if (query.isNotBlank()) "没有匹配的审计事件"
                                else if (riskMode == 1) "暂无风险事件"
                                else "暂无审计事件",
                            message = if (query.isNotBlank()) "换一个操作者、动作或对象关键词重试。"
                                else if (riskMode == 1) "当前没有风险事件；不代表从未发生，以机构审计库为准。"
                                else "尚无审计记录；查看、采集、签署等操作后会在此留痕。",
                            actionLabel = if (query.isNotBlank() || riskMode != 0) "清除筛选" else null,
                            onAction = if (query.isNotBlank() || riskMode != 0)
                                {
                                    {
                                        // Resetting both filters usually changes the filtered
                                        // count. When it does, the remember key on visibleCount
                                        // also resets the page size to 50.
                                        query = ""
                                        riskMode = 0
                                    }
                                }
                            else null,
                        )
                    }
                }
            }

            // Only the first visibleCount filtered events are composed. The id key keeps each row
            // tied to its event when the list changes, and LazyColumn requires these ids to be
            // unique within the list.
            items(filtered.take(visibleCount), key = { it.id }) { e ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(14.dp)
                            .clip(RoundedCornerShape(DoctorShape.tag))
                            .background(if (e.risk) DoctorPalette.risk else DoctorPalette.gold),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        e.action,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (e.risk) DoctorPalette.risk else DoctorPalette.ink,
                    )
                    Text(
                        e.detail,
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }

            // For example, with 120 filtered events the button first reads 50 / 120, then 100 /
            // 120. After the next tap visibleCount is 150, take shows all 120 events and this
            // condition turns false, which hides the button.
            if (filtered.size > visibleCount) {
                item {
                    GhostButton(
                        text = "加载更多（已显示 $visibleCount / ${filtered.size}）",
                        onClick = { visibleCount += 50 },
                    )
                }
            }

            // 把当前筛选结果复制到剪贴板。
            item {
                // The copy takes the whole filtered list, not just the rows loaded so far. Each
                // event becomes one line with its fields joined by a middle dot, and a [风险] marker
                // goes before the detail for risk events.
                GhostButton(
                    text = "复制当前筛选结果",
                    onClick = {
                        val text = filtered.joinToString("\n") { e ->
                            "${e.at} · ${e.actor} · ${e.action} · ${e.target}${if (e.risk) " [风险] " else " "}${e.detail}"
                        }
                        SensitiveClipboard.copy(context, "访问审计", text)
                        message = "已复制 ${filtered.size} 条审计事件"
                    },
                )
            }

            // The banner shows only after a copy has set the message.
            message?.let { msg ->
                item { InfoBanner(text = msg, tone = PillTone.Jade) }
            }

            // The trailing spacer leaves room below the last item when the list is scrolled to the
            // end.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
