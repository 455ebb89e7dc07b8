package com.vellatra.doctor.ui.feature

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRepository
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertNull

/** A view model signed in on the stand-in server (reset to its seed) with the given account. */
fun signedIn(phone: String = "13800000001", password: String = "master123"): DoctorViewModel {
    StubServer.shared().reset()
    val repo = DoctorRepository(ApplicationProvider.getApplicationContext())
    assertNull(repo.login("医师", phone, "", "", DoctorRole.MASTER, password))
    return DoctorViewModel(repo)
}

/** The server's rows of a collection. */
fun rows(collection: String): List<JSONObject> =
    StubServer.shared().snapshot(collection).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Brings a lazily composed list item with the text into view when it is not composed yet. */
private fun ComposeTestRule.reveal(text: String) {
    if (!shown(text)) runCatching { onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true)) }
}

fun ComposeTestRule.waitFor(text: String) = waitUntil(10_000) { reveal(text); shown(text) }

fun ComposeTestRule.click(text: String, i: Int = 0) {
    reveal(text)
    // By the node's click action rather than a touch, so a node the scroll cannot reach is still clicked.
    onAllNodesWithText(text)[i].also { n -> runCatching { n.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
}

fun ComposeTestRule.type(text: String, field: Int = 0) { onAllNodes(hasSetTextAction())[field].performTextInput(text) }

fun ComposeTestRule.waitRow(collection: String, test: (JSONObject) -> Boolean) = waitUntil(10_000) { rows(collection).any(test) }

/** Clicks the node with this exact text through its semantics action (works off screen too). */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    val shows = hasText(text, substring)
    val target = hasClickAction() and isEnabled() and (shows or hasAnyDescendant(shows))
    // Lazy lists compose only what is on screen: scroll the list to the text first.
    if (onAllNodes(target).fetchSemanticsNodes().isEmpty()) {
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(shows)
    }
    onAllNodes(target).onLast().performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}
