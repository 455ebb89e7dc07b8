package com.vellatra.doctor.ui.feature.clinicaltools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.CalculatorSpec
import com.vellatra.doctor.data.ClinicalTool
import com.vellatra.doctor.data.ClinicalToolArchive
import com.vellatra.doctor.data.ClinicalToolCatalog
import com.vellatra.doctor.data.ClinicalToolsEngine
import com.vellatra.doctor.data.PrescriptionRuleArchive
import com.vellatra.doctor.data.PrescriptionRules
import com.vellatra.doctor.data.ReferenceSpec
import com.vellatra.doctor.data.ScaleSpec
import com.vellatra.doctor.data.ScoreBand

/**
 * 临床工具详情：量表作答（总分、分层与危急条目提示）、计算器、检验参考检索、配伍与妊娠禁忌核对。
 * 只做计算与参考，不写入患者医案。
 */
@Composable
fun ClinicalToolDetailScreen(toolId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    var catalog by remember { mutableStateOf<ClinicalToolCatalog?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(retry) {
        error = null
        runCatching { ClinicalToolArchive.load(context) }
            .onSuccess { catalog = it }
            .onFailure { error = it.message ?: "临床工具数据读取失败" }
    }
    val tool = catalog?.tool(toolId)
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(tool?.name ?: "临床工具", tool?.subtitle ?: "", onBack)
        when {
            error != null -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                ErrorState("临床工具加载失败", error.orEmpty()) { retry += 1 }
            }
            catalog == null -> Column(Modifier.fillMaxSize().padding(16.dp)) { LoadingState("正在加载临床工具…") }
            tool == null -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                InfoBanner("未找到该工具（$toolId），请返回工具列表。", PillTone.Gold)
            }
            else -> ToolBody(tool)
        }
    }
}

