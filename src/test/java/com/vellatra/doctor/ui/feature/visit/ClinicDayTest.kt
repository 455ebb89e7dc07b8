/*
 * Drives the clinic-day screens (queue, pre-visit, live visit) on a view model signed in as the
 * master, and checks both the labels the screens show and the rows stored behind them. Each test
 * composes one screen and clicks by visible text through the base class helpers. It then waits for
 * a callback flag or a stored row before it asserts.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import com.vellatra.doctor.core.nav.DoctorApp
import com.vellatra.doctor.data.LiveFactRecord
import com.vellatra.doctor.data.LiveSessionSnapshot
import com.vellatra.doctor.data.RecordStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ClinicDayTest : VisitTestBase() {
    @Test
    fun markArrivedThenStartPutsTheServerEncounterInConsult() {
        // Receives the string the screen passes to its third callback; the test expects this to be
        // the encounter id E1004.
        var opened = ""
        compose.setContent { ClinicScreen(vm, {}, { opened = it }) }
        // Matches nodes under an ancestor whose text contains this patient's name, so the arrival
        // and start buttons clicked are those in this patient's row and not another's.
        val zhao = hasAnyAncestor(hasText("赵磊", substring = true))
        click(hasText("已到诊") and zhao)
        // The single node must carry both the arrival label and the name, so the status shown
        // belongs to this patient.
        compose.onNode(hasText("到诊：已到诊") and hasText("赵磊", substring = true)).assertExists()
        click(hasText("开始接诊") and zhao)
        waitFor { opened == "E1004" }
        // The stored encounter must now read accepted, which shows that the start reached the
        // server and was not only shown on screen.
        assertEquals("accepted", row("encounters", "encounter_id", "E1004")!!.optString("status"))
    }

    @Test
    fun lateIsMarkedBeforeTheCheckIn() {
        compose.setContent { ClinicScreen(vm, {}, {}) }
        val zhao = hasAnyAncestor(hasText("赵磊", substring = true))
        click(hasText("迟到") and zhao)
        compose.onNode(hasText("到诊：迟到") and hasText("赵磊", substring = true)).assertExists()
        // Late is marked first, and the later check-in must still be able to replace the arrival
        // label.
        click(hasText("已到诊") and zhao)
        compose.onNode(hasText("到诊：已到诊") and hasText("赵磊", substring = true)).assertExists()
    }

    @Test
    fun walkInIsRegisteredAndQueued() {
        compose.setContent { ClinicScreen(vm, {}, {}) }
        click("登记现场加号")
        // type picks the screen's text fields by position; here fields 0, 1 and 2 receive the
        // name, the age and the chief complaint.
        type(0, "孙悦"); type(1, "38"); type(2, "头痛 3 天")
        click("登记并排队")
        // Waits on the view model's encounter list first, then checks that the stored row keeps
        // the complaint exactly as typed.
        waitFor { vm.state.value.encounters.any { it.patient.name == "孙悦" } }
        assertEquals("头痛 3 天", row("encounters", "subject_name", "孙悦")!!.optString("chief_complaint"))
    }

    @Test
    fun preVisitAsksThePatientForSupplements() {
        // PreVisitScreen takes ten callbacks after the id, and all of them are ignored here.
        compose.setContent { PreVisitScreen(vm, "E1001", {}, {}, {}, {}, {}, {}, {}, {}, {}, {}) }
        click(hasText("请患者补采", substring = true))
        waitFor { compose.onAllNodesWithText("已发送补采请求", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The supplement request for E1001 must be stored with status open.
        assertEquals("open", row("supplements", "encounter_id", "E1001")!!.optString("status"))
    }

    @Test
    fun startFromThePreVisitAcceptsTheServerEncounter() {
        var live = false
        // The second callback is the one the start button leads to in this test.
        compose.setContent { PreVisitScreen(vm, "E1001", {}, { live = true }, {}, {}, {}, {}, {}, {}, {}, {}) }
        click("开始侍诊")
        waitFor { live }
        assertEquals("accepted", row("encounters", "encounter_id", "E1001")!!.optString("status"))
    }

    @Test
    fun livePageOpensEvidenceAndThroughItTheFaceCapture() {
        vm.saveLiveSession(LiveSessionSnapshot("E1002", false, 0, emptyList(), emptyList())) // paused, as below
        // link is Compose state, so setting it below recomposes DoctorApp with the deep link.
        var link by mutableStateOf<String?>(null)
        compose.setContent { DoctorApp(vm, link) }
        link = "live/E1002" // once the nav graph is set, as MainActivity hands a confirmed link
        // The evidence page is reached from the live page through these two clicks.
        click("闻诊"); click("实时转写（未接入）")
        waitFor { compose.onAllNodesWithText("四诊证据采集").fetchSemanticsNodes().isNotEmpty() }
        click("打开面象采集")
        waitFor { compose.onAllNodesWithText("面象采集").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun confirmedLiveFactGoesIntoTheDraft() {
        // A paused session restored from the autosave (a running timer never lets the test clock settle).
        vm.saveLiveSession(LiveSessionSnapshot("E1002", false, 65, listOf(LiveFactRecord("f-0", "夜间耳鸣加重", "问诊转写", false)), emptyList()))
        // Set by the screen's end callback. The assertion below reads it without waiting, so it
        // must already be set once the confirm click returns.
        var ended = false
        compose.setContent { LiveVisitScreen(vm, "E1002", {}, { ended = true }, {}) }
        click("夜间耳鸣加重")
        compose.onRoot().performTouchInput { down(Offset(1f, 1f)); up() } // the tap's up is handled with the next input
        compose.onNodeWithText("结束侍诊，保存草稿").performClick()
        // Ending asks for confirmation first, and 确认 accepts it.
        compose.onNodeWithText("确认").performClick()
        assertTrue(ended)
        // single fails if there is no record, or more than one, for E1002.
        val draft = vm.state.value.records.single { it.encounterId == "E1002" }
        assertEquals(RecordStatus.DRAFT, draft.status)
        // The confirmed fact is written into the four-exam text as its source and its text, joined
        // by ：.
        assertTrue(draft.fourExam.contains("问诊转写：夜间耳鸣加重"))
    }
}
