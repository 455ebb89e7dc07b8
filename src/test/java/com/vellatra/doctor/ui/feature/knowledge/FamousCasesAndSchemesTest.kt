/*
 * Drives the famous case and scheme detail screens inside DoctorTheme on a tall w480dp-h4000dp
 * window, so long content has room to lay out. show polls for text containing a given string. The
 * case test switches between list and detail through local Compose state, the way a caller's
 * navigation would. The two scheme tests reset StubServer themselves and cover both outcomes: one
 * condition with a server plan and one that falls back to the local framework.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.vellatra.doctor.core.design.DoctorTheme
import com.vellatra.doctor.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class FamousCasesAndSchemesTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Waits up to 5 s for any node whose text contains the string, and throws on timeout, which
     * fails the test.
     */
    private fun show(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun famousCasesFindCaseByHerbAndOpenDetailWithSimilarCases() {
        compose.setContent {
            // A null id shows the list, and a non-null id shows that case's detail. Opening a
            // similar case from the detail replaces the id, which opens that case in turn.
            var open by remember { mutableStateOf<String?>(null) }
            DoctorTheme {
                open?.let { FamousCaseDetailScreen(it, onBack = { open = null }, onOpenCase = { id -> open = id }) }
                    ?: FamousCasesScreen(initialTab = 2, onBack = {}, onOpen = { open = it })
            }
        }
        // The unfiltered list matches 2 of 2 cases. Filtering by a herb below must narrow this to
        // 1 of 2.
        show("匹配 2 / 2 条")
        compose.onNode(hasSetTextAction()).performTextInput("酸枣仁")
        show("匹配 1 / 2 条")
        compose.onNodeWithText("阴虚阳浮不寐").performClick()
        show("相似医案")
        compose.onNodeWithText("营卫不和汗出").assertExists()
        // The similar case must state what it shares with the open case, here a shared herb.
        compose.onNodeWithText("共享 甘草", substring = true).assertExists()
    }

    @Test
    fun callersTabOneOpensTheClassics() {
        // Callers open the classics with famousCases(tab = 1).
        compose.setContent { DoctorTheme { FamousCasesScreen(initialTab = 1, onBack = {}, onOpen = {}) } }
        show("经典原文 · 条文")
    }

    @Test
    fun schemeDetailShowsTheServerPlanStages() {
        // This class has no @Before, so each scheme test resets the server itself.
        StubServer.shared().reset()
        compose.setContent { DoctorTheme { SchemeDetailScreen("cond-501", onBack = {}, onGotoPatients = {}) } }
        show("服务端病种方案")
        compose.onNodeWithText("1 基线观察").assertExists()
        compose.onNodeWithText("· 出口：日志 7 天").assertExists()
    }

    @Test
    fun schemeWithoutServerPlanShowsTheLocalFramework() {
        StubServer.shared().reset()
        compose.setContent { DoctorTheme { SchemeDetailScreen("cond-633", onBack = {}, onGotoPatients = {}) } }
        // cond-633 has no server plan, so the screen shows the local framework, numbered stages 1
        // through 6.
        show("本地病种深度框架")
        compose.onNodeWithText("1 资料准备").assertExists()
        compose.onNodeWithText("6 家庭维持", substring = true).assertExists()
    }
}
