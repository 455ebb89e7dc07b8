/*
 * Drives MainActivity end to end under Robolectric against the shared StubServer, reset before
 * each test so every test starts from the server's seed data. StartTest covers sign-in per role, a
 * rejected password, the background lock and the update dialog. DeepLinkTest launches the activity
 * with a link intent and follows it through sign-in and a confirmation prompt. Screens are found
 * only by visible texts and content descriptions, and every wait polls the semantics tree, so
 * renaming a label on screen breaks these tests.
 */
package com.vellatra.doctor

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.core.security.SessionGuard
import com.vellatra.doctor.stubs.StubServer
import com.vellatra.doctor.ui.feature.waitFor
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The rule launches MainActivity before each test, so the sign-in screen is already composed
     * when a test starts.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = StubServer.shared()

    /**
     * Keeps data written by an earlier test, such as a published update or an audit entry, from
     * reaching the next one.
     */
    @Before fun reset() = server.reset()

    /**
     * Matches by substring, so a text that sits inside a longer label also counts.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * True only when every label is present as a content description, which is how the bottom tabs
     * are found.
     */
    private fun tabs(vararg labels: String) = labels.all { rule.onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty() }

    @Test fun masterReachesHomeWithFiveTabsAndPharmacistReachesPharmacy() {
        rule.signIn("13800000001", "master123")
        rule.waitUntil(10_000) { shows("今日接诊") }
        assertTrue(tabs("服务台", "患者", "诊疗", "协同", "我的"))
        // Signs out through the 我的 tab so that a second role can sign in on the same activity.
        rule.onAllNodesWithContentDescription("我的")[0].performClick()
        rule.onAllNodesWithText("退出登录")[0].performClick()
        rule.waitUntil(10_000) { shows("登录并核验执业资质") }
        rule.signIn("13800000003", "pharma123")
        rule.waitUntil(10_000) { tabs("审方", "处方", "我的") }
        // The pharmacist's tab set must not include the master's 服务台 tab.
        assertTrue(!tabs("服务台"))
    }

    @Test fun wrongPasswordShowsTheServersError() {
        // signIn's wait ends once a text starting with 登录失败 appears, so the server's message is
        // already on screen when it returns.
        rule.signIn("13800000001", "wrong-password")
        assertTrue(shows("手机号或密码错误"))
    }

    @Test fun lockAfterFiveMinutesInBackgroundAndRightPasswordUnlocks() {
        rule.signIn("13800000001", "master123")
        var t = 1_000_000L
        // The guard's clock is swapped for a variable, so five minutes pass without real waiting.
        SessionGuard.now = { t }
        // Moving to CREATED and back to RESUMED is how leaving and returning to the app is played
        // here.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Exactly five minutes, the boundary that SecurityTest shows already locks.
        t += 5 * 60_000L
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(5_000) { shows("会话已锁定") }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("master123")
        rule.onNodeWithText("重新验证").performClick()
        rule.waitUntil(10_000) { !shows("会话已锁定") }
        // SessionGuard.now is shared state that later tests read, so the real clock is put back.
        SessionGuard.now = { System.currentTimeMillis() }
    }

    @Test fun newerVersionShowsUpdateDialogAndSkipKeepsItAway() {
        server.publishUpdate(93, "1.1.13", "修复")
        val scenario = rule.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // The dialog is awaited after the activity has been brought back to RESUMED with the
        // update published.
        rule.waitUntil(10_000) { shows("发现新版本 v1.1.13") }
        rule.onNodeWithText("跳过此版本").performClick()
        rule.waitUntil(5_000) { !shows("发现新版本") }
        // A second resume followed by a sign-in must not bring the dialog back for the skipped
        // version.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.signIn("13800000001", "master123")
        rule.waitForIdle()
        assertTrue(!shows("发现新版本"))
    }
}

/** A deep link opened before sign-in: asked after sign-in, opened after 进入. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    /**
     * An empty rule launches no activity, so open() can start MainActivity with its own link
     * intent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val server = StubServer.shared()

    @Before fun reset() = server.reset()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Launches MainActivity with the link, signs in, answers 进入 and runs [then] on the screen reached. */
    private fun open(link: String, phone: String, password: String, then: () -> Unit) {
        // setClass makes the intent explicit to MainActivity while keeping the ACTION_VIEW action
        // and the link as its data.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // use closes the scenario after [then] runs, so each test's activity is torn down.
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.signIn(phone, password)
            // The prompt is only awaited after sign-in has finished.
            rule.waitUntil(10_000) { shown("打开小程序内的会话？") }
            rule.onNodeWithText("进入").performClick()
            rule.waitUntil(10_000) { !shown("打开小程序内的会话？") }
            then()
        }
    }

    @Test fun patientLinkAsksFirstAndOpensThePatient() = open("vellatra://doctor/patient/E1001", "13800000001", "master123") {
        // The patient's record (患者档案), not home's list that also names her.
        rule.waitUntil(10_000) { shown("陈秀兰 · 就诊") }
    }

    /**
     * After 进入, a pharmacist lands on the role gate. The test then goes back, opens 访问审计 under 我的
     * and waits for the blocked-access audit entry.
     */
    @Test fun pharmacistsCockpitLinkStopsAtTheRoleGateWithAnAuditEntry() = open("vellatra://doctor/cockpit/P002", "13800000003", "pharma123") {
        rule.waitUntil(10_000) { shown("药师不进入稳态作战") }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onAllNodesWithContentDescription("我的")[0].performClick()
        rule.onNodeWithText("访问审计").performScrollTo().performClick()
        rule.waitFor("阻断越权访问")
    }
}
