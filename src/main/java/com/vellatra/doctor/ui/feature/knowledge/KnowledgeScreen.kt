/*
 * Renders the knowledge screen as a scrollable row of segment pills over one pane, chosen by a
 * saved integer tab index. On entry it loads the case-archive summary once and builds RWD load and
 * export callbacks from the view model. The RWD pane keeps its own filter indices and shown lists,
 * and reloads them through a LaunchedEffect whenever a filter changes. The overview card loads
 * module counts off the main thread and writes straight into the screen's tab index when a row is
 * tapped. The favourites card reads its counts from SharedPreferences during composition.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.CaseSummary
import com.vellatra.doctor.data.DoctorExport
import com.vellatra.doctor.data.FamousCaseArchive
import com.vellatra.doctor.data.RwdInsight
import com.vellatra.doctor.data.RwdPattern
import com.vellatra.doctor.ui.feature.clinicaltools.ClinicalToolsEntryPane
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.InfoBanner
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.design.OpsFilterChips
import com.vellatra.doctor.core.design.StatusPill
import android.content.Context
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import com.vellatra.doctor.data.DoctorState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The starting tab is clamped into -2..5 before it seeds the saved index, so an out-of-range start
 * such as 9 opens tab 5 and -7 opens tab -2; after that, the pills and the overview card change
 * it.
 */
