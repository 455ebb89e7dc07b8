/*
 * Renders a screen with a title bar, a scrolling body and a pinned back button. The body shows a
 * banner, a row of four tab pills and one section card chosen by the selected tab index. Below it
 * sits a data-boundary card. The tab index is local state that the pills write and the when block
 * reads, and both back controls call onBack.
 */
package com.vellatra.doctor.ui.feature.teaching

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.session.DoctorViewModel

@Composable
fun TeachingScreen(onBack: () -> Unit, model: DoctorViewModel? = null) {
    // remember keeps the index across recompositions, but not across configuration changes. It
    // starts at 0, the first pill.
    var selectedTab by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("带教与师承", "课程 · 病例 · 陪练 · 成长档案", onBack, trailing = ComposableSingletonsTeachingScreen.notConnectedPill)
        // weight(1f) gives this column the height left between the top bar and the bottom box, so
        // only the middle scrolls and the back button stays visible.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            InfoBanner("教学视频、评分模型与 AI 陪练均未接入。本页不展示评分、相似度或学员统计。", PillTone.Info)
            // The label order here must match the when branches below: label index n selects
            // branch n, with index 3 falling to else.
            SegmentedPills(listOf("大师观摩", "病例解析", "AI 陪练", "成长档案"), selectedTab, onSelect = { selectedTab = it })
            // The else branch covers index 3 and any other value, so an out-of-range selectedTab
            // still shows a card.
            when (selectedTab) {
                0 -> SectionCard(title = "大师观摩", trailing = ComposableSingletonsTeachingScreen.videoNotConnectedPill, content = ComposableSingletonsTeachingScreen.observationBody)
                1 -> SectionCard(title = "病例解析", trailing = ComposableSingletonsTeachingScreen.caseLibraryNotConnectedPill, content = ComposableSingletonsTeachingScreen.caseAnalysisBody)
                2 -> SectionCard(title = "AI 陪练", trailing = ComposableSingletonsTeachingScreen.modelNotConnectedPill, content = ComposableSingletonsTeachingScreen.practiceBody)
                else -> SectionCard(title = "成长档案", trailing = ComposableSingletonsTeachingScreen.statsNotConnectedPill, content = ComposableSingletonsTeachingScreen.growthRecordBody)
            }
            // This card sits outside the when block, so it appears under every tab.
            SectionCard(title = "数据边界", content = ComposableSingletonsTeachingScreen.dataBoundaryRules)
        }
        // Both this button and the top bar call the same onBack.
        Box(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) { GhostButton("返回", onClick = onBack) }
    }
}
