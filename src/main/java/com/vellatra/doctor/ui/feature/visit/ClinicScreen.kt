/*
 * Shows the doctor's encounter queue, with today's encounters listed before those on other dates
 * in a LazyColumn keyed by encounter id. Each row can change the arrival status through
 * markArrival and start a waiting encounter through startEncounterAndReport, which reports through
 * onOpenVisit. The rows share one starting flag and one message, so a start in progress disables
 * every start button, and any row's error appears above the list. The walk-in dialog registers a
 * patient on the IO dispatcher and closes only when registration returns no error.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyTip
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.tone
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ArrivalStatus
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.EncounterStatus
import com.vellatra.doctor.data.isToday
import com.vellatra.doctor.data.metaLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 本日出诊：今日队列，签到 / 未到等到诊状态（按仓库允许的流转），现场加号「登记并排队」，
 * 开始接诊后进入诊中。
 */
@Composable
fun ClinicScreen(
    model: DoctorViewModel,
    onOpenAssess: (Encounter) -> Unit,
    onOpenVisit: (String) -> Unit,
) {
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Shared by every row, so only one start can run at a time across the whole queue.
    val starting = remember { mutableStateOf(false) }
    // A null message hides the error line; rows write both errors and null into it.
    val message = remember { mutableStateOf<String?>(null) }
    val walkInOpen = remember { mutableStateOf(false) }
    // 今日在前，其余日期其后。
    val (today, others) = state.encounters.partition { it.isToday() }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("本日出诊", subtitle = "签到、未到、叫号与现场加号")
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // The header counts only today's encounters, while the list below also shows those
                // on other dates.
                SectionCard(title = "今日 ${today.size} 人", trailing = ComposableSingletonsClinicScreenKt.onDutyTodayPill) {
                    Text(
                        "候诊 ${state.pendingCount} · 接诊中 ${state.consultingCount} · 已签署 ${state.signedCount}",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    GhostButton("登记现场加号") { walkInOpen.value = true }
                }
            }
            // Errors from both arrival changes and starts appear here, above the whole list, not
            // next to the row.
            message.value?.let { msg ->
                item { Text(msg, color = DoctorPalette.risk, style = MaterialTheme.typography.bodySmall) }
            }
            // LazyColumn keys must be unique, so encounter ids must not repeat across the two
            // groups.
            items(today + others, key = { it.id }) { encounter ->
                SectionCard(Modifier.fillMaxWidth().clickable { onOpenAssess(encounter) }) {
                    ClinicQueueRow(encounter, model, scope, starting, message) { onOpenVisit(encounter.id) }
                }
            }
            // The tip appears only when there are no encounters at all. If only other-date
            // encounters exist, the header says 0 and no tip is shown.
            if (state.encounters.isEmpty()) {
                item { EmptyTip("今日暂无候诊患者。") }
            }
        }
    }
    // The dialog is composed only while open, so its remembered fields start empty each time it
    // opens.
    if (walkInOpen.value) {
        WalkInDialog(model, scope, onDone = { walkInOpen.value = false })
    }
}

/** 队列中的一行：患者、时段与状态，到诊状态按钮与开始接诊。 */
@Composable
private fun ClinicQueueRow(
    encounter: Encounter,
    model: DoctorViewModel,
    scope: CoroutineScope,
    starting: MutableState<Boolean>,
    message: MutableState<String?>,
    onStartLive: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(encounter.patient.name, 40)
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text("${encounter.patient.name} · ${encounter.patient.metaLine}", color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
            Text("${encounter.slot} · ${encounter.reason}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
        StatusPill(encounter.status.label, encounter.status.tone())
    }
    Spacer(Modifier.height(6.dp))
    Text("到诊：${encounter.arrival.label}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
    // 只在未结束的就诊上改到诊状态；是否允许由仓库的状态机判定，不允许时显示原因。
    if (encounter.status == EncounterStatus.WAITING || encounter.status == EncounterStatus.CANCELLED) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Offers every arrival status except the current one. markArrival's returned string
            // becomes the message, and null clears it.
            ArrivalStatus.values().filter { it != encounter.arrival }.forEach { status ->
                Text(
                    status.label,
                    color = DoctorPalette.gold,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.clickable { message.value = model.markArrival(encounter.id, status) }.padding(4.dp),
                )
            }
        }
    }
    if (encounter.status == EncounterStatus.WAITING) {
        Spacer(Modifier.height(6.dp))
        // The label and enabled state follow the shared flag, so all rows show "处理中…" during any
        // start.
        GhostButton(if (starting.value) "处理中…" else "开始接诊", enabled = !starting.value) {
            // The previous error is cleared before a new start so a stale message does not remain.
            message.value = null
            scope.launch { startEncounterAndReport(starting, message, model, encounter, onStartLive) }
        }
    }
}

/** 现场加号登记弹窗：姓名、年龄、性别与主诉，登记后进入候诊队列。 */
@Composable
private fun WalkInDialog(model: DoctorViewModel, scope: CoroutineScope, onDone: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val age = remember { mutableStateOf("") }
    // Defaults to the first entry of the gender list used below.
    val gender = remember { mutableStateOf("女") }
    val reason = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    SecureAlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(
                onClick = {
                    saving.value = true
                    scope.launch {
                        // registerWalkIn runs on the IO dispatcher and returns an error string, or
                        // null on success.
                        val err = withContext(Dispatchers.IO) { model.registerWalkIn(name.value, age.value, gender.value, reason.value) }
                        // The flag is cleared before the result is checked, so after an error the
                        // confirm button works again for a retry.
                        saving.value = false
                        if (err == null) onDone() else error.value = err
                    }
                },
                enabled = !saving.value,
                content = ComposableSingletonsClinicScreenKt.registerAndQueueButtonText,
            )
        },
        dismissButton = { TextButton(onClick = onDone, content = ComposableSingletonsClinicScreenKt.cancelButtonText) },
        title = ComposableSingletonsClinicScreenKt.walkInDialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                DoctorField("姓名", name.value) { name.value = it }
                // Keeps only digits and at most three of them. For example, "4a5" becomes "45" and
                // "1234" becomes "123".
                DoctorField("年龄", age.value) { age.value = it.filter { c -> c.isDigit() }.take(3) }
                val genders = listOf("女", "男")
                // gender is only ever set from this list or its default, so indexOf returns 0 or 1
                // and never -1.
                SegmentedPills(genders, genders.indexOf(gender.value)) { gender.value = genders[it] }
                DoctorField("主诉 / 加号原因", reason.value, placeholder = "如：失眠两周") { reason.value = it }
                error.value?.let { Text(it, color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall) }
            }
        },
    )
}