@Composable
fun KnowledgeScreen(
    vm: DoctorViewModel,
    onOpenTeaching: () -> Unit,
    onOpenMentor: () -> Unit,
    onOpenSpaces: () -> Unit,
    onOpenCases: () -> Unit = {},
    onOpenClassics: () -> Unit = {},
    onOpenInsight: () -> Unit = {},
    onOpenFavorites: () -> Unit = {},
    onOpenRwd: () -> Unit = {},
    onSchemeSelect: (String) -> Unit = {},
    onOpenClinicalTools: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    initialTab: Int = -1,
    materiaIndex: Int = 0,
    teachingQuery: String = "",
    simplified: Boolean = false,
    favoritesOnly: Boolean = false,
) {
    // -2=临床工具 -1=病种方案 0=医案 1=典籍 2=方药 3=教学 4=经典名方 5=真实世界；分段序号 = tab + 2。
    var tab by rememberSaveable { mutableIntStateOf(initialTab.coerceIn(-2, 5)) }
    // Only rwdInsights and rwdPatterns are read from this state, and they serve as the RWD pane's
    // starting lists.
    val doctorState by vm.state.collectAsState()
    val context = LocalContext.current
    // Stays null until the effect below finishes, so the case tiles first render with
    // placeholders.
    val caseSummary = remember { mutableStateOf<CaseSummary?>(null) }
    // Keyed on Unit, so the summary loads once each time the screen enters composition. Any
    // Exception leaves the value null, which keeps the dash tiles and the fallback caption.
    LaunchedEffect(Unit) {
        caseSummary.value = try {
            FamousCaseArchive.summary(context)
        } catch (e: Exception) {
            null
        }
    }
    // RWD 查询 / 导出回调，按 vm / context 记住。
    val rwdLoad = remember(vm) { vm::loadRwd }
    // The lambda returns a status string rather than a path, and insightSection shows that string
    // under its export button.
    val rwdExport = remember(vm, context) {
        { rwdList: List<RwdInsight>, patList: List<RwdPattern> ->
            val headerTitle = "类型"
            val headerName = "名称"
            val headerValue = "数值"
            val headerDetail = "说明"
            // Each insight becomes a row tagged 指标 and each pattern a row tagged 证型. Pattern
            // counts get an 例 suffix, and method and response are merged into one column, so every
            // row has four cells in header order.
            val rows = rwdList.map { listOf("指标", it.label, it.value, it.detail) } +
                patList.map { listOf("证型", it.name, "${it.cases} 例", "主法：${it.method}；${it.response}") }
            val path = DoctorExport.exportCsv(
                context,
                "RWD统计",
                listOf(headerTitle, headerName, headerValue, headerDetail),
                rows
            )
            // The audit entry is written before the path is checked, so failed exports are logged
            // too. The count is the sum of both lists, for example 2 insights plus 3 patterns
            // gives "CSV 5 行".
            vm.recordAudit("导出RWD统计", "真实世界数据", "CSV ${rwdList.size + patList.size} 行")
            // A null path from exportCsv yields the failure message; otherwise the returned path
            // is embedded in the status text.
            if (path != null) "已导出至 $path" else "导出失败：无统计数据或存储不可写。"
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper)
    ) {
        DoctorTopBar("知识库", "临床工具 + 病种方案 + 公版古籍 · 方案母版只读", onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            // Selecting a pill converts its position back to a tab by subtracting 2, so pill 7
            // (真实世界) sets tab 5 and pill 0 sets tab -2.
            SegmentedPills(
                options = listOf("临床工具", "病种方案", "医案", "典籍", "方药", "教学", "经典名方", "真实世界"),
                selected = tab + 2,
                onSelect = { tab = it - 2 },
                scrollable = true
            )
        }
        Spacer(Modifier.height(10.dp))
        // Tab 4 has no branch of its own and falls to the else arm, as would any value not listed
        // here.
        when (tab) {
            -2 -> Box(Modifier.fillMaxSize()) { ClinicalToolsEntryPane(onOpenClinicalTools) }
            -1 -> Box(Modifier.fillMaxSize()) { SchemePane(onOpen = onSchemeSelect) }
            0 -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The overview card gets this setter, so tapping one of its module rows switches
                // the tab of this screen.
                item { KnowledgeOverviewCard { tab = it } }
                item {
                    // Read inside the item so the card recomposes once the effect fills in the
                    // summary.
                    val cs = caseSummary.value
                    SectionCard(title = "医案库（公版古籍）") {
                        Text(
                            "统一医案库：原文 + 加工状态 + 规则映射标签；按病证、药方与理论维度（神分三层 / 四域 / 五法 / 阶段）筛选。",
                            style = MaterialTheme.typography.bodySmall,
                            color = DoctorPalette.inkSoft
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // "%,d" inserts the default locale's grouping separator, so a total of
                            // 12345 shows as "12,345". A null summary shows a dash in all three
                            // tiles.
                            StatTile(cs?.let { "%,d".format(it.total) } ?: "—", "条医案", Modifier.weight(1f))
                            StatTile(cs?.let { "%,d".format(it.herbCases) } ?: "—", "含药", Modifier.weight(1f), PillTone.Gold)
                            StatTile(cs?.let { "%,d".format(it.formulaCases) } ?: "—", "含方", Modifier.weight(1f), PillTone.Info)
                        }
                        Spacer(Modifier.height(6.dp))
                        // The to-review figure is derived as total minus caseCount. For example,
                        // 500 and 480 give 20.
                        Text(
                            cs?.let { "残缺 ${it.incomplete} · 待复核 ${it.total - it.caseCount} · 高质量 ${it.quality} · 药名 ${it.herbKinds} 种 / 方名 ${it.formulaKinds} 种" }
                                ?: "含药/含方为原文词表命中条数，不含辨证推断。",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GhostButton("进入医案库", Modifier.weight(1f), onClick = onOpenCases)
                            GhostButton("洞察统计", Modifier.weight(1f), onClick = onOpenInsight)
                        }
                    }
                }
                item { FavoriteCard(context, onOpenFavorites) }
                // The same collaboration card closes both the case tab and the classics tab.
                item { AcademicCard(onOpenTeaching, onOpenMentor, onOpenSpaces) }
            }
            1 -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    SectionCard(title = "典籍库（公版古籍）") {
                        Text(
                            "伤寒论、金匮要略、备急千金要方、本草纲目、中藏经等原文，按卷篇阅读；支持书名筛选与简体 / 原文对照。",
                            style = MaterialTheme.typography.bodySmall,
                            color = DoctorPalette.inkSoft
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "公版典籍原文 · 按书名与卷篇阅读；具体条目以典籍库为准。",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint
                        )
                        Spacer(Modifier.height(8.dp))
                        GhostButton("进入典籍库", onClick = onOpenClassics)
                    }
                }
                item { AcademicCard(onOpenTeaching, onOpenMentor, onOpenSpaces) }
            }
            // These panes receive only the caller's starting arguments; the teaching pane takes
            // just the query.
            2 -> MateriaPane(materiaIndex, teachingQuery, simplified, favoritesOnly)
            3 -> TeachingPane(teachingQuery)
            // rwdSummary is passed as a function reference. It joins "label value" for each
            // insight and "name N 例（主法：method）" for each pattern with "；". When both lists are
            // empty, the join yields an empty string and ifBlank substitutes "暂无可复盘的统计。".
            5 -> RwdPane(doctorState.rwdInsights, doctorState.rwdPatterns, onOpenRwd, rwdLoad, ::rwdSummary, rwdExport)
            else -> ExperiencePane()
        }
    }
}

