/*
 * Shows a three-tab case library. Tab 0 filters the bundled famousCases list in memory. Tab 1
 * loads classic texts and hands them to ClassicTextsPane. Tab 2 loads archive briefs and filters
 * them by theory method and search terms, or shows statistics instead. FamousCasesScreen owns the
 * tab, the query and the insights flag in saveable state and passes the query down, so the same
 * text filters both case tabs when the user switches between them. Each loading tab keys its
 * LaunchedEffect on its own reload counter, and the retry button increments that counter to run
 * the load again.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.CaseBrief
import com.vellatra.doctor.data.CaseTheory
import com.vellatra.doctor.data.ClassicArchive
import com.vellatra.doctor.data.ClassicText
import com.vellatra.doctor.data.FamousCase
import com.vellatra.doctor.data.FamousCaseArchive
import com.vellatra.doctor.data.FamousCaseGroup
import com.vellatra.doctor.data.TcmSynonyms
import com.vellatra.doctor.data.famousCases
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// 古籍医案列表每页条数。
private const val CASE_PAGE = 30

/**
 * 医案库：0 名家医案（内置，按朝代分组）、1 典籍原文、2 古籍医案（公版医案库检索 + 洞察统计）。
 * prefillQ 预填检索词；startInInsights 时直接进入古籍医案的洞察统计。
 */
@Composable
fun FamousCasesScreen(
    prefillQ: String = "",
    initialTab: Int = 0,
    startInInsights: Boolean = false,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // startInInsights overrides initialTab and forces tab 2. Otherwise an out-of-range initialTab
    // is clamped, so 5 becomes 2 and -1 becomes 0. rememberSaveable keeps the chosen tab across
    // configuration changes, so these parameters only seed the first composition.
    var tab by rememberSaveable { mutableIntStateOf(if (startInInsights) 2 else initialTab.coerceIn(0, 2)) }
    var query by rememberSaveable { mutableStateOf(prefillQ) }
    // Held here rather than inside ArchiveCases because ArchiveCases leaves composition when
    // another tab is selected, and its own remembered state would be lost; the list/insights
    // choice survives the round trip this way.
    var insights by rememberSaveable { mutableStateOf(startInInsights) }
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("医案库", "名家医案 · 公版古籍医案 · 典籍原文", onBack)
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            SegmentedPills(options = listOf("名家医案", "典籍", "古籍医案"), selected = tab, onSelect = { tab = it })
            // The search field is hidden on the classics tab because ClassicsTab takes no query.
            // The query text itself is kept and applies again when the user returns to tab 0 or 2.
            if (tab != 1) {
                Spacer(Modifier.height(6.dp))
                DoctorField("检索医案", query, placeholder = "病证 / 药名 / 方名，如 失眠、酸枣仁", onValueChange = { query = it })
                // Shows whatever hint TcmSynonyms returns for the current text; a null result adds
                // no line.
                TcmSynonyms.hint(query)?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        // Any tab value other than 0 or 1 falls to the archive, which agrees with the 0..2 clamp
        // above.
        when (tab) {
            0 -> CuratedCases(query)
            1 -> ClassicsTab()
            else -> ArchiveCases(query, insights, { insights = it }, onOpen)
        }
    }
}

