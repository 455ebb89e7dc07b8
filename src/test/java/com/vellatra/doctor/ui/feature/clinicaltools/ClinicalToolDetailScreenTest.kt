/*
 * Renders ClinicalToolDetailScreen for three tool ids and drives each through its visible text. A
 * scale is answered option by option, a calculator is fed through its text fields, and a herb
 * compatibility check is fed a list of herbs. The tall window qualifier gives long forms room to
 * lay out in full.
 */
package com.vellatra.doctor.ui.feature.clinicaltools

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.vellatra.doctor.core.design.DoctorTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class ClinicalToolDetailScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private fun open(toolId: String, loaded: String) {
        compose.setContent { DoctorTheme { ClinicalToolDetailScreen(toolId, onBack = {}) } }
        // The tool loads asynchronously, so open waits for a text that appears only once the tool
        // is shown.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(loaded, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun scaleAnsweredGetsBandAndCriticalAlert() {
        open("phq9", "好几天（1）")
        // There is one 好几天（1） option per item, so clicking each answers all nine with 1. That
        // gives the total of 9 seen in the engine test.
        compose.onAllNodesWithText("好几天（1）").fetchSemanticsNodes().indices.forEach {
            compose.onAllNodesWithText("好几天（1）")[it].performClick()
        }
        compose.onNodeWithText("已答 9 / 9").assertExists()
        compose.onNodeWithText("9").assertExists()
        compose.onNodeWithText("轻度").assertExists()
        compose.onNodeWithText("第 9 项阳性", substring = true).assertExists()
    }

    @Test
    fun calculatorShowsResultWithBand() {
        open("bmi", "输入")
        // Height 170 and weight 65 go into the first two fields. 65 / 1.7² is 22.49, shown as
        // 22.5.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("170")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("65")
        compose.onNodeWithText("22.5", substring = true).assertExists()
        // The band is found as a node that contains both 正常 and a full-width colon.
        compose.onNode(hasText("正常", substring = true) and hasText("：", substring = true)).assertExists()
    }

    @Test
    fun compatibilityFlagsPregnancyHerbAndPair() {
        open("compat-18-19", "核对药味")
        // The herb field is found by its 药名 text, and the herbs are separated by spaces.
        compose.onNode(hasSetTextAction() and hasText("药名", substring = true)).performTextInput("附子 半夏 麝香")
        compose.onNodeWithText("妊娠禁忌 · 附子、麝香").assertExists()
        compose.onNodeWithText("十八反 · 附子 + 半夏").assertExists()
    }
}