// RWD 面板：筛选区、洞察、AI 复盘与证型卡片；筛选变化时经 onLoad 重新加载数据。
@Composable
private fun RwdPane(
    insights: List<RwdInsight>,
    patterns: List<RwdPattern>,
    onOpenCases: () -> Unit,
    onLoad: suspend (days: Int, method: String, outcome: String) -> Pair<List<RwdInsight>, List<RwdPattern>>?,
    summarize: (List<RwdInsight>, List<RwdPattern>) -> String,
    exportStatistics: (List<RwdInsight>, List<RwdPattern>) -> String,
) {
    // The three option lists are indexed by the integer states below, and index 0 is the default
    // for each.
    val daysOptions = listOf(30, 90, 180)
    val methods = listOf("全部法", "安神", "解郁", "开窍", "定志", "养正")
    val outcomes = listOf("全部结局", "红旗", "非红旗")
    // The days state is kept as an object so insightSection can read the same state; daysIdx only
    // delegates to it.
    val daysState = remember { mutableIntStateOf(0) }
    var daysIdx by daysState
    var methodIdx by remember { mutableIntStateOf(0) }
    // These use remember rather than rememberSaveable, so all three filters go back to index 0
    // whenever the pane leaves composition, for example on a tab switch.
    var outcomeIdx by remember { mutableIntStateOf(0) }

    // 初始数据；筛选加载成功后由 onLoad 的结果替换。
    val shownInsights = remember { mutableStateOf(insights) }
    // Both lists are seeded from the parameters on the first composition only. After that, only a
    // non-null onLoad result replaces them.
    val shownPatterns = remember { mutableStateOf(patterns) }
    // 任一筛选项变化时重新加载。
    LaunchedEffect(daysIdx, methodIdx, outcomeIdx) {
        // The effect runs on first composition and again whenever a key changes. A key change
        // cancels a load still in flight. Display labels are turned into query codes here, and
        // index 0 sends an empty string.
        val outcome = when (outcomeIdx) {
            1 -> "red_flag"
            2 -> "improved"
            else -> ""
        }
        // 第一参数是时间窗天数，不是方名；方名走 method 参数。
        val r = onLoad(daysOptions[daysIdx], if (methodIdx == 0) "" else methods[methodIdx], outcome)
        // A null result leaves the previous lists on screen unchanged.
        if (r != null) {
            shownInsights.value = r.first
            shownPatterns.value = r.second
        }
    }

    // The summary and export status persist across recompositions and are not cleared when filters
    // change. Each keeps its last text until the next tap.
    val aiSummary = remember { mutableStateOf<String?>(null) } // AI 复盘摘要
    val exportStatus = remember { mutableStateOf<String?>(null) } // 导出结果

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionCard(
                title = "筛选",
                trailing = {
                    Text(
                        "${daysOptions[daysIdx]}天",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                },
            ) {
                // Each tap writes an index that is also a key of the reload effect above, so
                // selecting a pill triggers a new onLoad call.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    daysOptions.forEachIndexed { i, d ->
                        FilterPill("${d}天", selected = daysIdx == i) { daysIdx = i }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    methods.forEachIndexed { i, m ->
                        FilterPill(m, selected = methodIdx == i) { methodIdx = i }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    outcomes.forEachIndexed { i, o ->
                        FilterPill(o, selected = outcomeIdx == i) { outcomeIdx = i }
                    }
                }
            }
        }

        // 洞察为空时显示占位。
        if (shownInsights.value.isEmpty()) {
            // The placeholder sits above the insight card, which still renders with no tiles but
            // keeps its export button.
            item { EmptyBox("暂无 RWD 洞察（接入服务：GET /v1/rwd/insights）") }
        }
        // daysState is passed as the state object rather than its value, so the card title follows
        // the day pills.
        item { insightSection(daysOptions, daysState, exportStatistics, shownInsights, shownPatterns, exportStatus) }

        // AI 复盘
        item {
            SectionCard(title = "AI 复盘") {
                Text(
                    "近 ${daysOptions[daysIdx]} 天",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
                // Nothing is shown here until the first tap on the generate link.
                aiSummary.value?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.ink,
                    )
                }
                Text(
                    "生成复盘 ›",
                    modifier = Modifier.clickable {
                        // The summary is rebuilt synchronously from whatever lists are shown at
                        // the moment of the tap; no data is reloaded.
                        aiSummary.value = summarize(shownInsights.value, shownPatterns.value)
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.jade,
                )
            }
        }

        // 疗法地图（证型 · 方药 · 结局）→ 进入相关医案
        item {
            SectionCard(
                title = "证型 · 方药 · 结局",
                trailing = {
                    Text(
                        "按证型查医案 ›",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.jade,
                    )
                },
            ) {
                // A one-dp divider is drawn before every pattern except the first.
                shownPatterns.value.forEachIndexed { i, p ->
                    if (i > 0) Box(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(DoctorPalette.line),
                    )
                    // The whole block is clickable, but the callback takes no argument, so the
                    // tapped pattern is not passed on.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpenCases() }
                            .padding(vertical = 8.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                p.name,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                                color = DoctorPalette.ink,
                            )
                            Text(
                                "${p.cases} 例",
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkFaint,
                            )
                        }
                        Text(
                            "主法：${p.method}",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            p.response,
                            modifier = Modifier
                                .clip(RoundedCornerShape(DoctorShape.tag))
                                .background(DoctorPalette.jadeSoft)
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.jade,
                        )
                        Text(
                            "查看相关医案 ›",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.jade,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                InfoBanner(
                    "统计只用于复盘与假设生成；样本量、混杂与随访完整度不足时，不对外表述为疗效。",
                    PillTone.Gold,
                )
            }
        }

        item { DisclaimerLine() }
    }
}

