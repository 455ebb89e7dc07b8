/*
 * Runs the pharmacy screen as the pharmacist account, and takes a prescription, an order and a tea
 * job each through a server-backed status change. Every dialog is filled and closed through
 * confirm, which waits for the dialog to go away, so each following rows(...) check sees the
 * stored result. The steps run in order on one screen, switching tabs by partial label match, and
 * every count assumes only that one step has changed its table since the reset.
 */
package com.vellatra.doctor.ui.feature.pharmacy

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.vellatra.doctor.stubs.StubServer
import com.vellatra.doctor.ui.feature.rows
import com.vellatra.doctor.ui.feature.signedIn
import com.vellatra.doctor.ui.feature.tap
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PharmacyScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun reset() = StubServer.shared().reset()

    /**
     * The price goes into the first field and the note into the last, because the dialogs show the
     * price field only for price review.
     */
    private fun confirm(note: String, price: String? = null) {
        val fields = compose.onAllNodes(hasSetTextAction())
        // Clearing first replaces any amount the dialog already shows, instead of adding to it.
        if (price != null) fields[0].apply { performTextClearance(); performTextInput(price) }
        fields.onLast().performTextInput(note)
        compose.tap("确认")
        // The dialog closes once the server call has returned.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun pharmacistReviewsPricesAndMovesOrdersAndTeaJobsOnTheServer() {
        val vm = signedIn("13800000003", "pharma123")
        compose.setContent { PharmacyScreen(vm, onBack = {}) }
        compose.tap("审方通过")
        confirm("核价完成", price = "120")
        // A price of "120" is stored as amount_fen 12000, that is, multiplied by 100.
        val approved = rows("prescriptions").single { it.optInt("amount_fen") == 12000 }
        assertEquals("approved", approved.optString("review_status"))
        compose.tap("退回")
        confirm("剂量需医师复核")
        assertEquals(1, rows("prescriptions").count { it.optString("review_status") == "returned" })

        compose.tap("购药订单", substring = true)
        compose.tap("接单并调配")
        // Taking an order needs no note, so an empty one is typed.
        confirm("")
        assertEquals(1, rows("orders").count { it.optString("status") == "dispensing" })

        compose.tap("凉茶工单", substring = true)
        compose.tap("退回")
        confirm("证候与定制不符，请复诊")
        assertEquals(1, rows("tea_jobs").count { it.optString("status") == "rejected" })
    }
}
