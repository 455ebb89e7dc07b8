/*
 * Runs the screens beside the visit (capture, patient hints, prescription adjustment, versions and
 * follow-up loop) and checks the visible or stored result of each action. Setup goes straight
 * through vm where the screen path is not what is tested. Results are read from stored rows, the
 * clipboard or the server snapshot.
 */
package com.vellatra.doctor.ui.feature.visit

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.data.CaptureStatus
import com.vellatra.doctor.data.RecordDraft
import com.vellatra.doctor.ui.feature.capture.CaptureScreen
import com.vellatra.doctor.ui.feature.hints.HintsScreen
import com.vellatra.doctor.ui.feature.loop.LoopScreen
import com.vellatra.doctor.ui.feature.rxadjust.RxAdjustScreen
import com.vellatra.doctor.ui.feature.versions.VersionsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SideScreensTest : VisitTestBase() {
    @Test
    fun captureIsSubmittedOnceTheTasksAreDone() {
        // Marks every required capture task of E1001 done first, so the submit is not blocked.
        vm.state.value.captureFor("E1001")!!.tasks.filter { it.required }.forEach { vm.setCaptureStatus("E1001", it.id, CaptureStatus.DONE) }
        var submitted = false
        compose.setContent { CaptureScreen(vm, "E1001", {}, {}, {}, { submitted = true }, {}) }
        click("提交前核对并交接")
        click("确认提交")
        waitFor { submitted }
        // With ?. a missing capture row gives null, so the assertion fails instead of throwing.
        assertEquals("E1001", row("captures", "encounter_id", "E1001")?.optString("encounter_id"))
    }

    @Test
    fun patientQuestionBecomesAFollowUpTask() {
        compose.setContent { HintsScreen(vm, "E1001", {}, {}) }
        // Takes the first 转待办 button and scrolls it into view before clicking it.
        compose.onAllNodesWithText("转待办").onFirst().performScrollTo().performClick()
        click("派发任务")
        // The task title is the fixed reply prefix followed by the patient's question.
        waitFor { row("tasks", "title", "答复患者：早醒后能否再入睡？") != null }
        assertEquals("E1001", row("tasks", "title", "答复患者：早醒后能否再入睡？")!!.optString("encounter_id"))
    }

    @Test
    fun rxAdjustFlagsAnIncompatiblePair() {
        compose.setContent { RxAdjustScreen(vm, "E1002", {}, {}) }
        // Each herb is typed into the first field and added before the next one; the pair must
        // produce exactly one item needing review.
        listOf("乌头 3g", "半夏 9g").forEach { type(0, it); click("加入方药") }
        click("药物安全")
        waitFor { compose.onAllNodesWithText("1 项需复核").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("十八反：", substring = true).onFirst().assertExists()
    }

    @Test
    fun versionsShowTheDiffOfAnAmendedRecord() {
        // Amends R1003 through vm with a changed syndrome and reason. A null result means the
        // amendment succeeded.
        assertNull(vm.amendRecord("R1003", RecordDraft("胃胀减轻", "", "", "肝胃不和夹湿", "疏肝和胃", "柴胡疏肝散 5 剂", "忌辛辣", "7 日后复诊"), "补充辨证"))
        compose.setContent { VersionsScreen(vm, "E1003", {}) }
        compose.onNodeWithText("v2 → v1").assertExists()
        compose.onAllNodesWithText("补充辨证").onFirst().assertExists()
        click("导出对比结果")
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!.primaryClip
        // The export copies a text diff to the clipboard, with one line per changed field written
        // as label：new → old, matching the v2 → v1 heading.
        assertTrue(clip!!.getItemAt(0).text.contains("辨证：肝胃不和夹湿 → 肝胃不和\n"))
    }

    @Test
    fun loopReminderSendsACareMessage() {
        compose.setContent { LoopScreen(vm, "E0901", {}, {}) }
        click("下发随访提醒")
        waitFor { compose.onAllNodesWithText("已下发随访提醒，患者端可见。").fetchSemanticsNodes().isNotEmpty() }
        // The reminder text must appear in the stored threads as a sent message.
        assertTrue(stub.snapshot("threads").toString().contains("本次随访任务：记录睡眠日志"))
    }
}