@Composable
private fun ToolBody(tool: ClinicalTool) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // 量表作答：条目 id → 选项序号；计算器输入：key → 文本。
    val selections = remember(tool.id) { mutableStateMapOf<String, Int>() }
    val values = remember(tool.id) {
        mutableStateMapOf<String, String>().apply { tool.calculator?.inputs?.forEach { put(it.key, it.defaultValue) } }
    }
    var search by remember(tool.id) { mutableStateOf("") }
    var herbs by remember(tool.id) { mutableStateOf("") }
    var rules by remember { mutableStateOf<PrescriptionRules?>(null) }
    var rulesError by remember { mutableStateOf<String?>(null) }
    var rulesRetry by remember { mutableIntStateOf(0) }
    if (tool.kind == "compat") {
        LaunchedEffect(rulesRetry) {
            rulesError = null
            runCatching { PrescriptionRuleArchive.load(context) }
                .onSuccess { rules = it }
                .onFailure { rulesError = it.message ?: "配伍规则读取失败" }
        }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SectionCard(title = tool.name, trailing = { StatusPill(tool.kindLabel, PillTone.Neutral) }) {
                Text(tool.summary, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                if (tool.source.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text("来源：${tool.source}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                }
            }
        }
        tool.scale?.let { scaleItems(it, selections) { id, idx -> selections[id] = idx } }
        tool.calculator?.let { calc ->
            calculatorItems(calc, values, onCopy = { clipboard.setText(AnnotatedString(it)) }) {
                calc.inputs.forEach { values[it.key] = it.defaultValue }
            }
        }
        tool.reference?.let { referenceItems(it, search) { search = it } }
        if (tool.kind == "compat") {
            if (rulesError != null) {
                item { ErrorState("配伍规则加载失败", rulesError.orEmpty()) { rulesRetry += 1 } }
            } else {
                compatItems(rules, herbs) { herbs = it }
            }
        }
        if (tool.note.isNotBlank()) {
            item { Text(tool.note, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint) }
        }
        item { ClinicalToolsSafetyNote() }
    }
}

private fun LazyListScope.scaleItems(scale: ScaleSpec, selections: Map<String, Int>, onAnswer: (String, Int) -> Unit) {
    val eval = ClinicalToolsEngine.evaluateScale(scale, selections)
    item {
        SectionCard(title = scale.totalLabel, trailing = { StatusPill("已答 ${eval.answered} / ${eval.total}", PillTone.Neutral) }) {
            if (scale.instruction.isNotBlank()) {
                Text(scale.instruction, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(eval.display, style = MaterialTheme.typography.headlineSmall, color = DoctorPalette.ink)
                Text("（${scale.minScore}–${scale.maxScore}）", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                eval.band?.let { StatusPill(it.label, toneOfBand(it.tone)) }
            }
            eval.band?.advice?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
            }
            if (!eval.complete) {
                Text("全部条目作答后计总分与分层。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }
        }
    }
    // 危急条目提示在总分之前单独显示，未答完也会出现。
    items(eval.alerts) { InfoBanner(it, PillTone.Risk) }
    items(scale.items, key = { it.id }) { q ->
        SectionCard(title = q.text) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                q.options.forEachIndexed { idx, o ->
                    OptionChip("${o.label}（${o.score * q.weight}）", selections[q.id] == idx) { onAnswer(q.id, idx) }
                }
            }
        }
    }
}

private fun LazyListScope.calculatorItems(
    calc: CalculatorSpec,
    values: MutableMap<String, String>,
    onCopy: (String) -> Unit,
    onReset: () -> Unit,
) {
    val eval = ClinicalToolsEngine.evaluateCalculator(calc, values)
    item {
        SectionCard(title = "输入", trailing = { StatusPill("${eval.answered} / ${eval.total}", PillTone.Neutral) }) {
            calc.inputs.forEach { inp ->
                if (inp.type == "select") {
                    Text(inp.label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        inp.options.forEach { o -> OptionChip(o.label, values[inp.key] == o.value) { values[inp.key] = o.value } }
                    }
                } else {
                    DoctorField(
                        listOf(inp.label, inp.unit).filter { it.isNotBlank() }.joinToString(" · "),
                        values[inp.key].orEmpty(),
                        placeholder = inp.placeholder,
                        onValueChange = { values[inp.key] = it },
                    )
                }
                Spacer(Modifier.height(6.dp))
            }
            eval.error?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = DoctorPalette.risk) }
        }
    }
    if (eval.complete) {
        item {
            val band = eval.band
            val text = "${calc.resultLabel}：${eval.display} ${calc.resultUnit}" + (band?.let { "（${it.label}）" } ?: "")
            CalculatorResultPanel(
                title = calc.resultLabel,
                primaryValue = eval.display,
                unit = calc.resultUnit,
                interpretation = band?.let { listOf(it.label, it.advice).filter { s -> s.isNotBlank() }.joinToString("：") } ?: "无对应分层",
                formula = calc.formulaText,
                reference = calc.bands.joinToString("；") { "${it.label} ${fmt(it.min)}–${fmt(it.max)}" },
                ratio = bandRatio(calc.bands, eval.rawValue ?: 0.0),
                note = eval.alerts.joinToString("\n"),
                highlighted = band?.tone == "red",
                onCopy = { onCopy(text) },
                onDismiss = onReset,
            )
        }
    }
}

private fun fmt(v: Double): String = if (v == Math.floor(v)) v.toLong().toString() else v.toString()

/** 结果在全部分层覆盖范围内的相对位置，0–1。 */
private fun bandRatio(bands: List<ScoreBand>, value: Double): Float {
    val lo = bands.minOfOrNull { it.min } ?: return 0f
    val hi = bands.maxOfOrNull { it.max } ?: return 0f
    return if (hi <= lo) 0f else ((value - lo) / (hi - lo)).toFloat().coerceIn(0f, 1f)
}

/** 计算器结果：主值与单位、分层解读、公式、参考分层、位置条、提示；可复制，可清空重算。 */
@Composable
fun CalculatorResultPanel(
    title: String,
    primaryValue: String,
    unit: String,
    interpretation: String,
    formula: String,
    reference: String,
    ratio: Float,
    note: String = "",
    highlighted: Boolean = false,
    copyable: Boolean = true,
    onCopy: () -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    val accent = if (highlighted) DoctorPalette.risk else DoctorPalette.jade
    SectionCard(title = title, trailing = { StatusPill(if (highlighted) "需关注" else "结果", if (highlighted) PillTone.Risk else PillTone.Jade) }) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(primaryValue, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, color = accent)
            if (unit.isNotBlank()) Text(unit, style = MaterialTheme.typography.labelMedium, color = DoctorPalette.inkFaint)
        }
        Text(interpretation, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(DoctorPalette.line)) {
            Box(Modifier.fillMaxWidth(ratio).height(6.dp).background(accent))
        }
        Spacer(Modifier.height(6.dp))
        if (formula.isNotBlank()) Text("公式：$formula", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
        if (reference.isNotBlank()) Text("分层：$reference", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        if (note.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(note, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.gold)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (copyable) GhostButton("复制结果", Modifier.weight(1f), onClick = onCopy)
            GhostButton("清空重算", Modifier.weight(1f), onClick = onDismiss)
        }
    }
}

