/*
 * Exercises the post-visit screen on a saved draft for E1002. It covers signing, amending a signed
 * record with a reason, keeping a nursing note across a state restore, and showing a version
 * conflict. post() is the shared path: it saves the draft, ticks the last toggle and runs both
 * signing clicks.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.vellatra.doctor.data.RecordDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PostVisitTest : VisitTestBase() {
    private fun post(onComplete: () -> Unit = {}) {
        vm.saveDraft("E1002", RecordDraft("头晕减轻", "", "", "肝阳上亢", "平肝潜阳", "天麻10g、钩藤12g", "低盐饮食", "7 天后复诊"))
        compose.setContent { PostVisitScreen(vm, "E1002", {}, {}, {}, {}, {}, onComplete, {}, {}, {}) }
        scrollTo(hasText("我已阅读", substring = true))
        // Ticks the last toggleable node on screen, which the scroll above has brought into reach.
        compose.onAllNodes(isToggleable()).onLast().performClick()
        click("签署")
        click("二次身份核验并签署")
    }

    @Test
    fun signThenAmendWithAReason() {
        var completed = false
        post { completed = true }
        waitFor { completed }
        val record = row("records", "encounter_id", "E1002")!!
        assertEquals("SIGNED", record.optString("status"))
        // Signing also stores the prescription, which waits with review_status pending.
        assertEquals("pending", row("prescriptions", "encounter_id", "E1002")!!.optString("review_status"))
        click("发起更正")
        scrollTo(hasText("更正原因（必填，写入版本链）"))
        // Field index 3 is the amend reason once the screen has switched to the amend form.
        type(3, "剂量录入有误")
        click("提交更正")
        // The first click opens a dialog, and this click presses the dialog's own button of the
        // same text.
        click(hasText("提交更正") and hasAnyAncestor(isDialog()))
        // The amendment is a new row whose amends_record_id points at the signed record, which
        // stays as it was.
        waitFor { row("records", "amends_record_id", record.optString("record_id")) != null }
        assertEquals("剂量录入有误", row("records", "amends_record_id", record.optString("record_id"))!!.optString("amend_reason"))
    }

    @Test
    fun careNotesInTheDraftSurviveARecreation() {
        vm.saveDraft("E1002", RecordDraft("头晕减轻", "", "", "肝阳上亢", "平肝潜阳", "天麻10g", "低盐饮食", "7 天后复诊", nursing = "晚饭后散步 30 分钟"))
        val restoration = StateRestorationTester(compose)
        restoration.setContent { PostVisitScreen(vm, "E1002", {}, {}, {}, {}, {}, {}, {}, {}, {}) }
        scrollTo(hasText("晚饭后散步 30 分钟"))
        // Recreates the composition from saved instance state; the note must still be found after
        // that.
        restoration.emulateSavedInstanceStateRestore()
        scrollTo(hasText("晚饭后散步 30 分钟"))
        compose.onNode(hasText("晚饭后散步 30 分钟")).assertExists()
    }

    @Test
    fun signOnAStaleVersionShowsTheConflict() {
        // A second view model starts E1002 first, so the version this vm holds is stale when
        // post() signs. A null result means that start succeeded.
        assertNull(master().startEncounter("E1002"))
        post()
        waitFor { compose.onAllNodes(hasText("VERSION_CONFLICT", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
