/*
 * Renders the doctor's care-message screen. It loads message templates and care threads on
 * Dispatchers.IO, shows a chip picker when there is more than one thread, draws the selected
 * thread's messages as bubbles coloured by sender role, and sends a new message for that thread.
 * All state is held in remembered Compose values local to the screen, and every network call runs
 * in the composition's coroutine scope. The local reload function is the main path that replaces
 * the thread list and settles the selection; picking a thread calls it, and a successful send
 * refetches the list itself. On first composition the templates are fetched before the first
 * reload starts.
 */
package com.vellatra.doctor.ui.feature.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.BoundaryNotice
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.TemplateChipRow
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 照护消息页：查看患者会话记录，并向选中会话发送随访消息。
 */
@Composable
fun CareMessageScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // reload or send still in flight then never writes its results back.
    val scope = rememberCoroutineScope()
    // Plain remember keeps these values across recompositions only, not across activity
    // recreation; there the screen starts again from an empty list with loading set to true.
    var threads by remember { mutableStateOf<List<RemoteClinicalApi.RemoteCareThread>>(emptyList()) }
    var templates by remember { mutableStateOf<List<RemoteClinicalApi.RemoteMessageTemplate>>(emptyList()) }
    // Null means no thread is chosen yet. The rendered thread falls back to the first one, so a
    // null or stale id still shows something whenever the list is not empty.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var composerBody by remember { mutableStateOf("") }
    // Holds a template id only while the body text is exactly the picked template; any edit to the
    // field clears it.
    var composerTemplateId by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var featureUnavailable by remember { mutableStateOf(false) }
    var sendFeedback by remember { mutableStateOf<String?>(null) }

    // The default for select is evaluated at call time, so a plain reload() keeps whichever thread
    // is selected at that moment. Each call launches its own coroutine, so overlapping reloads can
    // finish in any order and the last one to finish wins.
    fun reload(select: String? = selectedId, markRead: Boolean = true) {
        scope.launch {
            loading = true
            // Cleared at the start so the unavailable notice goes away once a later fetch
            // succeeds.
            featureUnavailable = false
            // Only the first fetch keeps its failure as a Result. A failure here clears the list and
            // selection instead of leaving stale threads on screen.
            val result = withContext(Dispatchers.IO) {
                reloadCareThreadsResult(vm)
            }
            result.onFailure { error ->
                featureUnavailable = error is RemoteClinicalApi.FeatureUnavailableException
                threads = emptyList()
                selectedId = null
            }
            result.onSuccess { list ->
                threads = list
                // Keeps the requested thread if it is still in the list, otherwise falls back to
                // the first thread. For ids [a, b], a request for c selects a; an empty list gives
                // null.
                val nextSelected = list.firstOrNull { it.threadId == select }?.threadId
                    ?: list.firstOrNull()?.threadId
                val activeThread = list.firstOrNull { it.threadId == nextSelected }
                selectedId = nextSelected
                // Marks the shown thread read and then fetches the list again so the unread counts
                // reflect it. Both calls swallow their own errors; if the second fetch fails, the
                // list from the first fetch stays.
                if (markRead && activeThread != null) {
                    withContext(Dispatchers.IO) {
                        runCatching { markCareThreadRead(vm, activeThread) }
                    }
                    withContext(Dispatchers.IO) {
                        runCatching { reloadCareThreads(vm) }
                    }.onSuccess { threads = it }
                }
                // On success, loading ends only after the mark-read round trip, so the empty state
                // keeps its loading title until then.
                loading = false
            }
            // Ends loading on the failure path, which the onSuccess block above never reaches.
            if (result.isFailure) loading = false
        }
    }

    // The Unit key runs this once per entry into composition. A failed template fetch leaves an
    // empty template row, and the thread load always waits for the template fetch to finish.
    LaunchedEffect(Unit) {
        templates = withContext(Dispatchers.IO) {
            runCatching { loadCareTemplates(vm) }.getOrDefault(emptyList())
        }
        reload()
    }

    // Resolves the thread to render from selectedId, with the same first-thread fallback as
    // reload. It is null only when the list is empty.
    val thread = threads.firstOrNull { it.threadId == selectedId } ?: threads.firstOrNull()
    // Sums unread counts across all threads, 0 for an empty list. It drives both the top-bar
    // subtitle and the picker's pill tone.
    val unreadTotal = threads.sumOf { it.unreadCount }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper),
    ) {
        DoctorTopBar(
            title = "照护消息",
            subtitle = if (unreadTotal > 0) "患者未读 $unreadTotal 条" else "与患者端同一条消息记录",
            onBack = onBack,
        )
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This boundary notice is always the first item, whatever the loading or error state.
            item {
                BoundaryNotice(
                    message = "医生侧仅负责随访沟通、复诊建议与结构化提醒；不替代患者本人完成必须线下完成的确认。",
                )
            }
            // Shown instead of the empty state. The branch further down skips the empty card while
            // this flag is set.
            if (featureUnavailable) {
                item {
                    BoundaryNotice(
                        message = "当前科室或审批范围暂不可用照护消息模块，请联系理疗科管理员。",
                        background = DoctorPalette.liveSoft,
                    )
                }
            }
            // The picker appears only for two or more threads; a single thread is shown directly
            // with no chip.
            if (threads.size > 1) {
                item {
                    SectionCard(
                        title = "会话",
                        trailing = {
                            StatusPill(
                                text = "${threads.size} 个 · 未读 $unreadTotal",
                                tone = if (unreadTotal > 0) PillTone.Gold else PillTone.Neutral,
                            )
                        },
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            threads.forEach { item ->
                                val isSelected = item.threadId == thread?.threadId
                                val unread = if (item.unreadCount > 0) " · 未读 ${item.unreadCount}" else ""
                                Text(
                                    text = item.subjectId.takeLast(6) + " · ${item.messages.size} 条$unread",
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(DoctorShape.tag))
                                        .background(if (isSelected) DoctorPalette.jadeSoft else DoctorPalette.card)
                                        .clickable {
                                            // Updates the selection at once so the chip highlights
                                            // before any network work. The composer and feedback
                                            // are cleared so a draft written for one thread is
                                            // never sent to another.
                                            selectedId = item.threadId
                                            composerTemplateId = ""
                                            composerBody = ""
                                            sendFeedback = null
                                            // Marks the clicked thread read here, then reloads
                                            // with markRead set to false so reload does not mark
                                            // it a second time. The reload launches a separate
                                            // coroutine and returns at once.
                                            scope.launch {
                                                withContext(Dispatchers.IO) {
                                                    markCareThreadRead(vm, item)
                                                }
                                                reload(item.threadId, markRead = false)
                                            }
                                        }
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (isSelected) DoctorPalette.jade else DoctorPalette.inkSoft,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
            // While the first load is running, the list is empty, so this card doubles as the
            // loading indicator and only its title changes when loading ends.
            if (thread == null && !featureUnavailable) {
                item {
                    SectionCard(title = "照护消息") {
                        EmptyState(
                            icon = Icons.Default.Email,
                            title = if (loading) "正在加载…" else "暂无照护会话",
                            message = "在诊前简报或复诊页发送结构化随访建议后，会话会出现在这里。",
                        )
                    }
                }
            } else if (thread != null) {
                item {
                    SectionCard(
                        title = "消息记录",
                        trailing = {
                            StatusPill(
                                text = "就诊 ${thread.encounterId.takeLast(8)} · ${thread.messages.size} 条",
                                tone = PillTone.Neutral,
                            )
                        },
                    ) {
                        if (thread.messages.isEmpty()) {
                            Text(
                                text = "该会话暂无消息。",
                                style = MaterialTheme.typography.bodySmall,
                                color = DoctorPalette.inkFaint,
                            )
                        }
                        thread.messages.forEach { message ->
                            val role = message.senderRole.lowercase()
                            val isDoctor = role == "doctor"
                            val isAssistant = role == "opc" || role == "case_owner" || role == "caseowner"
                            val label = when {
                                isDoctor -> "医生"
                                isAssistant -> "照护助手"
                                role == "patient" || role == "user" -> "患者"
                                role.isBlank() -> "对方"
                                else -> "其他角色"
                            }
                            // The sharper 4dp corner sits at the bottom on the sender's side:
                            // bottom end for the doctor's right-aligned bubbles, bottom start for
                            // everyone else.
                            val bubbleShape = RoundedCornerShape(
                                topStart = 14.dp,
                                topEnd = 14.dp,
                                bottomStart = if (isDoctor) 14.dp else 4.dp,
                                bottomEnd = if (isDoctor) 4.dp else 14.dp,
                            )
                            // The outer full-width column only sets alignment, so doctor bubbles
                            // sit at the right edge and all others at the left.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                horizontalAlignment = if (isDoctor) Alignment.End else Alignment.Start,
                            ) {
                                // The bubble takes 88% of the row width, which leaves a gap on the
                                // side opposite its alignment.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth(0.88f)
                                        .clip(bubbleShape)
                                        .background(
                                            when {
                                                isDoctor -> DoctorPalette.jadeSoft
                                                isAssistant -> DoctorPalette.goldSoft
                                                else -> DoctorPalette.inkWashSoft
                                            },
                                        )
                                        .border(
                                            1.dp,
                                            when {
                                                isDoctor -> DoctorPalette.jade.copy(alpha = 0.12f)
                                                isAssistant -> DoctorPalette.gold.copy(alpha = 0.20f)
                                                else -> DoctorPalette.line
                                            },
                                            bubbleShape,
                                        )
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            text = label,
                                            style = MaterialTheme.typography.labelSmall,
                                            color = when {
                                                isDoctor -> DoctorPalette.jade
                                                isAssistant -> DoctorPalette.gold
                                                else -> DoctorPalette.inkSoft
                                            },
                                        )
                                        // Assistant messages always carry a pill marking them as
                                        // not a clinical judgement.
                                        if (isAssistant) {
                                            Spacer(Modifier.width(6.dp))
                                            StatusPill(text = "非临床判断", tone = PillTone.Neutral)
                                        }
                                        // The unread pill applies to patient, blank and
                                        // unrecognised roles whose readAt is null; doctor and
                                        // assistant messages never show it.
                                        if (!isDoctor && !isAssistant && message.readAt == null) {
                                            Spacer(Modifier.width(6.dp))
                                            StatusPill(text = "未读", tone = PillTone.Gold)
                                        }
                                    }
                                    Text(
                                        text = message.body,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = DoctorPalette.ink,
                                        modifier = Modifier.padding(top = 2.dp),
                                    )
                                    // Keeps the first 16 characters of createdAt and turns any T
                                    // among them into a space. For a timestamp in the usual
                                    // date-T-time form, this leaves the date and the time to the
                                    // minute.
                                    Text(
                                        text = message.createdAt.take(16).replace("T", " "),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = DoctorPalette.inkFaint,
                                        modifier = Modifier.padding(top = 2.dp),
                                    )
                                }
                            }
                        }
                    }
                }
                item {
                    SectionCard(title = "发送照护消息") {
                        // Chips are labelled by template body. A pick maps the body back to the
                        // first template with that exact body, so templates with duplicate bodies
                        // all send the first one's id.
                        TemplateChipRow(
                            labels = templates.map { it.body },
                            label = "结构化模板",
                            onPick = { body ->
                                composerBody = body
                                composerTemplateId = templates.firstOrNull { it.body == body }?.templateId ?: ""
                            },
                        )
                        Spacer(Modifier.height(8.dp))
                        DoctorField(
                            label = "内容",
                            value = composerBody,
                            placeholder = "只写随访安排、用药提醒或复诊建议；诊断与处方请走医案/处方流程。",
                            onValueChange = {
                                composerBody = it
                                if (composerTemplateId.isNotBlank()) composerTemplateId = ""
                            },
                        )
                        Spacer(Modifier.height(8.dp))
                        // The button is enabled when no send is running and there is either body
                        // text or a template id. The onClick guard repeats this check for clicks
                        // that land before recomposition disables the button.
                        PrimaryButton(
                            text = if (sending) "发送中…" else "发送",
                            enabled = !sending && (composerBody.isNotBlank() || composerTemplateId.isNotBlank()),
                            onClick = {
                                if (sending || (composerBody.isBlank() && composerTemplateId.isBlank())) return@PrimaryButton
                                sending = true
                                sendFeedback = null
                                scope.launch {
                                    // Both values are read before the first suspension, so edits
                                    // made while the request runs do not change what is sent. The
                                    // body is trimmed, and a blank template id becomes an empty
                                    // string in the call.
                                    val template = composerTemplateId.takeIf { it.isNotBlank() }
                                    val body = composerBody.trim()
                                    val result = withContext(Dispatchers.IO) {
                                        // A returned error text counts as a failed send.
                                        runCatching {
                                            // The thread here is the one rendered when the button
                                            // was composed, so the message goes to its subject and
                                            // encounter ids.
                                            vm.sendCareMessage(thread.subjectId, thread.encounterId, body, template.orEmpty())
                                                ?.let { error(it) }
                                        }
                                    }
                                    // After a successful send, the composer is cleared and the
                                    // list is fetched again so the new message shows up. The
                                    // selection is left alone, and a failed refetch keeps the old
                                    // list.
                                    result.onSuccess {
                                        composerBody = ""
                                        composerTemplateId = ""
                                        sendFeedback = "已发送"
                                        withContext(Dispatchers.IO) {
                                            runCatching { reloadCareThreads(vm) }
                                        }.onSuccess { threads = it }
                                    }
                                    // If the error has no message, the feedback stays null and
                                    // nothing is shown for the failure.
                                    result.onFailure { error ->
                                        sendFeedback = error.message
                                    }
                                    // Runs after either branch, and on success only after the
                                    // refetch, so the button stays in its sending state until the
                                    // list has refreshed.
                                    sending = false
                                }
                            },
                        )
                        // The text is green only when it starts with the sent confirmation; any
                        // other text, such as an error message, uses the risk colour.
                        if (sendFeedback != null) {
                            Text(
                                text = sendFeedback!!,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (sendFeedback!!.startsWith("已发送")) {
                                    DoctorPalette.jade
                                } else {
                                    DoctorPalette.risk
                                },
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                        // This line is always shown under the composer, whether or not a message
                        // has been sent.
                        Text(
                            text = "服务端会拦截诊断结论、处方与调药指令；急症请电话或急诊处理。",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            }
        }
    }
}
