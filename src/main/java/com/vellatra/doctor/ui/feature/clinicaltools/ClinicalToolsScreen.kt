/*
 * Loads a clinical tool catalog from ClinicalToolArchive and shows a loading, error or list state.
 * The list can be narrowed by a category tab and a search box, and tapping a card passes the
 * tool's id to the caller. The load result, the error text and a retry counter live in plain
 * remember state, so the catalog is read again whenever the screen is recreated. The query and the
 * selected tab use rememberSaveable, so they survive recreation. The retry button bumps the
 * counter, which restarts the load effect.
 */
package com.vellatra.doctor.ui.feature.clinicaltools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.IconBadge
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.OpsFilterChips
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.ClinicalTool
import com.vellatra.doctor.data.ClinicalToolArchive
import com.vellatra.doctor.data.ClinicalToolCatalog
import com.vellatra.doctor.data.ClinicalToolCategory

@Composable
fun ClinicalToolsScreen(onOpenTool: (String) -> Unit, onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    var catalog by remember { mutableStateOf<ClinicalToolCatalog?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The load effect is keyed on this counter, so each increment from ErrorState's retry cancels
    // the running effect and starts the load again.
    var retryCount by remember { mutableIntStateOf(0) }
    // Saved across recreation, unlike catalog; a restored tab index is applied to whatever catalog
    // loads next.
    var query by rememberSaveable { mutableStateOf("") }
    var selectedCategory by rememberSaveable { mutableIntStateOf(0) }
    LaunchedEffect(retryCount) {
        // Clearing both values first makes the when below show the loading state during a retry,
        // instead of the old error.
        error = null; catalog = null
        // Any exception thrown by load becomes the error text, and the fixed fallback text is used
        // when the exception has no message.
        runCatching { ClinicalToolArchive.load(context) }
            .onSuccess { catalog = it }
            .onFailure { error = it.message ?: "临床工具数据读取失败" }
    }
    androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("临床工具", "量表 · 计算器 · 检验参考 · 用药安全", onBack)
        // Error is checked first, so a failure wins even though catalog is also null at that
        // point.
        when {
            error != null -> androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.fillMaxSize().padding(16.dp)) {
                ErrorState("临床工具加载失败", error.orEmpty()) { retryCount += 1 }
            }
            catalog == null -> androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.fillMaxSize().padding(16.dp)) {
                LoadingState("正在加载临床工具…")
            }
            else -> ToolList(catalog!!, query, { query = it }, selectedCategory, { selectedCategory = it }, onOpenTool)
        }
    }
}

