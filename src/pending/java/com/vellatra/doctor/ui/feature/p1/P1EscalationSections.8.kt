package com.vellatra.doctor.ui.feature.p1

import android.content.Context
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.P1DemoStores

private fun readCriticalFlag(state: MutableState<P1DemoStores.CriticalFlag?>): P1DemoStores.CriticalFlag? = state.value

private fun readCriticalAction(state: MutableState<P1DemoStores.CriticalAction>): P1DemoStores.CriticalAction = state.value

private fun readCriticalText(state: MutableState<String>): String = state.value

private fun readCriticalNote(state: MutableState<String>): String = state.value

/**
 * Selecting a flag sets its action and clears the typed text, so each new choice starts empty.
 */
private fun confirmCriticalFlag(
    flag: P1DemoStores.CriticalFlag,
    flagState: MutableState<P1DemoStores.CriticalFlag?>,
    actionState: MutableState<P1DemoStores.CriticalAction>,
    textState: MutableState<String>
) {
    setCriticalFlag(flagState, flag)
    setCriticalAction(actionState, P1DemoStores.CriticalAction.CONFIRMED)
    setCriticalText(textState, "")
}

private fun referCriticalFlag(
    flag: P1DemoStores.CriticalFlag,
    flagState: MutableState<P1DemoStores.CriticalFlag?>,
    actionState: MutableState<P1DemoStores.CriticalAction>,
    textState: MutableState<String>
) {
    setCriticalFlag(flagState, flag)
    setCriticalAction(actionState, P1DemoStores.CriticalAction.REFERRED)
    setCriticalText(textState, "")
}

private fun pauseCriticalFlag(
    flag: P1DemoStores.CriticalFlag,
    flagState: MutableState<P1DemoStores.CriticalFlag?>,
    actionState: MutableState<P1DemoStores.CriticalAction>,
    textState: MutableState<String>
) {
    setCriticalFlag(flagState, flag)
    setCriticalAction(actionState, P1DemoStores.CriticalAction.PAUSED)
    setCriticalText(textState, "")
}

// Records the chosen action; on success shows a local-only note and closes the flag.
private fun submitCriticalAction(
    context: android.content.Context,
    flag: P1DemoStores.CriticalFlag,
    actionState: MutableState<P1DemoStores.CriticalAction>,
    textState: MutableState<String>,
    noteState: MutableState<String>,
    flagState: MutableState<P1DemoStores.CriticalFlag?>
) {
    val note = P1DemoStores.actOnCritical(
        context,
        flag.id,
        readCriticalAction(actionState),
        readCriticalText(textState)
    )
    // actOnCritical returns null on success; any non-null value is shown as the note instead, and
    // the flag stays selected so the user can retry.
    setCriticalNote(noteState, note ?: "已记录（仅本机，未发短信）")
    if (note == null) setCriticalFlag(flagState, null)
}

/**
 * Unknown kinds fall back to the raw string rather than failing.
 */
private fun standardKindLabel(kind: String): String = when (kind) {
    "TheoryModel" -> "任务模板"
    "PharmaWhitelist" -> "药品白名单"
    "Pathway" -> "诊疗路径"
    else -> kind
}

private fun standardPolicyLabel(policy: String): String = when (policy) {
    "opt_in" -> "建议确认"
    "forced_with_ack" -> "需确认后继续"
    "new_only" -> "仅影响新患者"
    else -> policy
}

private fun standardVersionLabel(version: String): String {
    val tail = version.substringAfterLast('@')
    // Example: "x@3" gives "版本 3". Without '@', substringAfterLast returns the whole string, so
    // tail equals version and the input is returned unchanged; a trailing '@' leaves a blank tail
    // and also returns the input.
    return if (tail.isBlank() || tail == version) version else "版本 $tail"
}