private fun LazyListScope.referenceItems(ref: ReferenceSpec, search: String, onSearch: (String) -> Unit) {
    val q = search.trim()
    val sections = ref.sections.map { s ->
        s to s.rows.filter { q.isEmpty() || s.title.contains(q, true) || it.name.contains(q, true) || it.note.contains(q, true) }
    }.filter { it.second.isNotEmpty() }
    item { DoctorField("检索条目", search, placeholder = "项目名称或说明", onValueChange = onSearch) }
    if (sections.isEmpty()) item(content = ComposableSingletonsClinicalToolDetailScreen.noMatchingEntries)
    items(sections, key = { it.first.title }) { (section, rows) ->
        SectionCard(title = section.title) {
            rows.forEach { r ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                    Text(r.name, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                    Text("${r.value} ${r.unit}".trim(), style = MaterialTheme.typography.bodySmall, color = DoctorPalette.jade)
                }
                if (r.note.isNotBlank()) Text(r.note, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }
        }
    }
    if (ref.note.isNotBlank()) item { Text(ref.note, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint) }
}

/** 配伍核对：输入药味查十八反 / 十九畏与妊娠禁忌；下列禁对与孕妇禁用药可按药名检索。 */
private fun LazyListScope.compatItems(rules: PrescriptionRules?, search: String, onSearch: (String) -> Unit) {
    if (rules == null) {
        item(content = ComposableSingletonsClinicalToolDetailScreen.loadingCompatibilityRules)
        return
    }
    val names = search.split(Regex("[\\s、，,；;]+")).map { it.trim() }.filter { it.isNotBlank() }
    val hits = rules.check(names)
    item {
        DoctorField("核对药味", search, placeholder = "药名，用空格或顿号分隔，如 甘草 甘遂", onValueChange = onSearch)
    }
    item {
        SectionCard(title = "核对结果", trailing = { StatusPill(if (hits.isEmpty()) "未命中" else "${hits.size} 条", if (hits.isEmpty()) PillTone.Jade else PillTone.Risk) }) {
            if (names.isEmpty()) {
                Text("输入药味后逐条核对。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
            }
            hits.forEach { h ->
                Text("${h.type} · ${h.title}", style = MaterialTheme.typography.labelMedium, color = DoctorPalette.risk)
                Text(h.detail, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                if (h.verse.isNotBlank()) Text(h.verse, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                Spacer(Modifier.height(6.dp))
            }
        }
    }
    val pairs = rules.displayPairs.filter { p -> names.isEmpty() || names.any { p.a.contains(it) || p.b.contains(it) } }
    val pregnancy = rules.pregnancyHerbNames.filter { h -> names.isEmpty() || names.any { h.contains(it) || it.contains(h) } }
    if (names.isNotEmpty() && pairs.isEmpty() && pregnancy.isEmpty()) item(content = ComposableSingletonsClinicalToolDetailScreen.noMatchingHerbs)
    if (pairs.isNotEmpty()) {
        item {
            SectionCard(title = "配伍禁对", trailing = { StatusPill("${pairs.size} / ${rules.pairCount}", PillTone.Neutral) }) {
                pairs.groupBy { it.type }.forEach { (type, list) ->
                    Text(type, style = MaterialTheme.typography.labelMedium, color = DoctorPalette.ink)
                    Text(list.joinToString("；") { "${it.a} — ${it.b}" }, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                    rules.versesByType[type]?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
    if (pregnancy.isNotEmpty()) {
        item {
            SectionCard(title = "妊娠禁忌", trailing = { StatusPill("${pregnancy.size} / ${rules.pregnancyCount}", PillTone.Risk) }) {
                Text(pregnancy.joinToString("、"), style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                rules.versesByType["妊娠禁忌"]?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                }
            }
        }
    }
}

@Composable
private fun OptionChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(DoctorShape.chip))
            .background(if (selected) DoctorPalette.jade else DoctorPalette.panel)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelSmall,
        color = if (selected) Color.White else DoctorPalette.inkSoft,
    )
}