/** 内置名家医案：按检索词（含同义扩展）筛选，按朝代分组，可展开与复制。 */
@Composable
private fun CuratedCases(query: String) {
    val clipboard = LocalClipboardManager.current
    // At most one card is open at a time. This holds the id of the open case, or null when all
    // cards are collapsed.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    // Recomputed only when the query changes. An empty term list means no filtering, so every case
    // is shown.
    val terms = remember(query) { TcmSynonyms.expand(query) }
    // A case matches if any term is a substring of any of its six text fields or any tag. groupBy
    // keeps dynasties in the order they first appear in famousCases and keeps cases in list order,
    // so the display order comes from the data rather than a sort.
    val groups = remember(terms) {
        famousCases
            .filter { c ->
                terms.isEmpty() || terms.any { t ->
                    listOf(c.title, c.complaint, c.syndrome, c.treatment, c.formula, c.physician).any { it.contains(t) } ||
                        c.tags.any { it.contains(t) }
                }
            }
            .groupBy { it.dynasty }
            .map { (dynasty, cases) -> FamousCaseGroup(dynasty, cases) }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // groups is empty only when nothing matched, so the empty box is then the sole item.
        if (groups.isEmpty()) item { EmptyBox("没有匹配的名家医案") }
        groups.forEach { group ->
            item(key = "g-" + group.name) {
                Text("${group.name} · ${group.cases.size} 案", style = MaterialTheme.typography.labelMedium, color = DoctorPalette.gold)
            }
            // Case ids are the item keys, so each id must be unique across all groups.
            items(group.cases, key = { it.id }) { c ->
                CuratedCaseCard(
                    c = c,
                    open = openId == c.id,
                    onToggle = { openId = if (openId == c.id) null else c.id },
                    onCopy = { clipboard.setText(AnnotatedString(c.copyText())) },
                )
            }
        }
    }
}

/**
 * This fixed label/value order is shared by the expanded card and the copied text, so both list
 * the same eight fields in the same order. Blank values are kept here, unlike in
 * MateriaRow.copyText.
 */
private fun FamousCase.fields(): List<Pair<String, String>> = listOf(
    "病人" to profile, "主诉" to complaint, "四诊" to fourExam, "辨证" to syndrome,
    "治法" to treatment, "方药" to formula, "转归" to outcome, "点评" to commentary,
)

/**
 * Produces a header line of title, physician, dynasty in full-width parentheses and source, then
 * one "label：value" line for each of the eight fields.
 */
private fun FamousCase.copyText(): String =
    "【$title】$physician（$dynasty）$source\n" + fields().joinToString("\n") { "${it.first}：${it.second}" }

