package com.vellatra.doctor.ui.feature

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRepository
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertNull

/** A signed-in view model on the stand-in server, and server rows for assertions. */
internal object ClinicFixture {
    val stub: StubServer = StubServer.shared()

    fun repo(phone: String = "13800000001", password: String = "master123"): DoctorRepository =
        DoctorRepository(ApplicationProvider.getApplicationContext()).also {
            assertNull(it.login("医生", phone, "", "", DoctorRole.MASTER, password))
            assertNull(it.refresh())
        }

    fun vm(phone: String = "13800000001", password: String = "master123") = DoctorViewModel(repo(phone, password))

    fun rows(collection: String): List<JSONObject> =
        stub.snapshot(collection).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun row(collection: String, key: String, id: String): JSONObject = rows(collection).first { it.optString(key) == id }
}

/** Waits until a node with this text (substring) exists, scrolling a lazy list to it. */
internal fun ComposeContentTestRule.awaitText(text: String) = waitUntil(10_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() ||
        runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess
}

/** Clicks the node with this exact text through its semantics action (works off screen too). */
internal fun ComposeContentTestRule.tap(text: String, substring: Boolean = false) {
    val shows = hasText(text, substring)
    val target = hasClickAction() and isEnabled() and (shows or hasAnyDescendant(shows))
    // Lazy lists compose only what is on screen: scroll the list to the text first.
    if (onAllNodes(target).fetchSemanticsNodes().isEmpty()) {
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(shows)
    }
    onAllNodes(target).onLast().performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}
