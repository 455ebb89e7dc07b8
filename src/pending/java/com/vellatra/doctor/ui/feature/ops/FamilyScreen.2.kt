/*
 * Builds the family screen, where the user enters an invite code, picks a family member, books a
 * service visit, reviews the reminder log and sends a reminder. Form fields live in remembered
 * local state. The selected profile and the active patient id are derived from model.state on
 * every recomposition. Values and setter lambdas are passed down to the section composables. One
 * formError is shared by the invite, service and send paths, so whichever of them sets it last
 * decides the message shown under the reminder field.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.session.DoctorViewModel
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FamilyScreen(model: DoctorViewModel, initialDraft: String = "") {
    val s = model.state
    val scope = rememberCoroutineScope()
    // The default comes from the first profile only on first composition; because remember has no
    // key, later changes to opsProfiles do not reset this choice.
    var selectedPatientId by remember { mutableStateOf<String?>(s.opsProfiles.firstOrNull()?.patientId) }
    var inviteCode by remember { mutableStateOf("") }
    var inviteNote by remember { mutableStateOf("") }
    // Keyed on initialDraft, so passing a different draft replaces whatever the user typed with
    // the new draft.
    var reminderText by remember(initialDraft) { mutableStateOf(initialDraft) }
    // LocalDate.toString gives ISO yyyy-MM-dd text, so the default visit date is tomorrow in that
    // form.
    var visitDate by remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    var visitStartTime by remember { mutableStateOf("14:00") }
    var visitEndTime by remember { mutableStateOf("16:00") }
    var serviceNote by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }
    // This falls back to the first profile when the stored id is null or no longer matches any
    // profile. It is null only when opsProfiles is empty.
    val selectedProfile = s.opsProfiles.firstOrNull { it.patientId == selectedPatientId } ?: s.opsProfiles.firstOrNull()
    // With no selected profile, ready is empty, which also drives the empty-state line at the
    // bottom.
    val ready = selectedProfile?.let(::managedFamilies) ?: emptyList()
    val activePatientId = readActivePatientId(model, ready)

    DoctorScreen(title = "家庭", subtitle = "报备与提醒") {
        // Accepting an invite code also clears the note and any shared form error, so a stale
        // message does not linger.
        inviteSection(scope, model, inviteCode, inviteNote, formError) {
            inviteCode = it
            inviteNote = ""
            formError = null
        }
        Spacer(Modifier.height(24.dp))
        Text("家属", style = MaterialTheme.typography.titleMedium)
        // Families without a bound patient are dropped by mapNotNull, so the selector can list
        // fewer entries than ready holds.
        patientSelector(ready.mapNotNull { it.boundPatient }, activePatientId) { selectedPatientId = it }
        // The service section needs a concrete profile, so it is hidden when opsProfiles is empty.
        if (selectedProfile != null) {
            Spacer(Modifier.height(18.dp))
            serviceSection(
                model = model,
                selectedProfile = selectedProfile,
                visitDate = visitDate,
                visitStartTime = visitStartTime,
                visitEndTime = visitEndTime,
                serviceNote = serviceNote,
                formError = formError,
                onVisitDate = { visitDate = it },
                onStartTime = { visitStartTime = it },
                onEndTime = { visitEndTime = it },
                onServiceNote = { serviceNote = it },
                onError = { formError = it },
            )
        }
        Spacer(Modifier.height(24.dp))
        remindLogSection(ready, selectedProfile)
        Spacer(Modifier.height(24.dp))
        DoctorCard {
            Text("发送提醒", style = MaterialTheme.typography.titleMedium)
            selectedProfile?.let { Text("${displayValue(it.boundPatient)} · ${displayValue(it.pendingTitle)}", color = MujiSoft) }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(reminderText, { reminderText = it }, label = { Text("提醒内容") }, modifier = Modifier.fillMaxWidth(), minLines = 4)
            formError?.let { Text(it, color = MujiRed, style = MaterialTheme.typography.bodySmall) }
            // The last lambda clears the reminder text; sendButton calls it only after a
            // successful send.
            sendButton(scope, model, activePatientId, reminderText, sending, { sending = it }, { formError = it }) { reminderText = "" }
        }
        EmptyLine(ready.isEmpty(), "缺少家属", "绑定后提醒")
    }
}

/**
 * Sends the reminder on the screen's coroutine scope and reports the outcome through the callbacks
 * instead of holding state itself.
 */
@Composable
private fun sendButton(
    scope: CoroutineScope,
    model: DoctorViewModel,
    activePatientId: String?,
    reminderText: String,
    sending: Boolean,
    onSending: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onDone: () -> Unit,
) {
    TextButton(
        onClick = {
            val text = reminderText.trim()
            if (text.isBlank()) {
                onError("请填写提醒内容")
            } else {
                onSending(true)
                scope.launch {
                    // The call returns a Boolean; runCatching splits thrown exceptions from a
                    // false result.
                    runCatching { model.sendOpsReminderResult(activePatientId, text) }
                        .onSuccess { ok ->
                            if (ok) {
                                onError(null)
                                onDone()
                            } else {
                                // On a false result, the model's actionError is shown when
                                // present, otherwise a fixed retry message.
                                onError(model.state.actionError ?: "发送失败，请稍后重试")
                            }
                        }
                        .onFailure { onError(httpIOCN(it)) }
                    // Placed after both outcome branches, so the button is enabled again whether
                    // the send succeeded, returned false or threw.
                    onSending(false)
                }
            }
        },
        enabled = !sending,
    ) {
        Text(if (sending) "发送中…" else "发送")
    }
}

/**
 * Shows a labelled tile; active switches the background, label colour and weight, and the value is
 * clipped to one line.
 */
@Composable
private fun TierBox(label: String, value: String, active: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (active) DoctorPalette.jadeSoft else DoctorPalette.inkWash)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = if (active) DoctorPalette.jade else DoctorPalette.inkSoft,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(value, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint, maxLines = 1)
    }
}

/**
 * Shows a fact card with a small label, a bold value and help text clipped to two lines.
 */
@Composable
private fun FamilyFact(label: String, value: String, help: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(DoctorPalette.inkWash)
            .padding(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        Spacer(Modifier.height(4.dp))
        Text(value, style = MaterialTheme.typography.bodyMedium, color = DoctorPalette.ink, fontWeight = FontWeight.SemiBold)
        Text(help, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft, maxLines = 2)
    }
}
