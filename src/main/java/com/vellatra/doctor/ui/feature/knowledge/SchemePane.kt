/*
 * Renders a searchable, category-filtered list of scheme summaries from SchemeCatalog, beneath a
 * header card that summarises counts and the catalog source. SchemePane asks the catalog to
 * refresh once on entry. On every recomposition it rebuilds the category list and the filtered
 * list from the saved query text and the selected category index. Tapping a row passes that
 * scheme's id to onOpen. SchemeRow draws one summary, using ClinicalSchemeLibrary.isSpecific for
 * its kind label and tierTone for its tier colour.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorNotice
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.EmptyTip
import com.vellatra.doctor.core.design.NoticeTone
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.ClinicalSchemeLibrary
import com.vellatra.doctor.data.SchemeCatalog
import com.vellatra.doctor.data.SchemeSummary

/** 方案库：检索/分类 + 库概要，点入方案详情。 */
@Composable
fun SchemePane(onOpen: (String) -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // LaunchedEffect(Unit) runs once each time the pane enters composition, not on every
    // recomposition. The refresh is given the pane's remembered scope, which is cancelled when the
    // pane leaves composition.
    LaunchedEffect(Unit) { SchemeCatalog.refresh(scope) }
    val schemes = SchemeCatalog.schemes

    var query by rememberSaveable { mutableStateOf("") }
    // The category is stored as an index into categories, with 0 meaning all. If the catalog
    // shrinks so the index runs past the end, getOrNull returns null and no scheme matches.
    var category by rememberSaveable { mutableIntStateOf(0) }
    // distinct keeps first-seen order. For example, schemes with categories X, Y, X give ["全部", X,
    // Y], so index 2 selects Y.
    val categories = listOf("全部") + schemes.map { it.category }.distinct()

    // Trimming makes a whitespace-only query count as empty, so every scheme passes the keyword
    // test.
    val keyword = query.trim()
    val filtered = schemes.filter { s ->
        val catOk = category == 0 || s.category == categories.getOrNull(category)
        // A scheme passes if the keyword is a case-insensitive substring of its name, code or
        // category. A scheme is kept only when it passes both the keyword test and the category
        // test.
        val keyOk = keyword.isEmpty() ||
            s.name.contains(keyword, ignoreCase = true) ||
            s.code.contains(keyword, ignoreCase = true) ||
            s.category.contains(keyword, ignoreCase = true)
        catOk && keyOk
    }

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionCard(title = "病种方案库", trailing = { StatusPill("母版只读", PillTone.Neutral) }) {
                Text(
                    "病种方案按类别与编号由服务端目录下发；医生只能为患者生成方案，不能直接改母版。",
                    style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft,
                )
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    StatusPill("共 ${schemes.size} 条", PillTone.Neutral)
                    // These two counts split the same list by isSpecific, so together they always
                    // equal the total shown before them.
                    StatusPill("病种深度 ${schemes.count { ClinicalSchemeLibrary.isSpecific(it.id) }}", PillTone.Jade)
                    StatusPill("通用 ${schemes.count { !ClinicalSchemeLibrary.isSpecific(it.id) }}", PillTone.Neutral)
                }
                Spacer(Modifier.height(6.dp))
                // These figures come from ClinicalSchemeLibrary.all rather than the catalog, so
                // they can differ from the pills above. groupBy keeps first-seen order, so the
                // text reads like "X 3 / Y 2".
                val total = ClinicalSchemeLibrary.all.size
                val byCategory = ClinicalSchemeLibrary.all.groupBy { it.category }
                val detail = byCategory.entries.joinToString(" / ") { "${it.key} ${it.value.size}" }
                Text(
                    "病种深度 ${total} 个：$detail；其余按类别与病种指标生成通用框架，待病种负责人细化。",
                    style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint,
                )
                // Only an exact match with the server label counts as the server source. Any other
                // value shows the local label in gold.
                val sourceLabel = if (SchemeCatalog.source == "服务端") "服务端" else "本地深度框架（未接入服务端）"
                val sourceColor = if (SchemeCatalog.source == "服务端") DoctorPalette.info else DoctorPalette.gold
                Text(
                    "目录来源：$sourceLabel",
                    style = MaterialTheme.typography.labelSmall,
                    color = sourceColor,
                )
            }
        }
        // The warning appears under the same condition that gives the gold source label above.
        if (SchemeCatalog.source != "服务端") {
            item {
                DoctorNotice(
                    "目录尚未从服务端下发，当前为本地占位数据；生成的方案仅供核对，不作为正式处方依据。",
                    tone = NoticeTone.Gold,
                )
            }
        }
        item {
            DoctorField(value = query, onValueChange = { query = it }, placeholder = "名称 / 编号 / 类别", label = "检索病种")
        }
        item {
            SegmentedPills(options = categories, selected = category, onSelect = { category = it }, scrollable = true)
        }
        item {
            Text(
                "当前 ${filtered.size} 条 · 深度框架含三层、四域、五法、六阶段与一线执行路径",
                style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint,
            )
        }
        // Keying rows by id keeps each row's identity stable as the filter changes. Ids must be
        // unique within filtered, because LazyColumn rejects duplicate keys.
        items(filtered, key = { it.id }) { scheme ->
            SchemeRow(scheme, onClick = { onOpen(scheme.id) })
        }
        if (filtered.isEmpty()) {
            item { EmptyTip("暂无匹配方案") }
        }
    }
}

@Composable
private fun SchemeRow(s: SchemeSummary, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple is bounded by the card's rounded corners.
    SectionCard(modifier = Modifier.clip(RoundedCornerShape(DoctorShape.card)).clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the left column all the leftover width, so the right column keeps
            // its natural width at the end of the row.
            Column(Modifier.weight(1f)) {
                Text(s.name, style = MaterialTheme.typography.titleSmall, color = DoctorPalette.ink)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("方案 ${s.code} · v${s.planVersion}", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                    Spacer(Modifier.width(8.dp))
                    StatusPill("${s.tier} 级", tierTone(s.tier))
                    Spacer(Modifier.width(6.dp))
                    // Only the status "published" gets jade. Every other status, including an
                    // empty one, shows gold.
                    StatusPill(s.reviewLabel, if (s.status == "published") PillTone.Jade else PillTone.Gold)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                val specific = ClinicalSchemeLibrary.isSpecific(s.id)
                Text(
                    if (specific) "病种深度" else "通用框架",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (specific) DoctorPalette.jade else DoctorPalette.inkFaint,
                )
                Text(s.category, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive: "A" gives jade, "B" gives gold, and anything else, such as
 * "a" or "C", falls to neutral.
 */
fun tierTone(tier: String): PillTone = when (tier) {
    "A" -> PillTone.Jade
    "B" -> PillTone.Gold
    else -> PillTone.Neutral
}
