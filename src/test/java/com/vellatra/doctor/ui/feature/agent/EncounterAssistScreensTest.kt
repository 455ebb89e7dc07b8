/*
 * Composes each per-encounter assistant screen on its own with a DoctorViewModel signed in as the
 * master account. Each screen is driven through shared helpers that click by text and type into
 * fields by index. Results are checked in the view model's state or in the server's rows. signedIn
 * resets the server before each test, so encounter and task ids come from the seed data.
 * Navigation callbacks are empty lambdas, so only behavior inside each screen is exercised.
 */
package com.vellatra.doctor.ui.feature.agent

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.AgentStatus
import com.vellatra.doctor.data.ConsentPurpose
import com.vellatra.doctor.ui.feature.click
import com.vellatra.doctor.ui.feature.offline.OfflineScreen
import com.vellatra.doctor.ui.feature.reason.ReasonScreen
import com.vellatra.doctor.ui.feature.rows
import com.vellatra.doctor.ui.feature.sediment.SedimentScreen
import com.vellatra.doctor.ui.feature.shown
import com.vellatra.doctor.ui.feature.signedIn
import com.vellatra.doctor.ui.feature.taskplan.TaskPlanScreen
import com.vellatra.doctor.ui.feature.type
import com.vellatra.doctor.ui.feature.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The per-encounter assistant screens on a signed-in master's view model, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class EncounterAssistScreensTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var vm: DoctorViewModel

    @Before fun signIn() { vm = signedIn() }

    /**
     * Returns null once the task row is gone, which is how the revocation is checked.
     */
    private fun task(id: String) = rows("tasks").firstOrNull { it.optString("task_id") == id }

    @Test fun agentRunsForAnEncounterAndTheDoctorConfirmsTheRun() {
        rule.setContent { AgentScreen(vm, "E1001", {}, {}, {}, {}) }
        rule.click("运行主动感知")
        rule.waitFor("医师确认结果（不替代判断）")
        // After a run, the newest entry waits as BLOCKED for the doctor. Confirming it moves it to
        // DONE and removes the button.
        assertEquals(AgentStatus.BLOCKED, vm.state.value.agentRuns.first().status)
        rule.click("医师确认结果（不替代判断）")
        rule.waitUntil(5_000) { vm.state.value.agentRuns.first().status == AgentStatus.DONE }
        assertTrue(!rule.shown("医师确认结果（不替代判断）"))
    }

    @Test fun taskPlanDispatchesEditsAndRevokesFollowUpTasks() {
        rule.setContent { TaskPlanScreen(vm, "E0901", {}, {}) }
        rule.click("派发新任务")
        // type writes into the first text field, which here is the new task's title.
        rule.type("每晚睡前泡脚 15 分钟")
        rule.click("派发")
        rule.waitFor("已派发到患者端")
        assertTrue(rows("tasks").any { it.optString("encounter_id") == "E0901" && it.optString("title") == "每晚睡前泡脚 15 分钟" })
        rule.click("调整")
        // performTextInput appends, so the existing title is cleared before the new one is typed.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.type("睡前记录睡眠日志")
        rule.click("保存")
        rule.waitFor("任务已更新")
        // The edited task is FT0902, so the first 调整 button belongs to that seeded task.
        assertEquals("睡前记录睡眠日志", task("FT0902")?.optString("title"))
        rule.click("撤回")
        // The withdrawal reason goes into the dialog's first text field before 确认撤回.
        rule.type("患者已改用手环记录")
        rule.click("确认撤回")
        rule.waitFor("任务已撤回")
        assertNull(task("FT0902"))
    }

    @Test fun reasonWritesTheAdoptedSyndromeIntoTheDraft() {
        rule.setContent { ReasonScreen(vm, "E1002", {}, {}) }
        rule.click("新增假设")
        rule.type("心脾两虚")
        rule.click("添加")
        rule.click("采纳")
        rule.click("确认辨证并写入草稿")
        // The draft is read right after the click, with no wait in between.
        val draft = vm.state.value.records.first { it.encounterId == "E1002" }
        assertEquals("心脾两虚", draft.syndrome)
        assertTrue(draft.syndromeAnalysis.contains("医师确认辨证：心脾两虚"))
    }

    @Test fun sedimentMakesADeidentifiedTeachingCopy() {
        rule.setContent { SedimentScreen(vm, "E0902", {}, {}, {}) }
        rule.click("传承教学")
        rule.click("生成教学脱敏副本")
        // The first attempt is refused for lack of teaching consent. Consent is then granted
        // directly on the view model, where null means success, and the retry becomes 生效中.
        rule.waitFor("未获「脱敏教学」授权")
        assertNull(vm.toggleConsent("E0902", ConsentPurpose.TEACHING))
        rule.click("生成教学脱敏副本")
        rule.waitFor("生效中")
        assertTrue(vm.state.value.privacyViews.any { it.encounterId == "E0902" && it.purpose == ConsentPurpose.TEACHING.label })
    }

    @Test fun offlineScreenTogglesOfflineMode() {
        rule.setContent { OfflineScreen(vm, "E1001", {}) }
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitFor("离线降级中")
        // One switch sets both the encounter's capture to offline and the global offline setting.
        assertTrue(vm.state.value.captureFor("E1001")!!.offline && vm.state.value.settings.offlineMode)
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitFor("已恢复在线")
    }
}