@Composable
private fun ToolList(
    catalog: ClinicalToolCatalog,
    query: String,
    onQueryChange: (String) -> Unit,
    selectedCategory: Int,
    onCategorySelected: (Int) -> Unit,
    onOpenTool: (String) -> Unit
) {
    val tabs = listOf("全部") + catalog.categories.map { it.name }
    // Tab 0 is the "all" tab, so category tabs are shifted by one.
    val category = catalog.categories.getOrNull(selectedCategory - 1)
    // Only the query is trimmed and lowercased; searchText is matched as stored, so the match is
    // case-insensitive only if searchText is lowercase. A blank query becomes empty and matches
    // every tool.
    val needle = query.trim().lowercase()
    // Both filters must pass. With tab 0, getOrNull(-1) yields null, so the category filter is
    // skipped. Tab 2 picks categories[1]. An index past the end also yields null, which shows
    // every tool.
    val shown = catalog.tools.filter { tool ->
        (category == null || tool.category == category.id) &&
            (needle.isEmpty() || tool.searchText.contains(needle))
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            HeroBand {
                Text("临床工具", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = Color.White)
                Spacer(Modifier.height(4.dp))
                Text("把常用的量表、计算器、检验参考与用药安全放在同一处；只做计算与参考，不写入患者医案。",
                    style = MaterialTheme.typography.labelSmall, color = DoctorPalette.onDark)
                Spacer(Modifier.height(12.dp))
                androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // These counts cover the whole catalog, not the filtered list, so they do not
                    // change with search or tab. Tools whose kind is outside these four strings
                    // are not counted in any tile.
                    StatTile(catalog.tools.count { it.kind == "scale" }.toString(), "量表", Modifier.weight(1f), highlighted = true)
                    StatTile(catalog.tools.count { it.kind == "calculator" }.toString(), "计算器", Modifier.weight(1f), tone = PillTone.Gold, highlighted = true)
                    StatTile(catalog.tools.count { it.kind == "reference" }.toString(), "参考", Modifier.weight(1f), tone = PillTone.Info, highlighted = true)
                    StatTile(catalog.tools.count { it.kind == "compat" }.toString(), "配伍", Modifier.weight(1f), tone = PillTone.Risk, highlighted = true)
                }
            }
        }
        item { DoctorField("检索工具", query, placeholder = "名称 / 关键词，如 抑郁、eGFR、血常规", onValueChange = onQueryChange) }
        item { OpsFilterChips(tabs, selectedCategory, dark = true, onSelected = onCategorySelected) }
        // Shows the filtered count against the total, for example "当前 3 项 · 共 20 项" when 3 of 20
        // tools match.
        item {
            Text("当前 ${shown.size} 项 · 共 ${catalog.tools.size} 项；阈值与参考区间以本机构指南/检验科为准。",
                style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        }
        // Keying by id keeps each item's identity stable as the filter changes. Compose requires
        // these keys to be unique within the list.
        items(shown, key = { it.id }) { tool ->
            ToolCard(tool, catalog.categoryOf(tool.category)) { onOpenTool(tool.id) }
        }
        // Added after the zero tool items, so the empty message sits below the search field and
        // tabs.
        if (shown.isEmpty()) item { EmptyState(title = "未找到匹配工具", message = "换个关键词或切换分组试试。") }
        item { Spacer(Modifier.height(4.dp)) }
    }
}

@Composable
private fun ToolCard(tool: ClinicalTool, category: ClinicalToolCategory?, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple is bounded by the rounded card shape.
    SectionCard(Modifier.clip(RoundedCornerShape(DoctorShape.card)).clickable(onClick = onClick)) {
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon and badge tone come from the tool's category id, while the pill on the
            // right takes its tone from the kind. toneOf serves both.
            IconBadge(iconFor(tool.category), toneOf(tool.category), size = 32)
            Spacer(Modifier.width(10.dp))
            androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                Text(tool.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium, color = DoctorPalette.ink)
                Text(tool.subtitle, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }
            StatusPill(tool.kindLabel, toneOf(tool.kind))
        }
        Spacer(Modifier.height(8.dp))
        Text(tool.summary, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
        Spacer(Modifier.height(8.dp))
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            // Left blank when categoryOf returns null for the tool's category id.
            Text(category?.name.orEmpty(), style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint, modifier = Modifier.weight(1f))
            Text("进入 ›", style = MaterialTheme.typography.labelMedium, color = DoctorPalette.jade)
        }
    }
}

/**
 * Maps a category id to an icon; any id not listed falls back to the book icon.
 */
private fun iconFor(category: String): ImageVector = when (category) {
    "calculator" -> Icons.Outlined.Calculate
    "reference" -> Icons.Outlined.Science
    "safety" -> Icons.Outlined.Shield
    "scale" -> Icons.Outlined.FactCheck
    else -> Icons.Outlined.MenuBook
}

/**
 * One table covers both category ids and kind values, so "safety" and "compat" share the risk
 * tone. Unknown strings map to neutral.
 */
private fun toneOf(raw: String): PillTone = when (raw) {
    "guideline" -> PillTone.Jade
    "calculator" -> PillTone.Gold
    "reference" -> PillTone.Info
    "safety" -> PillTone.Risk
    "compat" -> PillTone.Risk
    "scale" -> PillTone.Jade
    else -> PillTone.Neutral
}

/**
 * Public mapping from a colour band name to a pill tone; any unlisted name maps to neutral.
 */
fun toneOfBand(raw: String): PillTone = when (raw) {
    "red" -> PillTone.Risk
    "gold" -> PillTone.Gold
    "info" -> PillTone.Info
    "jade" -> PillTone.Jade
    else -> PillTone.Neutral
}