@Composable
private fun CuratedCaseCard(c: FamousCase, open: Boolean, onToggle: () -> Unit, onCopy: () -> Unit) {
    SectionCard(
        modifier = Modifier.clickable(onClick = onToggle),
        title = c.title,
        trailing = { StatusPill(c.physician, PillTone.Jade) },
    ) {
        Text("${c.source} · ${c.tags.joinToString("、")}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        Spacer(Modifier.height(4.dp))
        if (!open) {
            Text("辨证：${c.syndrome}", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
        } else {
            c.fields().forEach { (label, value) ->
                Text(label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                Text(value, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                Spacer(Modifier.height(4.dp))
            }
            GhostButton("复制医案", onClick = onCopy)
        }
    }
}

/** 公版古籍医案：同义扩展检索（词表 + 原文全文）、理论标签（五法）筛选，或洞察统计。 */
@Composable
private fun ArchiveCases(query: String, insights: Boolean, onInsights: (Boolean) -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    // Null means the index has not loaded. It stays null after a failure, which keeps the
    // loading/error branch below on screen.
    var briefs by remember { mutableStateOf<List<CaseBrief>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var method by rememberSaveable { mutableIntStateOf(0) }
    var bodyIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Runs once on entry and again on each retry. CancellationException is rethrown so that
    // leaving the tab cancels the load instead of turning the cancellation into an error message.
    // Any other exception becomes the shown message, with fallback text when the exception carries
    // none.
    LaunchedEffect(reload) {
        error = null
        try {
            briefs = FamousCaseArchive.briefs(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "医案索引读取失败"
        }
    }
    val terms = remember(query) { TcmSynonyms.expand(query) }
    // 原文全文检索较慢：输入停顿后再扫描分片。
    LaunchedEffect(terms) {
        bodyIds = emptySet()
        // With no terms every brief passes the filter anyway, so no scan is needed.
        if (terms.isEmpty()) return@LaunchedEffect
        delay(300)
        bodyIds = runCatching { FamousCaseArchive.bodyMatches(context, terms) }.getOrDefault(emptySet())
    }
    // Copied to a local val so the null check smart-casts it for the rest of the function.
    val all = briefs
    if (all == null) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // An error shows a retry button that bumps reload; otherwise the loading state is
            // shown.
            error?.let { ErrorState("医案库加载失败", it, onRetry = { reload++ }) } ?: LoadingState("正在读取医案索引…")
        }
        return
    }
    // Index 0 is the no-filter entry, so method index k>0 names CaseTheory.METHODS[k-1]. For
    // example, method 2 selects the second method.
    val methods = listOf("全部") + CaseTheory.METHODS
    // A brief passes when it carries the selected method, or 全部 is chosen. When terms are present
    // it must also either be in bodyIds or have a term in its titles, simplified category, herbs
    // or formulas. bodyIds is a key here, so the results widen once the delayed scan finishes.
    val matched = remember(all, terms, bodyIds, method) {
        all.filter { b ->
            (method == 0 || methods[method] in b.theory.methods) &&
                (terms.isEmpty() || b.id in bodyIds || terms.any { t ->
                    b.titleSimp.contains(t) || b.title.contains(t) || b.categorySimp.contains(t) ||
                        b.herbs.any { it.contains(t) } || b.formulas.any { it.contains(t) }
                })
        }
    }
    // Resets to one page whenever the match list changes, so each new search or filter starts at
    // 30 rows again.
    var shown by remember(matched) { mutableIntStateOf(CASE_PAGE) }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            SegmentedPills(options = listOf("列表", "洞察统计"), selected = if (insights) 1 else 0, onSelect = { onInsights(it == 1) })
            // The method pills are hidden in insights mode, but the selected method still filters
            // matched, and matched also feeds the statistics.
            if (!insights) {
                Spacer(Modifier.height(6.dp))
                SegmentedPills(options = methods, selected = method, onSelect = { method = it }, scrollable = true)
            }
        }
        if (insights) {
            CaseInsightsContent(matched, Modifier.weight(1f))
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item(content = KnowledgeScreenLambdas.infoBannerNoRewrite)
                item {
                    Text("匹配 ${matched.size} / ${all.size} 条", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                }
                if (matched.isEmpty()) item { EmptyBox("没有匹配的古籍医案") }
                items(matched.take(shown), key = { it.id }) { b -> CaseBriefRow(b) { onOpen(b.id) } }
                // The button stays while rows remain. For example, 75 matches show 30, then 60,
                // then take(90) caps the list at 75 and the button disappears.
                if (shown < matched.size) {
                    item { GhostButton("继续加载（已显示 $shown / ${matched.size}）", onClick = { shown += CASE_PAGE }) }
                }
            }
        }
    }
}

@Composable
private fun CaseBriefRow(b: CaseBrief, onClick: () -> Unit) {
    SectionCard(modifier = Modifier.clickable(onClick = onClick), title = b.titleSimp) {
        // The simplified book and category names fall back to the traditional ones when blank.
        Text(
            "${b.bookSimp.ifBlank { b.book }} · ${b.categorySimp.ifBlank { b.category }} · ${b.charCount} 字",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        // Formulas come before herbs, with at most eight names in total. For example, 3 formulas
        // and 10 herbs show the 3 formulas and the first 5 herbs.
        if (b.herbs.isNotEmpty() || b.formulas.isNotEmpty()) {
            Text(
                (b.formulas + b.herbs).take(8).joinToString("、"),
                style = MaterialTheme.typography.bodySmall,
                color = DoctorPalette.inkSoft,
            )
        }
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The layer pill appears first, then one gold pill per method, then a marker if the
            // case is incomplete.
            if (b.theory.layer.isNotBlank()) StatusPill(b.theory.layer, PillTone.Jade)
            b.theory.methods.forEach { StatusPill(it, PillTone.Gold) }
            if (b.incomplete) StatusPill("残缺", PillTone.Neutral)
        }
    }
}

/** 典籍原文：ClassicArchive 读入后交给 ClassicTextsPane。 */
@Composable
private fun ClassicsTab() {
    val context = LocalContext.current
    var list by remember { mutableStateOf<List<ClassicText>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // loading is set before the call and cleared in finally, so it turns false after success,
    // failure or cancellation. error keeps the exception's message as it is, with no fallback
    // text.
    LaunchedEffect(reload) {
        loading = true
        error = null
        try {
            list = ClassicArchive.load(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        } finally {
            loading = false
        }
    }
    ClassicTextsPane(list, loading, error, onRetry = { reload++ })
}
