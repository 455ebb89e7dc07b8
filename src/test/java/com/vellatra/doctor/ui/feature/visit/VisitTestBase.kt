package com.vellatra.doctor.ui.feature.visit

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRepository
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Screens on a real view model, signed in as the master against the stand-in server; a tall screen keeps lazy items composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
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

    protected fun row(collection: String, key: String, id: String): JSONObject? =
        stub.snapshot(collection).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString(key) == id } }

    protected fun click(matcher: SemanticsMatcher) {
        compose.onNode(matcher).performClick()
    }

    protected fun click(text: String) = click(hasText(text))

    protected fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    protected fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000) { check() }
}
