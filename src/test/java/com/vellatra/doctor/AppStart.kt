package com.vellatra.doctor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.stubs.StubServer
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: the stand-in server, then MainActivity under Robolectric; prints what the screen shows.
 * With -Dstart.phone (and -Dstart.password, -Dstart.name) it signs in and prints the screen reached.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val phone = System.getProperty("start.phone")
        if (phone != null) {
            rule.signIn(phone, System.getProperty("start.password", ""), System.getProperty("start.name", "医师"))
            // The first sync after sign-in is let return, so the screen shows the server's lists.
            rule.waitForSync()
        }
        println(rule.screenText().joinToString("\n", "---- screen ----\n", "\n----------------"))
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { StubServer.shared() }
    }
}

/** Types name, phone and password on the sign-in screen, agrees, submits and waits for the screen to change. */
fun ComposeTestRule.signIn(phone: String, password: String, name: String = "医师") {
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performTextInput(name)
    fields[1].performTextInput(phone)
    fields[3].performTextInput(password)
    onAllNodes(isToggleable())[0].performScrollTo().performClick()
    onAllNodesWithText("登录并核验执业资质")[0].performScrollTo().performClick()
    waitUntil(20_000) {
        val t = screenText()
        t.any { it.startsWith("登录失败") } || t.none { it == "登录并核验执业资质" || it == "正在核验执业资质…" }
    }
}

/** Waits, at most 20 s, until the sign-in's sync has filled the view model's lists or reported an error. */
fun AndroidComposeTestRule<*, MainActivity>.waitForSync() {
    val vm = ViewModelProvider(activity)[DoctorViewModel::class.java]
    runCatching { waitUntil(20_000) { vm.state.value.let { it.encounters.isNotEmpty() || it.prescriptions.isNotEmpty() || it.error != null } } }
    waitForIdle()
}

/** Every text the screen shows, in semantics order, across windows (dialogs included). */
fun ComposeTestRule.screenText(): List<String> =
    onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
    }
