package com.vellatra.doctor.ui.feature.p1

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.P1DemoStores

private fun getLostContactRisk(state: MutableState<P1DemoStores.LostContactRisk?>): P1DemoStores.LostContactRisk? =
    state.value

private fun getLostContactStatus(state: MutableState<P1DemoStores.LostContactStatus>): P1DemoStores.LostContactStatus =
    state.value

private fun getLostContactNote(state: MutableState<String>): String = state.value

private fun getLostContactMessage(state: MutableState<String>): String = state.value

/**
 * Opens the action form for this risk with CONTACTED preset. The note is emptied so text typed for
 * an earlier risk is not saved with this one.
 */
private fun markContacted(
    risk: P1DemoStores.LostContactRisk,
    activeRisk: MutableState<P1DemoStores.LostContactRisk?>,
    status: MutableState<P1DemoStores.LostContactStatus>,
    note: MutableState<String>,
) {
    setLostContactRisk(activeRisk, risk)
    setLostContactStatus(status, P1DemoStores.LostContactStatus.CONTACTED)
    setLostContactNote(note, "")
}

private fun markHandedOpc(
    risk: P1DemoStores.LostContactRisk,
    activeRisk: MutableState<P1DemoStores.LostContactRisk?>,
    status: MutableState<P1DemoStores.LostContactStatus>,
    note: MutableState<String>,
) {
    // Same steps as markContacted, with HANDED_OPC as the preset status.
    setLostContactRisk(activeRisk, risk)
    setLostContactStatus(status, P1DemoStores.LostContactStatus.HANDED_OPC)
    setLostContactNote(note, "")
}

private fun markWatching(
    risk: P1DemoStores.LostContactRisk,
    activeRisk: MutableState<P1DemoStores.LostContactRisk?>,
    status: MutableState<P1DemoStores.LostContactStatus>,
    note: MutableState<String>,
) {
    // Same steps as markContacted, with WATCHING as the preset status.
    setLostContactRisk(activeRisk, risk)
    setLostContactStatus(status, P1DemoStores.LostContactStatus.WATCHING)
    setLostContactNote(note, "")
}

// Records the chosen follow-up locally; on success shows a confirmation and clears the active risk.
@Composable
private fun LostContactActionButton(
    context: Context,
    risk: P1DemoStores.LostContactRisk,
    status: MutableState<P1DemoStores.LostContactStatus>,
    note: MutableState<String>,
    message: MutableState<String>,
    activeRisk: MutableState<P1DemoStores.LostContactRisk?>,
) {
    // Status and note are read inside the click handler, so the values saved are the ones the user
    // last chose, not the ones present when the button was composed.
    TextButton(
        onClick = {
            val error = P1DemoStores.actOnLostContact(context, risk.id, getLostContactStatus(status), getLostContactNote(note))
            if (error != null) {
                setLostContactMessage(message, error)
                // On failure the active risk and note stay set, so the form stays open with its
                // input for another try.
                return@TextButton
            }
            setLostContactMessage(
                message,
                when (getLostContactStatus(status)) {
                    P1DemoStores.LostContactStatus.CONTACTED -> "已标记联系（本机记录）；未自动结案。"
                    P1DemoStores.LostContactStatus.HANDED_OPC -> "已转照护助手跟进（本机记录）；临床判断仍归医师。"
                    P1DemoStores.LostContactStatus.WATCHING -> "继续观察（本机记录）；不自动结案。"
                    else -> "已记录"
                },
            )
            setLostContactRisk(activeRisk, null)
        },
    ) { Text("保存") }
}
