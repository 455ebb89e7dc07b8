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
    simplified: Boolean = false
) {
    // -2=临床工具 -1=病种方案 0=医案 1=典籍 2=方药 3=教学 4=经典名方 5=真实世界；分段序号 = tab + 2。
    var tab by rememberSaveable { mutableIntStateOf(initialTab.coerceIn(-2, 5)) }
    val doctorState by vm.state.collectAsState()
    val context = LocalContext.current
    val caseSummary = remember { mutableStateOf<CaseSummary?>(null) }
    // Runs once per entry into the screen. Any exception leaves the summary null, so the stat
    // tiles show "—" and the note below falls back to the vocabulary-hit explanation.
    LaunchedEffect(Unit) {
        caseSummary.value = try {
            FamousCaseArchive.summary(context)
        } catch (e: Exception) {
            null
        }
    }
    // RWD 查询 / 导出回调，按 vm / context 记住。
    val rwdLoad = remember(vm) { vm::loadRwd }
    // Returns a user-facing status string. The audit entry is written before the result is
    // checked, so it is also recorded when the export fails.
    val rwdExport = remember(vm, context) {
        { rwdList: List<RwdInsight>, patList: List<RwdPattern> ->
            val headerTitle = "类型"
            val headerName = "名称"
            val headerValue = "数值"
            val headerDetail = "说明"
            // Every row has four cells, matching the four headers. Indicators come first, then
            // patterns, and pattern case counts get the "例" suffix.
            val rows = rwdList.map { listOf("指标", it.label, it.value, it.detail) } +
                patList.map { listOf("证型", it.name, "${it.cases} 例", "主法：${it.method}；${it.response}") }
            val path = DoctorExport.exportCsv(
                context,
                "RWD统计",
                listOf(headerTitle, headerName, headerValue, headerDetail),
                rows
            )
            // The logged row count is the sum of both lists and excludes the header row.
            vm.recordAudit("导出RWD统计", "真实世界数据", "CSV ${rwdList.size + patList.size} 行")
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
            // Pill index equals tab + 2, so the order of these labels must match tab values -2
            // through 5. For example, tapping "方药" at index 4 sets tab to 2.
            SegmentedPills(
                options = listOf("临床工具", "病种方案", "医案", "典籍", "方药", "教学", "经典名方", "真实世界"),
                selected = tab + 2,
                onSelect = { tab = it - 2 },
                scrollable = true
            )
        }
        Spacer(Modifier.height(10.dp))
        // Tab 4 (经典名方) has no branch of its own and is handled by the else branch with
        // ExperiencePane, as is any other value not matched above.
        when (tab) {
            -2 -> Box(Modifier.fillMaxSize()) { ClinicalToolsEntryPane(onOpenClinicalTools) }
            -1 -> Box(Modifier.fillMaxSize()) { SchemePane(onSelect = onSchemeSelect) }
            0 -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The overview card can switch tabs directly, using the same tab values as the
                // pills.
                item { KnowledgeOverviewCard { tab = it } }
                item {
                    val cs = caseSummary.value
                    SectionCard(title = "医案库（公版古籍）") {
                        Text(
                            "统一医案库：原文 + 加工状态 + 规则映射标签；按病证、药方与理论维度（神分三层 / 四域 / 五法 / 阶段）筛选。",
                            style = MaterialTheme.typography.bodySmall,
                            color = DoctorPalette.inkSoft
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // "%,d" adds grouping separators from the default locale. For example,
                            // 12345 becomes "12,345".
                            StatTile(cs?.let { "%,d".format(it.total) } ?: "—", "条医案", Modifier.weight(1f))
                            StatTile(cs?.let { "%,d".format(it.herbCases) } ?: "—", "含药", Modifier.weight(1f), PillTone.Gold)
                            StatTile(cs?.let { "%,d".format(it.formulaCases) } ?: "—", "含方", Modifier.weight(1f), PillTone.Info)
                        }
                        Spacer(Modifier.height(6.dp))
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
            2 -> MateriaPane(materiaIndex, teachingQuery, simplified)
            3 -> TeachingPane(teachingQuery)
            5 -> RwdPane(doctorState.rwdInsights, doctorState.rwdPatterns, onOpenRwd, rwdLoad, rwdExport)
            else -> ExperiencePane()
        }
    }
}
