package com.vellatra.doctor.ui.feature.visit

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRepository
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.stubs.StubServer
import com.vellatra.doctor.ui.feature.rows
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Screens on a real view model, signed in as the master against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class VisitTestBase {
    @get:Rule val compose = createComposeRule()
    protected val stub = StubServer.shared()
    protected lateinit var vm: DoctorViewModel

    @Before fun signIn() {
        stub.reset()
        vm = master()
    }

    protected fun master() = DoctorViewModel(DoctorRepository(ApplicationProvider.getApplicationContext()).also {
        assertNull(it.login("医生", "13800000001", "", "", DoctorRole.MASTER, "master123"))
    })

    protected fun row(collection: String, key: String, id: String): JSONObject? = rows(collection).firstOrNull { it.optString(key) == id }

    /** Clicks the node, first scrolling the screen's list to it when it is not composed yet. */
    protected fun click(matcher: SemanticsMatcher) {
        scrollTo(matcher)
        compose.onNode(matcher).performClick()
    }

    /** Scrolls the screen's list to the node; nodes outside it (dialogs, unscrolled screens) are left as they are. */
    protected fun scrollTo(matcher: SemanticsMatcher) {
        runCatching { compose.onNode(matcher).performScrollTo() }.onFailure {
            runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }
        }
    }

    protected fun click(text: String) = click(hasText(text))

    protected fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    protected fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000) { check() }
}
