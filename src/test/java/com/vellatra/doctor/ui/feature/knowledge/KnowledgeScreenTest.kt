/*
 * Tests KnowledgeScreen tabs and KnowledgeDetailScreen against StubServer, on a view model built
 * over a real DoctorRepository in the Robolectric context. Each test picks a tab through
 * initialTab. Two tests sign in first: the RWD tab and the grant toggle need a master session,
 * while the overview and materia tabs are composed without one. The overview test takes its
 * expected numbers from the knowledge-overview.json asset. The export test catches the CSV through
 * a Robolectric content resolver shadow.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.core.design.DoctorTheme
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRepository
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class KnowledgeScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * lazy delays creating the repository and view model until a test first uses them, which is
     * after the rule and the reset have run.
     */
    private val repo by lazy { DoctorRepository(context) }
    private val vm by lazy { DoctorViewModel(repo) }

    @Before
    fun server() = StubServer.shared().reset()

    /**
     * vm.login returns null when it succeeds, so a non-null result (an error) fails the test here.
     */
    private fun login(phone: String = "13800000001", password: String = "master123") =
        assertNull(vm.login("医生", phone, "", "", DoctorRole.MASTER, password))

    private fun show(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun overviewShowsEachModuleCountAndOpensItsTab() {
        compose.setContent { DoctorTheme { KnowledgeScreen(vm, {}, {}, {}, initialTab = 0) } }
        // Expected counts come from the bundled asset, so the test does not need updating when the
        // asset's numbers change.
        val modules = JSONObject(context.assets.open("knowledge-overview.json").reader().readText()).getJSONArray("modules")
        show("知识库总览")
        val counts = (0 until modules.length()).map { modules.getJSONObject(it).getInt("count") }
        // [0] is used because two modules can share a count, which would give several matching
        // nodes.
        counts.forEach { compose.onAllNodesWithText("$it 条")[0].assertExists() }
        // The total is the sum of the module counts. For counts 3 and 5, the screen must show "8
        // 条".
        compose.onNodeWithText("${counts.sum()} 条").assertExists()
        compose.onNodeWithText("内置量表、计算器与参考").performClick()
        show("进入临床工具箱")
    }

    @Test
    fun materiaTabFindsHerbByAlias() {
        compose.setContent { DoctorTheme { KnowledgeScreen(vm, {}, {}, {}, initialTab = 2, materiaIndex = 1) } }
        show("匹配")
        // The herb is found by an alias rather than its main name, and exactly one match must
        // result.
        compose.onNode(hasSetTextAction()).performTextInput("国老")
        compose.onNodeWithText("匹配 1 条", substring = true).assertExists()
        compose.onNodeWithText("甘草").performClick()
        compose.onNodeWithText("补脾益气", substring = true).assertExists()
    }

    @Test
    fun rwdTabLoadsFromServerAndExportsCsv() {
        login()
        compose.setContent { DoctorTheme { KnowledgeScreen(vm, {}, {}, {}, initialTab = 5) } }
        show("签署医案")
        compose.onNodeWithText("失眠 · 心肾不交").assertExists()
        val csv = ByteArrayOutputStream()
        // The export's first download row resolves to this URI, and registering it sends the
        // written CSV into the buffer.
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/1"), csv)
        compose.onNodeWithText("导出统计 CSV").performClick()
        show("已导出至")
        assertTrue(csv.toString().contains("证型,失眠 · 心肾不交,12 例,主法：安神；改善"))
        // The export must be audited, and the audit detail records the row count, 7 lines.
        assertTrue(vm.state.value.audits.any { it.action == "导出RWD统计" && it.detail == "CSV 7 行" })
    }

    @Test
    fun masterTogglesKnowledgeGrant() {
        login()
        // This picks the first restricted entry. If none were restricted, the index would be -1.
        val index = vm.state.value.knowledge.indexOfFirst { it.restricted }
        compose.setContent { DoctorTheme { KnowledgeDetailScreen(vm, index, onBack = {}) } }
        compose.onNodeWithText("未授权").assertExists()
        compose.onNodeWithText("授权教学使用").performClick()
        compose.onNodeWithText("撤销授权").assertExists()
        // After the grant, the entry's text and its "authorized for teaching" label must both be
        // visible.
        compose.onNodeWithText("先安神，后调脾，终以养阴收功。").assertExists()
        compose.onNodeWithText("私人经验 · 已授权教学").assertExists()
    }
}
