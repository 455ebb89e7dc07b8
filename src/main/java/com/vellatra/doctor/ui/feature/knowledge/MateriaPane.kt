/*
 * Shows a browsable formula and herb reference with search, category pills, paging and favorites.
 * MateriaPane loads each list lazily per page, maps records to MateriaRow display rows, and builds
 * a per-id search string. It keeps favorites in the doctor_materia preferences, under a separate
 * key for each page. MateriaList filters rows by the selected pill and the keyword, pages them,
 * and renders MateriaCards that expand, toggle a favorite, or copy text. Switching pages clears
 * the open card and rereads favorites but keeps the keyword.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.Formula
import com.vellatra.doctor.data.FormulaArchive
import com.vellatra.doctor.data.Herb
import com.vellatra.doctor.data.HerbArchive
import kotlinx.coroutines.CancellationException

// 每页显示的条目数，点“继续加载”再追加一页。
private const val MATERIA_PAGE = 30

/** 一行方药的显示内容：标题、分组、副标题、展开后的字段与复制文本。 */
private class MateriaRow(
    val id: String,
    val title: String,
    val group: String,
    val subtitle: String,
    val fields: List<Pair<String, String>>,
) {
    /**
     * Blank fields are dropped. For example, a row with only a composition copies two lines: the
     * title and "组成：…".
     */
    val copyText: String
        get() = title + "\n" + fields.filter { it.second.isNotBlank() }.joinToString("\n") { "${it.first}：${it.second}" }
}

/**
 * 方药库：方剂 / 中药两个分页（materiaIndex 0 / 1），检索、按类分组、本机收藏与复制。
 * simplified 为 true 时显示简体名称与分类。收藏与知识库首页「我的收藏」共用 doctor_materia。
 */
@Composable
fun MateriaPane(materiaIndex: Int = 0, query: String = "", simplified: Boolean = false, favoritesOnly: Boolean = false) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("doctor_materia", Context.MODE_PRIVATE) }
    // Only two pages exist, so any other index is clamped to 0 or 1.
    var page by rememberSaveable { mutableIntStateOf(materiaIndex.coerceIn(0, 1)) }
    var keyword by rememberSaveable { mutableStateOf(query) }
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    var formulas by remember { mutableStateOf<List<Formula>?>(null) }
    var herbs by remember { mutableStateOf<List<Herb>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // fav_formulas for page 0 and fav_herbs for page 1, so the two id sets never mix.
    val favKey = if (page == 0) "fav_formulas" else "fav_herbs"
    // Reread whenever the page changes, and empty when the key is absent. Toggling assigns a new
    // set here rather than changing the current one.
    var favIds by remember(page) { mutableStateOf(prefs.getStringSet(favKey, emptySet())?.toSet() ?: emptySet()) }

    // Each list loads the first time its page is shown and is reused afterwards.
    LaunchedEffect(page, reload) {
        error = null
        try {
            // Each list loads only while still null, so switching back reuses it. A failure leaves
            // the list null, and retry bumps reload to try again.
            if (page == 0 && formulas == null) formulas = FormulaArchive.load(context)
            if (page == 1 && herbs == null) herbs = HerbArchive.load(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "方药库读取失败"
        }
    }

    // Null until the current page's list has loaded, which selects the loading/error branch below.
    // simplified changes titles and groups, so it is a key here but not for searchable.
    val rows: List<MateriaRow>? = remember(page, formulas, herbs, simplified) {
        if (page == 0) formulas?.map { it.toRow(simplified) } else herbs?.map { it.toRow(simplified) }
    }
    // Search text per row: every name, alias and indication field, matched case-insensitively.
    val searchable: Map<String, String> = remember(page, formulas, herbs) {
        if (page == 0) {
            formulas.orEmpty().associate { it.id to listOf(it.name, it.nameSimp, it.composition, it.indication, it.effect).joinToString(" ") }
        } else {
            herbs.orEmpty().associate { it.id to listOf(it.name, it.nameSimp, it.alias, it.nature, it.indications).joinToString(" ") }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // The open id belongs to the other list, so it is cleared on switch.
            SegmentedPills(options = listOf("方剂", "中药"), selected = page, onSelect = { page = it; openId = null })
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                textStyle = MaterialTheme.typography.bodyMedium,
                placeholder = { Text(if (page == 0) "方名 / 组成 / 主治" else "药名 / 别名 / 性味 / 主治", style = MaterialTheme.typography.bodyMedium) },
                leadingIcon = MateriaPaneLambdas.searchIcon,
                trailingIcon = { if (keyword.isNotEmpty()) IconButton(onClick = { keyword = "" }, content = MateriaPaneLambdas.clearIcon) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = DoctorPalette.card,
                    unfocusedContainerColor = DoctorPalette.card,
                    focusedBorderColor = DoctorPalette.jadeMid,
                    unfocusedBorderColor = DoctorPalette.line,
                ),
            )
        }
        if (rows == null) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                error?.let { ErrorState("方药库加载失败", it, onRetry = { reload++ }) }
                    ?: LoadingState(if (page == 0) "正在加载方剂…" else "正在加载中药…")
            }
        } else {
            // The keyword is trimmed, so whitespace-only input shows everything. A favorite toggle
            // builds a new set and writes it under the current page's key with apply(), which does
            // not block.
            MateriaList(rows, searchable, keyword.trim(), favIds, favoritesOnly, openId, { openId = it }) { id ->
                favIds = if (id in favIds) favIds - id else favIds + id
                prefs.edit().putStringSet(favKey, favIds).apply()
            }
        }
    }
}

