/*
 * Covers three follow-up flows against StubServer and checks each result in the stored rows that
 * rows(...) returns, not only on screen. The first flow resolves an escalation and then marks
 * follow-up tasks done through batch selection in FollowUpScreen. The second opens a care message
 * thread and sends a reply in CareMessageScreen. The third issues a plan action and submits a plan
 * change in PlanScreen. StubServer is reset before each test, so the row counts and ids such as
 * ES01 and E0902 start from the same data every time.
 */
package com.vellatra.doctor.ui.feature.followup

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.vellatra.doctor.data.ChronicPlanBuilder
import com.vellatra.doctor.stubs.StubServer
import com.vellatra.doctor.ui.feature.messages.CareMessageScreen
import com.vellatra.doctor.ui.feature.plan.PlanScreen
import com.vellatra.doctor.ui.feature.rows
import com.vellatra.doctor.ui.feature.shown
import com.vellatra.doctor.ui.feature.signedIn
import com.vellatra.doctor.ui.feature.tap
import com.vellatra.doctor.ui.feature.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FollowUpCareAndPlanTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun reset() = StubServer.shared().reset()

    @Test
    fun escalationIsResolvedAndFollowUpsAreMarkedDoneInABatch() {
        val vm = signedIn()
        compose.setContent { FollowUpScreen(vm, onOpenRecord = {}) }
        compose.waitFor("升级待办")
        compose.tap("处理")
        compose.waitFor("已处理升级事项")
        // The row for ES01 must now read "resolved" in the escalations table.
        assertEquals("resolved", rows("escalations").first { it.optString("escalation_id") == "ES01" }.optString("status"))
        // Batch mode has to be on before "select all on this page" appears, so the order of these
        // two taps matters.
        listOf("批量选择", "全选本页").forEach { compose.tap(it) }
        compose.tap("标记随访完成", substring = true)
        compose.tap("确认标记")
        compose.waitFor("项随访任务标记完成")
        assertTrue(rows("tasks").all { it.optBoolean("done") })
    }

    @Test
    fun openedThreadIsReadAndASentMessageJoinsIt() {
        val vm = signedIn()
        compose.setContent { CareMessageScreen(vm, onBack = {}) }
        // Only patient messages are checked, since the doctor's own messages have no reason to
        // carry read_at. The JSONArray is turned into a list so that filter and all can be used on
        // it.
        fun patientMessages(t: JSONObject) = t.getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .filter { it.optString("sender_role") != "doctor" }
        // Opening the screen alone must mark a thread read: this polls for up to 10 s until some
        // thread has read_at on every patient message.
        compose.waitUntil(10_000) { rows("threads").any { t -> patientMessages(t).all { it.has("read_at") } } }
        compose.waitFor("发送照护消息")
        // Scrolls the first scrollable container until the text field is in view, so that text
        // input reaches a node that is laid out.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasSetTextAction())
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("周三复诊，记得带血压记录")
        compose.tap("发送")
        compose.waitFor("已发送")
        // The thread is found by the sent text, and single fails if the message landed in no
        // thread or in several.
        val thread = rows("threads").single { it.toString().contains("周三复诊，记得带血压记录") }
        assertTrue(patientMessages(thread).all { it.has("read_at") })
    }

    @Test
    fun planActionBecomesAFollowUpTaskAndAPlanChangeIsStored() {
        val vm = signedIn()
        compose.setContent { PlanScreen(vm, "E0902", onBack = {}) }
        // 下达 is offered only for the methods the plan counts as established (from the server's projection).
        val encounter = vm.state.value.encounters.first { it.id == "E0902" }
        // The plan depends on the patient's instrument projection, so the test waits until the
        // view model holds one for this patient.
        compose.waitUntil(10_000) { vm.state.value.instrumentProjections[encounter.patient.id] != null }
        // Builds the plan locally from the encounter and projection, with null for the other four
        // inputs, to learn which actions count as established. indexing [0] below needs at least
        // one established and one unestablished action.
        val plan = ChronicPlanBuilder.build(encounter, null, vm.state.value.instrumentProjections[encounter.patient.id], null, null, null)
        val (established, unestablished) = plan.actions.partition { it.established }
        compose.tap("下达 ${established[0].method}")
        compose.waitFor("已下达：${established[0].method}")
        assertFalse(compose.shown("下达 ${unestablished[0].method}"))
        // The button shows the action's method, but the stored task carries its code, so both must
        // refer to the same action.
        assertTrue(rows("tasks").any { it.optString("encounter_id") == "E0902" && it.optString("method") == established[0].code })
        // Fields 3, 4 and 6 are picked by their position among the text inputs, so reordering the
        // form's fields breaks these inputs.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[3].performTextInput("夏枯草")
        fields[4].performTextInput("15g")
        fields[6].performTextInput("晨峰仍高")
        compose.tap("加入变更")
        compose.tap("提交方案变更")
        compose.waitFor("已写入服务端")
        // Only one change may be recorded from version 2, and it must belong to plan PL-P002.
        val change = rows("plan_changes").single { it.optInt("from_version") == 2 }
        assertEquals("PL-P002", change.optString("plan_id"))
        assertTrue(change.toString().contains("夏枯草"))
    }
}
