/*
 * Starts the whole app from MainActivity with createAndroidComposeRule, signs in through the real
 * login UI and drives the account side and search. StubServer.shared() is reset before each test.
 * Results are checked on screen, in server rows, or, for settings, in a new view model. me() signs
 * in and opens the "我的" tab; it defaults to the master account, and one test passes admin
 * credentials instead. Order matters in places: the registration test waits for the first sync,
 * and the update test publishes a version before checking for updates.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.MainActivity
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRepository
import com.vellatra.doctor.signIn
import com.vellatra.doctor.waitForSync
import com.vellatra.doctor.stubs.StubServer
import com.vellatra.doctor.ui.feature.click
import com.vellatra.doctor.ui.feature.rows
import com.vellatra.doctor.ui.feature.shown
import com.vellatra.doctor.ui.feature.type
import com.vellatra.doctor.ui.feature.waitFor
import com.vellatra.doctor.ui.feature.waitRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account side from the start (MainActivity), signed in on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = StubServer.shared()

    @Before fun reset() = server.reset()

    /**
     * Opens the tab by content description, because the bottom bar item is found by that label.
     * Waiting for "当前会话" ensures the account page has loaded before the test taps anything.
     */
    private fun me(phone: String = "13800000001", password: String = "master123") {
        rule.signIn(phone, password)
        rule.onAllNodesWithContentDescription("我的")[0].performClick()
        rule.waitFor("当前会话")
    }

    @Test fun homeListsTodaysEncountersFromTheServer() {
        rule.signIn("13800000001", "master123")
        rule.waitFor("4 位")
        assertTrue(rule.shown("眩晕复诊") && rule.shown("咳嗽 1 周"))
        assertFalse(rule.shown("入睡困难 3 月"))
    }

    @Test fun registeredPatientsEncounterIsOnTheServerAndInCapture() {
        rule.signIn("13800000001", "master123")
        // The first sync after sign-in lists the encounters it fetched; it is let return first, so
        // it cannot replace the list after the registration.
        rule.waitForSync()
        rule.click("工作台")
        rule.click("协作与工具")
        rule.click("新建患者")
        // The second argument picks which text field receives the text, in form order: name, age,
        // then complaint.
        rule.type("孙丽", 0)
        rule.type("52", 1)
        rule.type("胃脘隐痛三天", 2)
        rule.click("下一步：采集授权与说明")
        rule.waitFor("孙丽 · 就诊号尾号")
        // The new encounter must exist on the server with the typed name and complaint, not only
        // in the capture screen.
        assertTrue(rows("encounters").any { it.optString("subject_name") == "孙丽" && it.optString("reason") == "胃脘隐痛三天" })
    }

    @Test fun switchOrg() {
        me()
        rule.click("切换机构")
        rule.waitFor("市中医院")
        rule.click("市中医院")
        rule.waitFor("已切换至 市中医院")
        assertTrue(rule.shown("国医大师 · 市中医院"))
        // The switch must also be audited, with the target org id ORG03.
        assertTrue(rows("audit").any { it.optString("action") == "切换机构" && it.optString("target") == "ORG03" })
    }

    @Test fun adminTurnsAComplianceFlagAndItIsStored() {
        // Signs in with the admin account, since only that role is expected to change compliance
        // flags.
        me("13800000004", "admin123")
        // The server's flags are in once both platform switches read off.
        rule.waitUntil(10_000) { rule.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 2 }
        // The third switch is flipped, and the stored row must show the flag on and the admin as
        // updater.
        rule.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        rule.waitRow("compliance") { it.optBoolean("third_party_drug_platform") && it.optString("updated_by") == "赵管理" }
    }

    @Test fun settingsPersistAcrossANewViewModel() {
        me()
        rule.click("适老化与设备")
        rule.click("大")
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.waitFor("锁屏 关")
        // A new view model over a new repository reads only persisted data, so these values prove
        // the settings outlived the first view model.
        val settings = DoctorViewModel(DoctorRepository(ApplicationProvider.getApplicationContext())).state.value.settings
        assertEquals(1.15f, settings.fontScale)
        assertFalse(settings.lockScreen)
    }

    @Test fun updateCheckFromMeShowsTheDialog() {
        me()
        // The server must list version 1.1.13 before the check, or the dialog would have nothing
        // to report.
        server.publishUpdate(93, "1.1.13", "修复")
        rule.click("检查更新")
        rule.waitFor("发现新版本 v1.1.13")
    }

    @Test fun searchFindsAPatientAndAClinicalTool() {
        rule.signIn("13800000001", "master123")
        rule.onAllNodesWithContentDescription("全局搜索")[0].performClick()
        rule.type("陈秀兰")
        rule.waitFor("P001")
        // Clears the query so that "PHQ" replaces the patient search rather than being appended to
        // it.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.type("PHQ")
        // A clinical tool result is matched by its id text "phq9", with up to 10 s allowed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("phq9").fetchSemanticsNodes().isNotEmpty() }
    }
}