// 复盘摘要：只复述当前显示的指标与证型，不推断疗效。
private fun rwdSummary(insights: List<RwdInsight>, patterns: List<RwdPattern>): String =
    (insights.map { "${it.label} ${it.value}" } + patterns.map { "${it.name} ${it.cases} 例（主法：${it.method}）" })
        .joinToString("；")
        .ifBlank { "暂无可复盘的统计。" }

/**
 * Declared internal rather than private, so other files in the module can reuse this placeholder.
 */
@Composable
internal fun EmptyBox(text: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DoctorShape.card))
            .background(DoctorPalette.panel)
            .padding(16.dp),
    ) {
        Text(text, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
    }
}

@Composable
private fun DisclaimerLine() {
    Text(
        "关联 ≠ 因果：未签草稿、教学副本与私人记忆不进入统计；跨机构数据默认不可见。",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
    )
}

/**
 * The selected state is drawn with a jade background and white text; unselected pills use the
 * panel background and faint text.
 */
@Composable
private fun FilterPill(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(DoctorShape.chip))
            .background(if (selected) DoctorPalette.jade else DoctorPalette.panel)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelSmall,
        color = if (selected) Color.White else DoctorPalette.inkFaint,
    )
}

/**
 * These readers return the state's current value. Called during composition, they subscribe the
 * caller to later changes.
 */
private fun insights(insights: MutableState<List<RwdInsight>>): List<RwdInsight> = insights.value

private fun patterns(patterns: MutableState<List<RwdPattern>>): List<RwdPattern> = patterns.value

private fun selectedDays(selectedDays: androidx.compose.runtime.MutableIntState): Int = selectedDays.intValue

/**
 * Writing intValue updates every reader of the same state object, including the pane's daysIdx
 * delegate.
 */
private fun setSelectedDays(selectedDays: androidx.compose.runtime.MutableIntState, value: Int) {
    selectedDays.intValue = value
}

private fun selectedMethod(selectedMethod: androidx.compose.runtime.MutableIntState): Int = selectedMethod.intValue

private fun setSelectedMethod(selectedMethod: androidx.compose.runtime.MutableIntState, value: Int) {
    selectedMethod.intValue = value
}

private fun selectedOutcome(selectedOutcome: androidx.compose.runtime.MutableIntState): Int = selectedOutcome.intValue

