/*
 * Shows a read-only, searchable list of classic formulas loaded through ClassicFormulaArchive.
 * ExperiencePane starts a load for each reloadKey value and shows a loading or error state until a
 * library arrives. It then filters the formulas by the selected group and the trimmed query, and
 * renders them in a LazyColumn. The query, group index, expanded card id and preface toggle use
 * rememberSaveable, so they survive recreation; the library and error use plain remember, so they
 * are lost and the library is loaded again. The private composables below hold no state and take
 * their data and toggle callbacks from the pane.
 */
package com.vellatra.doctor.ui.feature.knowledge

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.ClassicFormula
import com.vellatra.doctor.data.ClassicFormulaArchive
import com.vellatra.doctor.data.ClassicFormulaLibrary

import kotlinx.coroutines.CancellationException

/** 经典名方（只读，可检索）。 */
@Composable
fun ExperiencePane() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val error = remember { mutableStateOf<String?>(null) }
    val library = remember { mutableStateOf<ClassicFormulaLibrary?>(null) }
    // Bumping this counter is the only way to rerun the load effect; the retry button in the error
    // state increments it.
    val reloadKey = remember { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    var group by rememberSaveable { mutableIntStateOf(0) }
    var expandedId by rememberSaveable { mutableStateOf<String?>(null) }
    var prefaceOpen by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(reloadKey.intValue) {
        // The old error is cleared first, so a retry shows the loading state again instead of the
        // previous failure.
        error.value = null
        library.value = try {
            ClassicFormulaArchive.load(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception has no message of its own.
            error.value = e.message ?: "经典名方读取失败"
            null
        }
    }
    // While the library is null, this draws the loading or error state and returns early. Reading
    // library.value here makes the pane recompose once the effect stores the result.
    val loaded = library.value ?: run {
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // ErrorState returns Unit, which is non-null, so the elvis branch runs only when there
            // is no error. A null error therefore means the load is still in progress.
            error.value?.let {
                ErrorState("经典名方加载失败", it) { reloadKey.intValue++ }
            } ?: LoadingState("正在加载经典名方…")
        }
        return
    }

    // Tab index 0 is the "all" tab and tab i is loaded.groups[i - 1], so the tabs stay aligned
    // with the lookup below. Each label carries its count, for example a group with 12 items gets
    // the label "name 12".
    val groupTabs = listOf("全部 ${loaded.total}") + loaded.groups.map { "${it.name} ${it.items.size}" }
    // getOrNull turns both index 0 and an index past the end into null, which falls back to all
    // groups. For example, group = 2 selects groups[1], and a saved index that no longer exists
    // after a reload shows everything.
    val currentGroup = loaded.groups.getOrNull(group - 1) // group==0 为「全部」
    val key = query.trim()
    // Matching ignores case and checks only title, composition, quote and book. An empty trimmed
    // query keeps every formula, so a query of only spaces filters nothing.
    val visible = (currentGroup?.items ?: loaded.groups.flatMap { it.items }).filter { f ->
        key.isEmpty() ||
            f.title.contains(key, true) ||
            f.composition.contains(key, true) ||
            f.quote.contains(key, true) ||
            f.book.contains(key, true)
    }

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { // 体例说明置于列表最上方
            PrefaceCard(loaded, prefaceOpen) { prefaceOpen = !prefaceOpen }
        }
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("按方名 / 组成 / 主治 / 出处检索", style = MaterialTheme.typography.bodyMedium) },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyMedium,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = DoctorPalette.jadeMid,
                    unfocusedBorderColor = DoctorPalette.line,
                    focusedContainerColor = DoctorPalette.card,
                    unfocusedContainerColor = DoctorPalette.card,
                ),
            )
        }
        // 分组切换
        item { SegmentedPills(groupTabs, group, Modifier, scrollable = true) { group = it } }
        item {
            // With a group, a non-blank subtitle and a query, this reads "共 N 首 · name M 首 ·
            // subtitle · 匹配 K 首". The match count is added only while a query is present.
            val summary = buildString {
                append("共 ${loaded.total} 首")
                currentGroup?.let { append(" · ${it.name} ${it.items.size} 首") }
                currentGroup?.takeIf { it.subtitle.isNotBlank() }?.let { append(" · ${it.subtitle}") }
                if (key.isNotEmpty()) append(" · 匹配 ${visible.size} 首")
            }
            Text(summary, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        }
        if (visible.isEmpty()) {
            item {
                Text("没有匹配的名方", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
            }
        } else {
            // Formula ids are used as item keys, so they must be unique within the visible list;
            // LazyColumn rejects duplicate keys.
            items(visible.size, key = { visible[it].id }) { i ->
                val f = visible[i]
                // `expandedId` holds the id of the single expanded card. Tapping that card again
                // collapses it, and tapping another card moves the expansion there.
                FormulaCard(
                    formula = f,
                    expanded = expandedId == f.id,
                    onToggle = { expandedId = if (expandedId == f.id) null else f.id },
                    onCopy = { clipboard.setText(AnnotatedString(f.quote)) },
                )
            }
        }
        item { // 来源说明
            Text(
                text = "来源：${loaded.authority}《${loaded.title}》（${loaded.publishedAt}）。原文照录，剂量未作现代换算；仅作文献检索与学习，不构成处方建议。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }
    }
}

/**
 * Rules and warnings are always listed; the toggle only reveals the publisher, date and source
 * lines. The collapsed label counts both lists, so 3 rules and 2 warnings show "（5 条）".
 */
@Composable
private fun PrefaceCard(library: ClassicFormulaLibrary, open: Boolean, onToggle: () -> Unit) {
    SectionCard {
        Text(library.preface.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = DoctorPalette.gold)
        Spacer(Modifier.height(6.dp))
        library.preface.rules.forEach { rule -> RuleLine(rule, DoctorPalette.inkSoft) }
        // Warnings use the risk color, which sets them apart from the softer rule lines above.
        library.preface.warnings.forEach { warn -> RuleLine(warn, DoctorPalette.risk) }
        Spacer(Modifier.height(6.dp))
        Text(
            if (open) "收起说明" else "查看来源与使用边界（${library.preface.rules.size + library.preface.warnings.size} 条）",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = DoctorPalette.gold,
            modifier = Modifier.clip(RoundedCornerShape(DoctorShape.tag)).clickable { onToggle() }.padding(vertical = 4.dp),
        )
        if (open) {
            Spacer(Modifier.height(4.dp))
            Text(
                "发布机构：${library.authority}\n发布日期：${library.publishedAt}\n目录原文：${library.sourceUrl}",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }
    }
}

@Composable
private fun RuleLine(text: String, color: Color) {
    // The bullet keeps its own width and the text takes the rest through weight(1f). Wrapped lines
    // therefore stay aligned after the bullet rather than under it.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        Text("·", style = MaterialTheme.typography.labelSmall, color = color)
        Text(text, style = MaterialTheme.typography.labelSmall, color = color, modifier = Modifier.weight(1f))
    }
}

/**
 * Tapping anywhere on the card calls onToggle. The copy label has its own inner clickable, which
 * handles taps on it, so copying does not also toggle the card.
 */
@Composable
private fun FormulaCard(
    formula: ClassicFormula,
    expanded: Boolean,
    onToggle: () -> Unit,
    onCopy: () -> Unit,
) {
    SectionCard(modifier = Modifier.clickable { onToggle() }) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                formula.title,
                style = MaterialTheme.typography.titleMedium,
                color = DoctorPalette.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(6.dp))
            // The title is weighted and capped at two lines, so a long name ellipsizes instead of
            // pushing the form pill off the row.
            StatusPill(formula.form, PillTone.Neutral)
        }
        Spacer(Modifier.height(4.dp))
        Text("《${formula.book}》", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        Spacer(Modifier.height(6.dp))
        LabeledText("组成", formula.composition)
        Spacer(Modifier.height(4.dp))
        // Usage is cut to three lines while collapsed and shown in full when expanded.
        LabeledText("用法", formula.usage, if (expanded) Int.MAX_VALUE else 3)
        if (expanded) {
            Spacer(Modifier.height(6.dp))
            // The quote is rendered only when expanded, although the copy action copies it in
            // either state.
            LabeledText("原文", formula.quote)
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (expanded) "收起" else "展开原文",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.gold,
                modifier = Modifier.weight(1f),
            )
            Text(
                "复制",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.jade,
                modifier = Modifier
                    .clip(RoundedCornerShape(DoctorShape.tag))
                    .clickable { onCopy() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun LabeledText(label: String, value: String, maxLines: Int = Int.MAX_VALUE) {
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
