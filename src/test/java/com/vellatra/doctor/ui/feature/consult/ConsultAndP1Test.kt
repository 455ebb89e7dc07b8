/*
 * Runs the consult screen and two P1 demo cards under Robolectric and Compose, then checks the
 * view model and the P1DemoStores state that the UI actions leave behind.
 * StubServer.shared().reset() runs before every test, so no test sees consults, refills or advices
 * changed by another. The consult test signs in and drives ConsultScreen from accepting a consult
 * to submitting an opinion. The refill test puts a pending request straight into SecurePrefs
 * before composing the card. The advice test pulls server advices itself before it composes
 * AdviceAckSection.
 */
package com.vellatra.doctor.ui.feature.consult

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.core.security.SecurePrefs
import com.vellatra.doctor.data.ConsultStatus
import com.vellatra.doctor.data.P1DemoStores
import com.vellatra.doctor.stubs.StubServer
import com.vellatra.doctor.ui.feature.p1.AdviceAckSection
import com.vellatra.doctor.ui.feature.p1.RefillTodoSection
import com.vellatra.doctor.ui.feature.shown
import com.vellatra.doctor.ui.feature.signedIn
import com.vellatra.doctor.ui.feature.tap
import com.vellatra.doctor.ui.feature.waitFor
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
class ConsultAndP1Test {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun reset() = StubServer.shared().reset()

    @Test
    fun masterAcceptsAConsultAndSignsAnOpinion() {
        val vm = signedIn()
        compose.setContent { ConsultScreen(vm, onBack = {}, onOpenDetail = {}) }
        compose.tap("接受会诊")
        compose.tap("处理")
        // The opinion goes into the first node that accepts text, so adding a text field above it
        // on the screen would send this text to the wrong place.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("建议加测夜间血压")
        compose.tap("提交署名意见")
        // single fails when CS01 is missing or appears more than once, so this also checks that
        // accepting did not duplicate the consult.
        val consult = vm.state.value.consults.single { it.id == "CS01" }
        assertEquals(ConsultStatus.OPINION, consult.status)
        assertEquals("建议加测夜间血压", consult.opinions.single().text)
    }

    @Test
    fun refillIsDecidedOnlyWithAReason() {
        // The request must be in the "doctor_p1_demo" store before setContent, so that
        // RefillTodoSection finds exactly one pending refill, RF-1, when it first reads.
        SecurePrefs.open(app, "doctor_p1_demo").edit().putString(
            "open_requests", """[{"id":"RF-1","type":"REFILL","patientName":"陈秀兰","rxId":"RX0901","medicineOrReason":"酸枣仁汤 续 7 剂"}]""",
        ).apply()
        compose.setContent { RefillTodoSection(app) }
        compose.tap("同意 (Demo)")
        // This first execute has no reason, so it must be refused with the prompt that the next
        // line waits for.
        compose.tap("执行（写入本机记录）")
        compose.waitFor("请填写同意或拒绝原因")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("症状平稳，随访窗内")
        compose.tap("执行（写入本机记录）")
        compose.waitFor("已同意（本机记录）")
        // The decided request leaves the card, so it cannot be decided again.
        compose.waitFor("暂无待处理")
        assertFalse(compose.shown("同意 (Demo)"))
        assertEquals(P1DemoStores.RefillStatus.APPROVED, P1DemoStores.refills.value.single { it.id == "RF-1" }.status)
        // The count is 1 even though execute was tapped twice, because the refused attempt without
        // a reason is not counted.
        assertEquals(1, P1DemoStores.metric(app, "refill_approve"))
    }

    @Test
    fun serverAdvicesBecomeReceiptsAndAnOverdueUnreadOneIsEscalated() {
        val vm = signedIn()
        // Pulled on the test thread: the card's own pull merges on an IO thread, which the compose
        // test clock does not tolerate.
        assertEquals(2, P1DemoStores.pullServerAdvicesIntoReceipts(app, vm))
        compose.setContent { AdviceAckSection(vm) }
        val read = P1DemoStores.adviceReceipts.value.single { it.adviceId == "AD0901" }
        // AD0901 already carries an ackAt and is not localOnly, which shows its receipt came from
        // server data.
        assertTrue(read.ackAt != null && !read.localOnly)
        // Waits for an overdue count of one before escalating. The button label names the patient,
        // P002.
        compose.waitFor("1 逾期")
        compose.tap("督办并升级 · P002")
        compose.waitFor("已升级至日清：逾期未读")
        assertTrue(P1DemoStores.isAdviceEscalated(app, "AD0902"))
    }
}