@Composable
private fun ColumnScope.MateriaList(
    rows: List<MateriaRow>,
    searchable: Map<String, String>,
    q: String,
    favIds: Set<String>,
    favoritesOnly: Boolean,
    openId: String?,
    onOpen: (String?) -> Unit,
    onFavorite: (String) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // 0 = 全部，1 = 收藏，其余为分类。
    var group by rememberSaveable(rows) { mutableIntStateOf(if (favoritesOnly) 1 else 0) }
    // Paging restarts at one page whenever rows, keyword or group changes.
    var shown by remember(rows, q, group) { mutableIntStateOf(MATERIA_PAGE) }
    // Categories appear in first-appearance order with blanks excluded. Uncategorised rows are
    // reached only through 全部 or 收藏.
    val groups = remember(rows) { rows.map { it.group }.filter { it.isNotBlank() }.distinct() }
    // Not remembered: recomputed on each recomposition from the current favIds, group and keyword,
    // so unfavoriting inside 收藏 removes the row at once.
    val visible = rows.filter { r ->
        val inGroup = when (group) {
            0 -> true
            1 -> r.id in favIds
            else -> r.group == groups.getOrNull(group - 2)
        }
        inGroup && (q.isEmpty() || searchable[r.id].orEmpty().contains(q, ignoreCase = true))
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        // 全部 shows the total row count no matter which filter is active, and 收藏 shows the size of
        // this page's saved set.
        SegmentedPills(
            options = listOf("全部 ${rows.size}", "收藏 ${favIds.size}") + groups,
            selected = group,
            onSelect = { group = it },
            scrollable = true,
        )
        Text("匹配 ${visible.size} 条 · 点击展开", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
    }
    LazyColumn(
        modifier = Modifier.weight(1f),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (visible.isEmpty()) item { EmptyBox(if (group == 1) "暂无收藏" else "没有匹配的条目") }
        // Items are addressed by index, so only the first shown rows are composed. minOf is needed
        // because visible can shrink below shown, for example when unfavoriting in 收藏.
        items(minOf(shown, visible.size), key = { visible[it].id }) { i ->
            val r = visible[i]
            MateriaCard(
                row = r,
                open = openId == r.id,
                favorite = r.id in favIds,
                onToggle = { onOpen(if (openId == r.id) null else r.id) },
                onFavorite = { onFavorite(r.id) },
                onCopy = { clipboard.setText(AnnotatedString(r.copyText)) },
            )
        }
        if (shown < visible.size) {
            item {
                // Clamped to visible.size. For example, 45 rows show 30, then 45, and then the
                // button disappears.
                GhostButton("继续加载（已显示 $shown / ${visible.size}）", onClick = { shown = minOf(shown + MATERIA_PAGE, visible.size) })
            }
        }
    }
}

/**
 * Simplified names and categories fall back to traditional ones when blank. Sources are joined
 * with 、.
 */
private fun Formula.toRow(simplified: Boolean) = MateriaRow(
    id = id,
    title = if (simplified) nameSimp.ifBlank { name } else name,
    group = if (simplified) categorySimp.ifBlank { category } else category,
    subtitle = composition,
    fields = listOf(
        "组成" to composition, "功用" to effect, "主治" to indication, "用法" to method,
        "歌诀" to verse, "备注" to note, "出处" to sources.joinToString("、"),
    ),
)

/**
 * The group is always the plain category, even when simplified. The subtitle joins the non-blank
 * nature and indications with a full-width space.
 */
private fun Herb.toRow(simplified: Boolean) = MateriaRow(
    id = id,
    title = if (simplified) nameSimp.ifBlank { name } else name,
    group = category,
    subtitle = listOf(nature, indications).filter { it.isNotBlank() }.joinToString("\u3000"),
    fields = listOf(
        "别名" to alias, "性味" to nature, "主治" to indications, "概述" to summary,
        "备注" to note, "出处" to sources.joinToString("、"),
    ),
)

@Composable
private fun MateriaCard(
    row: MateriaRow,
    open: Boolean,
    favorite: Boolean,
    onToggle: () -> Unit,
    onFavorite: () -> Unit,
    onCopy: () -> Unit,
) {
    SectionCard(
        modifier = Modifier.clickable(onClick = onToggle),
        title = row.title,
        trailing = { StatusPill(row.group.ifBlank { "未分类" }, PillTone.Neutral) },
    ) {
        if (!open) {
            if (row.subtitle.isNotBlank()) {
                // The collapsed card shows only the first 60 characters of the subtitle.
                Text(row.subtitle.take(60), style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
            }
        } else {
            // Blank fields are hidden, using the same filter copyText applies.
            row.fields.filter { it.second.isNotBlank() }.forEach { (label, value) ->
                Text(label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                Text(value, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                Spacer(Modifier.height(4.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The two buttons split the row width equally.
                GhostButton(if (favorite) "取消收藏" else "收藏", Modifier.weight(1f), onClick = onFavorite)
                GhostButton("复制", Modifier.weight(1f), onClick = onCopy)
            }
        }
    }
}
