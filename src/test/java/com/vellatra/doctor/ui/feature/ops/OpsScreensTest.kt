/*
 * Drives the ops screens on a signed-in view model and checks that each action is stored in
 * StubServer rows, through waitRow, and confirmed on screen. Each screen takes a patient id and
 * several navigation callbacks, which are passed as empty lambdas because no test navigates away.
 * The cockpit sends a referral. The instrument screen stores a hypothesis review and turns an
 * evidence gap into a follow-up task. The network, selection and family screens cover rosters, a
 * care recommendation and a family reminder sent as a care message.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.ui.test.junit4.createComposeRule
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.click
import com.vellatra.doctor.ui.feature.instrument.InstrumentScreen
import com.vellatra.doctor.ui.feature.shown
import com.vellatra.doctor.ui.feature.signedIn
import com.vellatra.doctor.ui.feature.type
import com.vellatra.doctor.ui.feature.waitFor
import com.vellatra.doctor.ui.feature.waitRow
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ops screens on a signed-in master's view model, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OpsScreensTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var vm: DoctorViewModel

    @Before fun signIn() { vm = signedIn() }

    @Test fun cockpitShowsTheStageAndSendsAReferral() {
        // The empty lambdas fill the screen's navigation callbacks, so a tap that would navigate
        // does nothing here.
        rule.setContent { CockpitScreen(vm, "P002", {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}) }
        rule.waitFor("王建国 · 启动执行")
        rule.click("发起会诊 / 转诊")
        rule.type("晨峰血压持续偏高，需心内科评估")
        rule.click("提交")
        // The referral row must name P002, the public tier, and a reason that starts with the
        // typed text.
        rule.waitRow("referrals") { it.optString("subject_id") == "P002" && it.optString("to_tier") == "公立" && it.optString("reason").startsWith("晨峰") }
        rule.waitFor("已提交转诊申请至公立")
    }

    @Test fun instrumentStoresAHypothesisReviewAndAGapActionCreatesAFollowUpTask() {
        rule.setContent { InstrumentScreen(vm, "P002", {}, {}, {}, {}, {}, {}, {}, {}) }
        rule.waitFor("晨峰与肝阳偏亢有关")
        // A review takes three taps: open the status choice, pick "rejected", confirm. The stored
        // status for H1 must then be "rejected".
        rule.click("待验证")
        rule.click("已排除")
        rule.click("确认")
        rule.waitRow("hypothesis_reviews") { it.optString("hypothesis_id") == "H1" && it.optString("status") == "rejected" }
        rule.click("生成任务")
        // The gap task is tied to encounter E0902 and carries the missing measurement as its
        // title.
        rule.waitRow("tasks") { it.optString("encounter_id") == "E0902" && it.optString("title") == "补测睡前血压" }
        rule.waitFor("已生成补证任务")
    }

    @Test fun networkLoadsARostersSlots() {
        rule.setContent { CareNetworkScreen(vm, {}, {}, {}) }
        rule.click("查看排班")
        rule.waitFor("余 4")
        // The loaded roster shows both a slot with 4 places left and a suspended one.
        assertTrue(rule.shown("停诊"))
    }

    @Test fun selectionSendsACareRecommendation() {
        rule.setContent { SelectionScreen(vm, "P001", {}, {}) }
        rule.click("发送照护建议")
        rule.waitFor("已发送照护建议")
        // The recommendation arrives as a message in P001's thread, so it is matched within that
        // thread's messages.
        rule.waitRow("threads") { t -> t.optString("subject_id") == "P001" && t.getJSONArray("messages").toString().contains("医养选品建议：安神茶") }
    }

    @Test fun familysReminderSendsACareMessage() {
        rule.setContent { FamilyScreen(vm, "P003", {}, {}, {}) }
        rule.waitFor("刘小雨 · 维持跟踪")
        rule.click("发送家庭提醒")
        rule.type("今晚饭后陪同散步半小时")
        rule.click("发送提醒")
        rule.waitFor("家庭提醒已发送到患者端")
        // The family reminder is stored as a care message in P003's thread.
        rule.waitRow("threads") { t -> t.optString("subject_id") == "P003" && t.getJSONArray("messages").toString().contains("陪同散步") }
    }
}
