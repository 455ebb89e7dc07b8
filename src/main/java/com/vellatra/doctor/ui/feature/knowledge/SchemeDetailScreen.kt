package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.ClinicalSchemeLibrary
import com.vellatra.doctor.data.DiseaseFrameworks
import com.vellatra.doctor.data.RemoteClinicalApi
import com.vellatra.doctor.data.SchemeCatalog

/**
 * 病种方案详情：服务端方案（catalog/diseases/{id}）优先，取不到时用本地深度框架或通用框架。
 * 定位、三层、四域、五法、六阶段、执行流程与质控；只读，为患者生成方案从患者页进入。
 */
@Composable
fun SchemeDetailScreen(diseaseId: String, onBack: () -> Unit, onGotoPatients: () -> Unit) {
    val summary = SchemeCatalog.byId(diseaseId)
    val framework = remember(diseaseId) { DiseaseFrameworks.of(diseaseId) }
    val local = remember(diseaseId, summary) {
        ClinicalSchemeLibrary.resolve(diseaseId, summary?.name ?: framework?.name ?: diseaseId, summary?.category.orEmpty(), framework)
    }
    var remote by remember(diseaseId) { mutableStateOf<RemoteClinicalApi.RemoteDiseasePlan?>(null) }
    LaunchedEffect(diseaseId) { remote = fetchDiseasePlanOrNull(diseaseId) }
    val plan = remote
    val scheme = plan?.framework ?: local
    val pills = `ComposableSingletons$SchemeDetailScreenKt`

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(scheme.name, "方案 ${scheme.code} · ${scheme.category.ifBlank { "未分类" }}", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard(title = "方案来源", trailing = { StatusPill(scheme.reviewState.ifBlank { "待复核" }, PillTone.Gold) }) {
                Text(
                    when {
                        plan?.framework != null -> "服务端病种方案"
                        ClinicalSchemeLibrary.isSpecific(diseaseId) -> "本地病种深度框架（未接入服务端）"
                        else -> "本地通用框架（待病种负责人细化）"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.inkSoft,
                )
                plan?.let { p ->
                    Spacer(Modifier.height(6.dp))
                    Lines(listOf("总体：${p.overall}", "常见证型：${p.patterns}", "关键指标：${p.metrics}", "主法：${p.primary} · 协同：${p.secondary}", "执行重点：${p.focus}"))
                }
            }
            SectionCard(title = "定位") {
                Label("纳入")
                Lines(scheme.positioning.inclusion)
                Label("排除")
                Lines(scheme.positioning.exclusion)
                Label("目标")
                Lines(listOf(scheme.positioning.goal))
                Label("基线资料")
                Lines(scheme.positioning.baseline)
            }
            SectionCard(title = "神分三层", trailing = pills.layersPill) {
                scheme.layers.forEach { l ->
                    Label("${l.name} · ${l.focus}")
                    Lines(l.evidence.map { "证据：$it" } + "输出：${l.output}")
                }
            }
            SectionCard(title = "四位一体", trailing = pills.domainsPill) {
                scheme.domains.forEach { d ->
                    Label("${d.code} ${d.name} · ${d.frequency}")
                    Lines(listOf("必采：${d.required.joinToString("、")}", "指标：${d.metrics.joinToString("、")}", "目标：${d.target}", "动作：${d.actions.joinToString("、")}"))
                }
            }
            SectionCard(title = "五法协同", trailing = pills.methodsPill) {
                scheme.methods.forEach { m ->
                    Label("${m.name} · ${m.role}")
                    Lines(listOf(m.rationale, "动作：${m.actions.joinToString("、")}", m.boundary))
                }
            }
            SectionCard(title = "阶段", trailing = pills.stagesPill) {
                scheme.stages.forEachIndexed { i, st ->
                    Label("${i + 1} ${st.name}")
                    Lines(listOf("目标：${st.goal}", "出口：${st.exit.joinToString("、")}"))
                }
            }
            SectionCard(title = "执行流程", trailing = pills.workflowPill) {
                Label("首诊")
                Lines(scheme.workflow.firstVisit)
                Label("复诊")
                Lines(scheme.workflow.followUps)
                Label("升级 / 转诊")
                Lines(scheme.workflow.escalation)
                Label("患者任务")
                Lines(scheme.workflow.patientTasks)
            }
            SectionCard(title = "质控") { Lines(scheme.quality) }
            InfoBanner("方案母版只读；为患者生成方案须在患者页选定患者后由医师确认，不直接改母版。", PillTone.Gold)
        }
        Row(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) {
            PrimaryButton("选择患者生成方案", Modifier.fillMaxWidth(), onClick = onGotoPatients)
        }
    }
}

@Composable
private fun ColumnScope.Label(text: String) {
    Spacer(Modifier.height(4.dp))
    Text(text, style = MaterialTheme.typography.labelMedium, color = DoctorPalette.ink)
}

@Composable
private fun ColumnScope.Lines(lines: List<String>) {
    lines.filter { it.isNotBlank() }.forEach {
        Text("· $it", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
    }
}