private fun setSelectedOutcome(selectedOutcome: androidx.compose.runtime.MutableIntState, value: Int) {
    selectedOutcome.intValue = value
}

private fun exportStatus(exportStatus: MutableState<String?>): String? = exportStatus.value

/**
 * Storing the status here makes insightSection recompose and show the text below its button.
 */
private fun setExportStatus(exportStatus: MutableState<String?>, value: String?) {
    exportStatus.value = value
}

@Composable
private fun RowScope.selectedDaysPill(
    dayOptions: List<Int>,
    selectedDays: MutableIntState,
) {
    StatusPill("${dayOptions[selectedDays(selectedDays)]} 天", PillTone.Neutral)
}

@Composable
private fun ColumnScope.filterChips(
    dayOptions: List<Int>,
    methodOptions: List<String>,
    outcomeOptions: List<String>,
    selectedDays: MutableIntState,
    selectedMethod: MutableIntState,
    selectedOutcome: MutableIntState,
) {
    Text("时间", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
    OpsFilterChips(dayOptions.map { "$it 天" }, selectedDays(selectedDays)) { setSelectedDays(selectedDays, it) }
    Spacer(Modifier.height(8.dp))
    Text("主法", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
    OpsFilterChips(methodOptions, selectedMethod(selectedMethod)) { setSelectedMethod(selectedMethod, it) }
    Spacer(Modifier.height(8.dp))
    Text("结局", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
    OpsFilterChips(outcomeOptions, selectedOutcome(selectedOutcome)) { setSelectedOutcome(selectedOutcome, it) }
}

/**
 * The card reads the shared states through the helpers above, so its title, tiles and export
 * status follow the pane's current days, lists and status.
 */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.insightSection(
    dayOptions: List<Int>,
    selectedDays: androidx.compose.runtime.MutableIntState,
    exportStatistics: (List<RwdInsight>, List<RwdPattern>) -> String,
    insights: MutableState<List<RwdInsight>>,
    patterns: MutableState<List<RwdPattern>>,
    exportStatus: MutableState<String?>,
) {
    SectionCard(
        title = "近 ${dayOptions[selectedDays(selectedDays)]} 天运行态",
        trailing = { StatusPill("RWD", PillTone.Neutral) },
    ) {
        // Two tiles per row; a lone tile keeps half the width.
        insights(insights).chunked(2).forEachIndexed { index, row ->
            if (index > 0) {
                // The gap is added only between rows, never above the first one.
                Spacer(Modifier.height(8.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { insight ->
                    Column(Modifier.weight(1f)) {
                        StatTile(insight.value, insight.label, Modifier.fillMaxWidth())
                        Spacer(Modifier.height(4.dp))
                        Text(insight.detail, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    }
                }
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The export runs synchronously on the click, and its returned message replaces any
        // earlier status.
        GhostButton("导出统计 CSV", onClick = { setExportStatus(exportStatus, exportStatistics(insights(insights), patterns(patterns))) })
        exportStatus(exportStatus)?.let { text ->
            Spacer(Modifier.height(6.dp))
            Text(text, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "导出仅含统计与证型汇总，不含患者姓名、联系方式与原始医案。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }
}

@Composable
private fun FavoriteCard(context: Context, onClick: () -> Unit) {
    // 本机收藏：从 SharedPreferences 读取。
    val prefs = context.getSharedPreferences("doctor_materia", Context.MODE_PRIVATE)
    // getStringSet may return null, which counts as 0. As a set, it holds no duplicate names.
    val favFormulaCount = prefs.getStringSet("fav_formulas", emptySet())?.size ?: 0
    val favHerbCount = prefs.getStringSet("fav_herbs", emptySet())?.size ?: 0
    val recent = prefs.getString("recent_formulas", "") ?: ""
    // The recent list is one comma-separated string, and blank pieces are skipped: "a,,b" counts
    // 2, and an empty string splits to [""] and counts 0.
    val recentCount = recent.split(",").count { !it.isBlank() }
    // Recent uses are left out of this total, so the pill reads 暂无 when there are no favourites
    // even if recent entries exist.
    val localTotal = favFormulaCount + favHerbCount

    SectionCard(
        title = "我的收藏",
        trailing = {
            StatusPill(
                text = if (localTotal == 0) "暂无" else "本机已存",
                tone = if (localTotal == 0) PillTone.Neutral else PillTone.Jade,
            )
        },
    ) {
        Text(
            text = "方药库中收藏的方剂与中药、最近使用记录，按本机保存，不跨设备同步。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatTile(
                value = favFormulaCount.toString(),
                label = "收藏方剂",
                modifier = Modifier.weight(1f),
            )
            StatTile(
                value = favHerbCount.toString(),
                label = "收藏中药",
                tone = PillTone.Gold,
                modifier = Modifier.weight(1f),
            )
            StatTile(
                value = recentCount.toString(),
                label = "最近用方",
                tone = PillTone.Info,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(10.dp))
        GhostButton(
            text = "查看收藏与最近使用",
            onClick = onClick,
        )
    }
}

/**
 * Parameters are bound by position: the screen passes onOpenTeaching, onOpenMentor and
 * onOpenSpaces, in that order, to the three buttons.
 */
@Composable
private fun AcademicCard(
    onMentorship: () -> Unit,
    onMaster: () -> Unit,
    onKnowledge: () -> Unit,
) {
    SectionCard(
        title = "学术协作",
        trailing = { StatusPill("专家 / 智能体", PillTone.Info) },
    ) {
        Text(
            text = "带教、智能体与三空间不占知识检索首屏；进入后按授权范围查看。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft,
        )
        Spacer(Modifier.height(8.dp))
        GhostButton(text = "进入带教与师承", onClick = onMentorship)
        Spacer(Modifier.height(8.dp))
        GhostButton(text = "大师智能体与传承", onClick = onMaster)
        Spacer(Modifier.height(8.dp))
        GhostButton(
            text = "学术知识三空间（私人 / 师承 / 科研）",
            onClick = onKnowledge,
        )
    }
}

// This file holds part of the knowledge screen's top-level code: the overview card that
// lists each module's entry count and source and lets the user jump to its tab, plus small
// state readers and setters for the screen and its RWD pane.

@Composable
private fun KnowledgeOverviewCard(onTabClick: (Int) -> Unit) {
    // The card renders nothing until its module list has loaded. Each row then shows name, count
    // and source, and hands its tab value to onTabClick.
    val context = LocalContext.current
    val modules = remember { mutableStateOf<List<OverviewModule>>(emptyList()) }
    LaunchedEffect(Unit) {
        // The loader runs on the IO dispatcher, and its result is assigned back on the effect's
        // own context.
        modules.value = withContext(Dispatchers.IO) { loadOverviewModules(context) }
    }
    // This early return hides the card while loading and also when the loader returns an empty
    // list.
    if (modules.value.isEmpty()) return

    // The trailing pill sums every module's count; modules with a count of 0 add nothing.
    SectionCard(
        title = "知识库总览",
        trailing = {
            val total = modules.value.sumOf { it.count }
            StatusPill(text = "$total 条", tone = PillTone.Jade)
        },
    ) {
        modules.value.forEach { module ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onTabClick(module.tab) }
                    .padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = module.name,
                    color = DoctorPalette.ink,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.width(76.dp),
                )
                // A count of 0 or below reads 未接入 in faint ink instead of a jade number.
                Text(
                    text = if (module.count > 0) "${module.count} 条" else "未接入",
                    color = if (module.count > 0) DoctorPalette.jade else DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.width(76.dp),
                )
                // After the two fixed 76-dp columns, the source takes the remaining width and is
                // cut to a single line with an ellipsis.
                Text(
                    text = module.source,
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Text(
            text = "条目全部来自公版古籍或国家发布目录；点击某一行可切换到对应分页。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

private fun setSelectedTab(state: MutableIntState, i: Int) { state.intValue = i }

private fun readDoctorState(state: State<DoctorState>): DoctorState { return state.value }

private fun setCaseSummary(state: MutableState<CaseSummary>, summary: CaseSummary) { state.value = summary }

private fun setRwdQuery(state: MutableState<String>, s: String) { state.value = s }

private fun setPatternIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setInsightIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setSelectedIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setRwdInsights(state: MutableState<List<RwdInsight>>, list: List<RwdInsight>) { state.value = list }

private fun setRwdPatterns(state: MutableState<List<RwdPattern>>, list: List<RwdPattern>) { state.value = list }
