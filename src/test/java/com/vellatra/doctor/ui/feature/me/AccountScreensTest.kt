/*
 * Tests the consent, privacy and audit screens on a signed-in view model. A fresh view model is
 * made before each test, and results are checked in the server rows and in the visible text. The
 * consent test checks that granting is immediate but revoking waits for a confirm step. The
 * privacy test grants teaching consent through the view model first, so that a copy can be made.
 * The audit test makes a settings change so that there is an entry to search for.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsentPurpose
import com.vellatra.doctor.ui.feature.audit.AuditScreen
import com.vellatra.doctor.ui.feature.click
import com.vellatra.doctor.ui.feature.consent.ConsentScreen
import com.vellatra.doctor.ui.feature.privacy.PrivacyScreen
import com.vellatra.doctor.ui.feature.rows
import com.vellatra.doctor.ui.feature.shown
import com.vellatra.doctor.ui.feature.signedIn
import com.vellatra.doctor.ui.feature.type
import com.vellatra.doctor.ui.feature.waitFor
import com.vellatra.doctor.ui.feature.waitRow
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Consent, privacy and audit screens on a signed-in master's view model, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var vm: DoctorViewModel

    @Before fun signIn() { vm = signedIn() }

    @Test fun consentRevokeAsksFirstAndIsStored() {
        // Matches the teaching consent row for subject P001.
        val teaching = { it: JSONObject -> it.optString("subject_id") == "P001" && it.optString("scope") == "teaching" }
        rule.setContent { ConsentScreen(vm, "E1001", {}, {}) }
        // The fifth switch is the teaching consent. Turning it on is stored without any dialog.
        rule.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        rule.waitRow("consents") { teaching(it) && it.optBoolean("granted") }
        rule.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        rule.waitFor("撤回「脱敏教学」授权？")
        // While the dialog is open, the stored row must still read granted, which shows that
        // revoking waits for confirmation.
        assertTrue(rows("consents").single(teaching).optBoolean("granted"))
        rule.click("确认撤回")
        rule.waitRow("consents") { teaching(it) && !it.optBoolean("granted") }
    }

    @Test fun privacyCreatesAndRevokesADeidentifiedCopy() {
        // A deidentified copy needs teaching consent, so consent is granted before the screen
        // opens.
        assertNull(vm.toggleConsent(vm.state.value.encounters[0].id, ConsentPurpose.TEACHING))
        rule.setContent { PrivacyScreen(vm) {} }
        rule.click("生成")
        rule.waitFor("1 份有效副本")
        rule.click("撤回该副本")
        rule.waitFor("0 份有效副本")
        assertTrue(rule.shown("已失效"))
    }

    @Test fun auditSearchNarrowsTheList() {
        // Changing fontScale to 1.15f leaves an audit entry that the search for "字号" below finds,
        // while the connection entry drops out.
        vm.updateSettings(vm.state.value.settings.copy(fontScale = 1.15f))
        rule.setContent { AuditScreen(vm) {} }
        rule.waitFor("已连接共享诊疗服务")
        rule.type("字号")
        rule.waitUntil(5_000) { !rule.shown("已连接共享诊疗服务") }
        assertTrue(rule.shown("设置变更"))
    }
}
