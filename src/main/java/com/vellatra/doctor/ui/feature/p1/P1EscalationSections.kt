/*
 * Renders Jetpack Compose cards for a doctor's escalation work: refill requests, emergency triage
 * export, a gated draft export, advice read receipts with escalation, lost-contact follow-up,
 * red-flag handling, standard-update acknowledgement and weekly QC sampling. Each card gets its
 * list from P1DemoStores, either by collecting a StateFlow or by loading with a Context under a
 * counter key that is bumped to reload. The user's pick is kept in remembered state, and a
 * SecureAlertDialog stays open while that pick is non-null. Decisions go back through P1DemoStores
 * calls that return null or a message, and the card shows the message in an InfoBanner whose tone
 * depends on its text. Advice cards can also pull advices through DoctorViewModel.loadAdvices on
 * Dispatchers.IO and merge them into the store.
 */
package com.vellatra.doctor.ui.feature.p1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.BrandLogo
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.P1DemoStores
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import com.vellatra.doctor.data.P1DemoStores.LostContactRisk
import com.vellatra.doctor.data.P1DemoStores.LostContactStatus
import androidx.compose.runtime.MutableState
import kotlin.text.startsWith
import kotlin.text.takeLast
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.VisitRecord
import androidx.compose.ui.text.TextStyle
import com.vellatra.doctor.data.P1DemoStores.ExportDataType
import com.vellatra.doctor.data.P1DemoStores.ExportMode

/**
 * Lists at most six refill requests from the store; approve and reject buttons on pending ones
 * open a dialog that needs a reason. There is an overload of the same name that takes a Context,
 * so call sites choose between them by their arguments.
 */
@Composable
fun RefillTodoSection() {
    val context = LocalContext.current
    val refills by P1DemoStores.refills.collectAsState()
    // Recomputed on every recomposition from the collected list and used only for the trailing
    // pill, so it counts pending requests beyond the six rows shown. For example, nine requests
    // with seven pending show six rows and "7 待审".
    val pending = refills.filter { it.status == P1DemoStores.RefillStatus.PENDING }
    // A non-null value opens the decision dialog below; a button sets it last, after approve and
    // decision.
    var selected by remember { mutableStateOf<P1DemoStores.RefillRequest?>(null) }
    // Chooses the dialog title, the placeholder and the flag passed to decideRefill; each row
    // button overwrites it before opening.
    var approve by remember { mutableStateOf(true) }
    var decision by remember { mutableStateOf("") }
    // Last outcome or validation text, shown in the banner at the bottom of the card; it stays
    // until replaced.
    var toast by remember { mutableStateOf<String?>(null) }

    SectionCard(
        title = "续方申请",
        trailing = {
            StatusPill("${pending.size} 待审", if (pending.isEmpty()) PillTone.Neutral else PillTone.Gold)
        },
    ) {
        Text(
            "患者随访窗内申请 → 审适宜性 → 同意/拒绝须填原因。申请通道未接入，本机不生成示例申请，也不发真短信。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(8.dp))
        // Shown only when the store has no requests at all; when every request is decided, the
        // decided rows still appear instead of this text.
        if (refills.isEmpty()) {
            Text("暂无续方申请。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
        }
        // Rows follow store order and only the first six are drawn; later requests stay hidden
        // without any notice.
        refills.take(6).forEach { r ->
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // takeLast(6) shows the last six characters of the id, or the whole id if it
                    // is shorter.
                    Text("${r.patientName} · 处方尾号 ${r.rxId.takeLast(6)}", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                    // The when is exhaustive over the three RefillStatus values with no else
                    // branch, so adding a status to the enum makes this line fail to compile until
                    // it gets a label and tone.
                    val (lb, tone) = when (r.status) {
                        P1DemoStores.RefillStatus.PENDING -> "待审" to PillTone.Gold
                        P1DemoStores.RefillStatus.APPROVED -> "已同意" to PillTone.Jade
                        P1DemoStores.RefillStatus.REJECTED -> "已拒绝" to PillTone.Risk
                    }
                    StatusPill(lb, tone)
                }
                Text(r.reason, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
                // The decision part is appended only when decisionReason is non-null; otherwise
                // only the request time is shown.
                Text(
                    "申请于 ${r.requestedAt}" + (r.decisionReason?.let { " · 决定：$it" } ?: ""),
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
                // Only pending rows get buttons. Each button clears the reason text so the dialog
                // never opens with text typed for another request.
                if (r.status == P1DemoStores.RefillStatus.PENDING) {
                    Spacer(Modifier.height(6.dp))
                    GhostButton("拒绝", onClick = { approve = false; decision = ""; selected = r })
                    Spacer(Modifier.height(6.dp))
                    PrimaryButton("同意续方", onClick = { approve = true; decision = ""; selected = r })
                }
                // Approved rows only get a note that no prescription was created; nothing further
                // happens here.
                if (r.status == P1DemoStores.RefillStatus.APPROVED) {
                    Text(
                        "本机记录：同意后需新建就诊或同路径续签，再进入审方。未自动开方、未发短信。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.jade,
                    )
                }
            }
        }
        // Tone is chosen by prefix: text starting with "已" or "本机已" is jade, anything else gold.
        // Both success toasts start with "已", while "请填写原因" and any error returned by decideRefill
        // show gold unless they happen to start that way.
        toast?.let { InfoBanner(it, if (it.startsWith("已") || it.startsWith("本机已")) PillTone.Jade else PillTone.Gold) }
    }

    // The dialog sits outside the card and stays open while `selected` is non-null. A blank reason
    // only sets the toast, and `selected` is cleared only after decideRefill has recorded the
    // decision.
    selected?.let { r ->
        SecureAlertDialog(
            onDismissRequest = { selected = null },
            title = { Text(if (approve) "同意续方" else "拒绝续方") },
            text = {
                Column {
                    // The dialog names the request from the captured r, so it keeps the request
                    // chosen at click time even if the store list changes while the dialog is
                    // open.
                    Text("${r.patientName} · 处方尾号 ${r.rxId.takeLast(6)}", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // The typed reason is only checked with isBlank on confirm, so text made only
                    // of spaces is refused, and the reason is passed to decideRefill without
                    // trimming.
                    OutlinedTextField(value = decision, onValueChange = { decision = it },
                        label = { Text("原因（必填）") }, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(if (approve) "适宜续方：症状平稳、随访窗内…" else "不宜续方：需实体复诊…") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (decision.isBlank()) { toast = "请填写原因"; return@TextButton }
                    val err = P1DemoStores.decideRefill(context, r.id, approve, decision)
                    if (err != null) { toast = err; return@TextButton }
                    toast = if (approve) "已记录：同意。未开方、未发短信；患者端改由“即时补方”申请。"
                    else "已记录：拒绝。"
                    selected = null
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("取消") } },
        )
    }
}

/**
 * Shows the fixed suggested-department text and a demo export button whose returned string is
 * shown in a banner. It also hosts the draft-export gate dialog.
 */
@Composable
fun EmergencyGuardSection() {
    // Holds the string last returned by tryExportEmergencyAsPickupMock; it stays null until the
    // first press.
    var last by remember { mutableStateOf<String?>(null) }
    SectionCard(
        title = "急症强制分流",
        trailing = { StatusPill("已就绪", PillTone.Jade) },
    ) {
        // The gate dialog for drafts set by DraftExportSection is composed here, so a pending
        // draft becomes visible only while this section is on screen.
        TriageExportConfirmDialog()
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandLogo(48)
            Spacer(Modifier.width(10.dp))
            // The banner sits in the logo row and appears only after the first press.
            last?.let { InfoBanner(it, PillTone.Info) }
        }
        Text(
            P1DemoStores.EMERGENCY_SUGGESTED_DEPT,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(10.dp))
        // Each press replaces the banner text with the newest return value; earlier results are
        // not kept.
        GhostButton(
            "演示：导出急症分流数据",
            onClick = { last = P1DemoStores.tryExportEmergencyAsPickupMock() },
        )
    }
}

/**
 * Collects demo patient fields, an export channel and data types, validates them, and puts a
 * DraftExport into the store's pending draft. TriageExportConfirmDialog watches that draft and
 * shows it.
 */
@Composable
fun DraftExportSection() {
    var name by remember { mutableStateOf("张三") }
    var age by remember { mutableStateOf("56") }
    var dx by remember { mutableStateOf("慢性阻塞性肺疾病（演示）") }
    var rx by remember { mutableStateOf("魔芋花月真君微细胞（演示）") }
    // Starts on the local demo channel; the two chips below switch it.
    var mode by remember { mutableStateOf(ExportMode.P1_DEMO) }
    // Starts with only PRESCRIPTION selected, which is the only selection that passes the check on
    // the confirm button.
    var types by remember { mutableStateOf<Set<ExportDataType>>(setOf(ExportDataType.PRESCRIPTION)) }
    var toast by remember { mutableStateOf<String?>(null) }

    // The card has no trailing slot, unlike the other sections in this file.
    SectionCard(title = "草稿导出") {
        // Field draws its text field with enabled = false, so these four values stay at the
        // remembered defaults unless code changes them.
        Field("患者姓名", name) { name = it }
        Field("年龄", age) { age = it }
        Field("诊断", dx) { dx = it }
        Field("处方", rx) { rx = it }

        Text("导出渠道", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
        Spacer(Modifier.height(6.dp))
        // The two chips work as a single-choice group: each one sets mode, and each is selected
        // only when mode equals its own value.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = mode == ExportMode.P1_DEMO, onClick = { mode = ExportMode.P1_DEMO }, label = { Text("本机演示") })
            FilterChip(selected = mode == ExportMode.P4_MOCK, onClick = { mode = ExportMode.P4_MOCK }, label = { Text("取药预览") })
        }

        Spacer(Modifier.height(10.dp))
        Text("导出数据类型（默认仅文本，最小必要）", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
        Spacer(Modifier.height(6.dp))
        // One checkbox row per ExportDataType entry, in enum order. Each toggle replaces the
        // immutable set with types + t or types - t, so Compose sees a new value and recomposes.
        ExportDataType.entries.forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = t in types,
                    onCheckedChange = {
                        types = if (it) types + t else types - t
                    },
                )
                Text(t.title, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(8.dp))
        // toIntOrNull yields null for anything that is not a whole number, so "56" passes 56 to
        // classifyRisk and "56岁" passes null. The caption is recomputed on every recomposition.
        val riskCaption = "风险分层：" + P1DemoStores.classifyRisk(age.toIntOrNull()).title
        InfoCaption(riskCaption)

        // Text containing "失败" or "请" is gold and any other text is jade.
        toast?.let { InfoBanner(it, if (it.contains("失败") || it.contains("请")) PillTone.Gold else PillTone.Jade) }

        Spacer(Modifier.height(12.dp))
        // Checks run in a fixed order and stop at the first failure: name and numeric age, then at
        // least one type, then only PRESCRIPTION. For example, a blank name with extra types
        // reports only the name message. On success the toast is left as it was and the draft goes
        // to the store.
        PrimaryButton("打开守门确认", onClick = {
            val ageInt = age.toIntOrNull()
            if (name.isBlank() || ageInt == null) {
                toast = "请填写姓名与数字年龄"
                return@PrimaryButton
            }
            if (types.isEmpty()) { toast = "至少选择一项导出数据"; return@PrimaryButton }
            if (types.any { it != ExportDataType.PRESCRIPTION }) {
                // Any selected type other than PRESCRIPTION blocks the draft, even when
                // PRESCRIPTION is also selected.
                toast = "演示未大验证身份证级字段；除“仅文本”外请先关闭，维持最小必要导出"
                return@PrimaryButton
            }
            P1DemoStores.setPendingDraft(
                P1DemoStores.DraftExport(name, ageInt, dx, rx, mode, types.toList()),
            )
        })
    }
}

/**
 * Full-width text field with the label above its value; singleLine = false lets long values wrap.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        enabled = false,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        singleLine = false,
    )
}

@Composable
private fun InfoCaption(text: String) {
    // Small faint caption in the card's label style.
    Text(text, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
}

// Gate dialog for the draft set by DraftExportSection: it stays open while a draft is pending, and
// either button drops the draft. Nothing leaves the device.
@Composable
private fun TriageExportConfirmDialog() {
    // A non-null pending draft shows the dialog; setting it back to null from any button or from
    // dismiss hides it.
    val draft by P1DemoStores.pendingDraft.collectAsState()
    draft?.let { d ->
        SecureAlertDialog(
            onDismissRequest = { P1DemoStores.setPendingDraft(null) },
            title = { Text("导出守门确认") },
            text = {
                Text(
                    "${d.name} · ${d.age} 岁 · ${d.dx}\n处方：${d.rx}\n渠道：${d.mode.label} · ${d.types.joinToString("、") { it.title }}\n" +
                        "风险分层：${P1DemoStores.classifyRisk(d.age).title}。仅本机演示，不生成真实取药单。",
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            confirmButton = { TextButton(onClick = { P1DemoStores.setPendingDraft(null) }) { Text("确认") } },
            dismissButton = { TextButton(onClick = { P1DemoStores.setPendingDraft(null) }) { Text("取消") } },
        )
    }
}

/** Text styles of the demo cards. */
private object P1DemoUi {
    /**
     * Must be composable because it reads MaterialTheme.typography, which comes from a composition
     * local.
     */
    @Composable
    fun explainStyle(): TextStyle = MaterialTheme.typography.labelSmall.copy(color = DoctorPalette.inkFaint)
}

// One row of the advice audit list: what failed and what to do next.
@Composable
private fun AuditRow(title: String, detail: String, tone: PillTone) {
    // The pill on the left gives the title and tone, and the detail text fills the rest of the
    // row.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        StatusPill(title, tone)
        Spacer(Modifier.width(6.dp))
        Text(detail, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
    }
}

/**
 * Overload of RefillTodoSection that loads open refill and return requests from local storage
 * through loadOpenAsDoctorList, instead of collecting a flow. It needs a Context, and RequiresApi
 * makes lint demand an API check at call sites below KitKat.
 */
@RequiresApi(Build.VERSION_CODES.KITKAT)
@Composable
fun RefillTodoSection(context: Context) {
    var selected by remember { mutableStateOf<P1DemoStores.OpenRequest?>(null) }
    // A counter used only as the remember key below; raising it forces the list to reload after a
    // decision.
    val versionTick = remember { mutableStateOf(0) }
    // The loader runs during composition and again only when versionTick changes, so changes to
    // local storage made elsewhere appear only after the next decision in this card.
    val requests = remember(versionTick.value) { P1DemoStores.loadOpenAsDoctorList(context) }
    var decisionNote by remember { mutableStateOf("") }
    // Defaults to false; each request's two buttons overwrite it before the panel appears.
    var approveFlag by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    Card(shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("待办：续方与退药申请（Demo）", style = MaterialTheme.typography.titleMedium)
            Text("患者端提交后写入本机；点此处处理 → 同意/拒绝 → 记录变更。无远程推送。", style = P1DemoUi.explainStyle())
            if (requests.isEmpty()) {
                Text("暂无待处理。（可在患者端「续方 / 退药申请」提交测试）", style = P1DemoUi.explainStyle())
            }
            // Type "REFILL" is labelled 续方, and any other type string is labelled 退药; the summary
            // shows only the first eight characters of medicineOrReason.
            for (req in requests) {
                val label = if (req.type == "REFILL") "续方" else "退药"
                Text("$label · ${req.medicineOrReason.take(8)}")
                // Selecting a request pre-sets the decision and clears any previous note
                Button(
                    onClick = { selected = req; approveFlag = false; decisionNote = "" },
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("拒绝 (Demo)") }
                // Same as the reject button except that approveFlag is set to true.
                Button(
                    onClick = { selected = req; approveFlag = true; decisionNote = "" },
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("同意 (Demo)") }
            }
            // Copied into a local val because a delegated var cannot be smart-cast to non-null.
            val sel = selected
            if (sel != null) {
                // The panel shows the full request id and the full medicine or reason text, unlike
                // the eight-character summary in the list.
                Text("处理：${if (sel.type == "REFILL") "续方" else "退药"} · ${sel.id}", style = P1DemoUi.explainStyle())
                Text("药/原因: ${sel.medicineOrReason}", style = P1DemoUi.explainStyle())
                OutlinedTextField(
                    value = decisionNote,
                    onValueChange = { decisionNote = it },
                    label = { Text("备注（可选）") },
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(10.dp)
                )
                Text("同意续方/退药？（同意=是）", style = P1DemoUi.explainStyle())
                // Passes the note as typed, so an empty note is accepted here, unlike the other
                // refill card, which requires a reason. An error string is shown as the message
                // and leaves the panel open on the same request.
                TextButton(
                    onClick = {
                        val err = P1DemoStores.decideRefill(context, sel.id, approveFlag, decisionNote)
                        if (err != null) message = err
                        else {
                            // The message survives the reload, because message is its own state
                            // and does not depend on versionTick.
                            message = if (approveFlag) "已同意（本机记录）：请新建就诊或同路径续签，再审方。" else "已拒绝（仅本机记录）。"
                            // Clearing the selection hides the panel but keeps the result message
                            // on screen; the tick reloads the list, which leaves the decided request out.
                            selected = null
                            versionTick.value++
                        }
                    }
                ) { Text("执行（写入本机记录）") }
                // Closing also clears the message, unlike a successful execute, which keeps it.
                Button(onClick = { selected = null; message = "" }, modifier = Modifier.fillMaxSize(), shape = RoundedCornerShape(10.dp)) { Text("关闭") }
            }
            // An empty string means no message; it is never null.
            if (message.isNotEmpty()) {
                Text(message, style = P1DemoUi.explainStyle(), modifier = Modifier.fillMaxSize())
            }
        }
    }
}

@RequiresApi(Build.VERSION_CODES.KITKAT)
@Composable
fun AppealTodoSection(context: Context) {
}

/**
 * 全局逾期医嘱 + 升级
 */
@Composable
fun AdviceAckSection(model: DoctorViewModel? = null) {
    // The context is read during composition because the click lambdas and the effect below cannot
    // read composition locals.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val receipts by P1DemoStores.adviceReceipts.collectAsState()
    // snack holds the banner text, warn its tone, and syncing the loading flag shared by every
    // sync button in this card.
    var snack by remember { mutableStateOf<String?>(null) }
    var warn by remember { mutableStateOf(false) }
    var syncing by remember { mutableStateOf(false) }
    // pending holds receipts with no ackAt; overdue is the subset that isAdviceOverdue flags. Both
    // are recomputed on every recomposition.
    val pending = receipts.filter { it.ackAt == null }
    val overdue = pending.filter { P1DemoStores.isAdviceOverdue(it) }

    // The Unit key makes hydration run once each time the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        P1DemoStores.hydrateAdviceReceipts(context)
    }

    SectionCard(
        title = "待确认医嘱",
        trailing = {
            // Overdue takes precedence over the plain unread count
            StatusPill(
                text = when {
                    // Branch order matters: an empty list wins, then any overdue, then all read,
                    // then the unread count. For example, five receipts with two unread and one
                    // overdue give "1 逾期" with Risk tone.
                    receipts.isEmpty() -> "未记录"
                    overdue.size > 0 -> "${overdue.size} 逾期"
                    pending.size == 0 -> "全部已读"
                    else -> "${pending.size} 未读"
                },
                tone = when {
                    // The tone branches repeat the text branches in the same order, so label and
                    // colour always agree.
                    receipts.isEmpty() -> PillTone.Neutral
                    overdue.size > 0 -> PillTone.Risk
                    pending.size == 0 -> PillTone.Jade
                    else -> PillTone.Gold
                },
            )
        },
    ) {
        // The failed-delivery count covers all receipts, read or not.
        Text(
            text = "逾期 ${overdue.size} 条 · 待读 ${pending.size} 条 · 推送失败 ${receipts.count { P1DemoStores.isAdviceDeliveryFailed(it) }}",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft,
        )
        // Every receipt with a failed delivery gets its own row, with no cap, unlike the overdue
        // buttons below.
        receipts.filter { P1DemoStores.isAdviceDeliveryFailed(it) }.forEach { r ->
            AuditRow("推送 #${r.adviceId}", "自动重试耗尽，请手机端同步后升级", PillTone.Risk)
        }
        // Only the first three overdue receipts get action buttons, two each: sync then escalate,
        // and local escalation only.
        overdue.take(3).forEach { receipt ->
            GhostButton(
                text = "督办并升级 · ${receipt.subjectId}",
                loading = syncing,
                onClick = {
                    scope.launch {
                        // syncing is shared, so while one sync runs every button that takes
                        // loading = syncing shows as loading.
                        syncing = true
                        // Without a model the remote list is empty, which leads straight to local
                        // escalation below.
                        val remote = if (model != null) {
                            withContext(Dispatchers.IO) {
                                // runCatching turns any exception from loadAdvices into an empty
                                // list, so an unreachable server is handled the same as one with
                                // no data and escalation goes ahead.
                                runCatching {
                                    model.loadAdvices(receipt.subjectId)
                                }.getOrDefault(emptyList())
                            }
                        } else {
                            emptyList()
                        }
                        // Only a non-empty result is merged, so a failed fetch leaves the local
                        // receipts as they were.
                        if (remote.isNotEmpty()) {
                            P1DemoStores.mergeServerAdvices(context, remote)
                        }
                        // warn is true unless the server list has this exact adviceId with ackAt
                        // set. For example, if the server returns only advice A as read and this
                        // receipt is advice B, warn is true and B is escalated.
                        warn = remote.none { it.adviceId == receipt.adviceId && it.ackAt != null }
                        snack = if (warn) {
                            // The banner shows whatever string escalateOverdueAdvice returns, and
                            // the gold tone comes from warn.
                            P1DemoStores.escalateOverdueAdvice(context, receipt.adviceId)
                        } else {
                            "服务器已同步为已读"
                        }
                        // Reset at the end of the coroutine body.
                        syncing = false
                    }
                },
            )
            // Escalates at once without a server check and leaves warn unchanged, so the banner
            // keeps the tone of the last sync.
            GhostButton(
                text = "本机记录督办 · ${receipt.subjectId}",
                onClick = { snack = P1DemoStores.escalateOverdueAdvice(context, receipt.adviceId) },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton(
                text = "从服务器同步",
                loading = syncing,
                modifier = Modifier.weight(1f),
                onClick = {
                    scope.launch {
                        syncing = true
                        // pullServerAdvicesIntoReceipts runs on Dispatchers.IO and returns a
                        // count; with no model, the count is 0.
                        val added = withContext(Dispatchers.IO) {
                            model?.let { P1DemoStores.pullServerAdvicesIntoReceipts(context, it) } ?: 0
                        }
                        // Any count above zero reports how many were added; zero gives the
                        // fallback text.
                        snack = if (added > 0) "已同步 $added 条服务器医嘱" else "未模拟器可用的服务器医嘱"
                        syncing = false
                    }
                },
            )
        }
        // The tone follows warn, which only the sync-and-escalate button sets; the pull button and
        // the local escalation leave it as it was.
        snack?.let { InfoBanner(it, if (warn) PillTone.Gold else PillTone.Jade) }
    }
}

/**
 * 该会诊单医嘱送达状态
 */
@Composable
fun AdviceReceiptOnRecord(encounterId: String, model: DoctorViewModel? = null) {
    // Captured during composition for use in the effect and in the click coroutine.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val receipts by P1DemoStores.adviceReceipts.collectAsState()
    var snack by remember { mutableStateOf<String?>(null) }
    var warn by remember { mutableStateOf(false) }

    // Keyed on encounterId and model, so hydration and the server check rerun when either one
    // changes.
    LaunchedEffect(encounterId, model) {
        P1DemoStores.hydrateAdviceReceipts(context)
        // Reads the store's current value directly, after hydration, instead of the receipts
        // snapshot captured at composition. The first receipt for this encounter supplies the
        // subjectId.
        val subjectId = P1DemoStores.adviceReceipts.value.firstOrNull { it.encounterId == encounterId }?.subjectId
        // The server is queried only with a model and a non-blank subjectId; otherwise only
        // hydration happens.
        if (model != null && !subjectId.isNullOrBlank()) {
            val remote = withContext(Dispatchers.IO) {
                runCatching {
                    // Any exception is turned into an empty list, and an empty result is not
                    // merged.
                    model.loadAdvices(subjectId)
                }.getOrDefault(emptyList())
            }
            if (remote.isNotEmpty()) {
                P1DemoStores.mergeServerAdvices(context, remote)
            }
        }
    }

    // With no receipt for this encounter the function returns before drawing anything. The effect
    // above has already been launched, so hydration still runs, and a later recomposition can show
    // the card once a receipt arrives.
    val receipt = receipts.firstOrNull { it.encounterId == encounterId } ?: return

    SectionCard(
        title = "嘱咐已读回执",
        trailing = {
            StatusPill(
                text = if (receipt.ackAt != null) "患者已读" else "未读",
                tone = if (receipt.ackAt != null) PillTone.Jade else PillTone.Gold,
            )
        },
    ) {
        // Three cases: read and synced shows the ack time; read but localOnly adds a local-record
        // marker; unread shows the signing time.
        Text(
            text = when {
                receipt.ackAt != null && !receipt.localOnly -> "患者已读 · ${receipt.ackAt}"
                receipt.ackAt != null -> "患者已读 · ${receipt.ackAt}（本机记录）"
                else -> "未读 · 签署 ${receipt.signedAt}"
            },
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft,
        )
        // The sync button is offered only while the receipt is unread.
        if (receipt.ackAt == null) {
            Spacer(Modifier.height(6.dp))
            GhostButton(
                text = "同步已读状态",
                onClick = {
                    scope.launch {
                        if (model != null) {
                            val remote = withContext(Dispatchers.IO) {
                                runCatching {
                                    model.loadAdvices(receipt.subjectId)
                                }.getOrDefault(emptyList())
                            }
                            // Decided from the fetched list before merging, so the banner reflects
                            // the server's answer even if the merge changes the store afterwards.
                            val acked = remote.any { it.adviceId == receipt.adviceId && it.ackAt != null }
                            if (remote.isNotEmpty()) {
                                P1DemoStores.mergeServerAdvices(context, remote)
                            }
                            if (acked) {
                                snack = "服务器已同步为已读"
                                warn = false
                            } else {
                                // An empty list from a failed fetch and a server reply without an
                                // ack both end here, with gold tone.
                                snack = "服务器尚未读或不可达（本机记录：点「我已读」）"
                                warn = true
                            }
                        } else {
                            // Without a model no request is made and the banner explains that.
                            snack = "未登录，无法查询网关"
                            warn = true
                        }
                    }
                },
            )
        }
        snack?.let {
            Spacer(Modifier.height(6.dp))
            InfoBanner(it, if (warn) PillTone.Gold else PillTone.Jade)
        }
    }
}

// ---------- 失联风险 ----------

@Composable
internal fun LostContactSection() {
    val context = LocalContext.current
    // Kept as a State object rather than a delegate, so the list is read through .value wherever
    // it is needed.
    val risksState = P1DemoStores.lostContactRisks.collectAsState()
    // Counts only OPEN risks, for the pill; the list below shows every status.
    val open = risksState.value.filter { it.status == LostContactStatus.OPEN }
    var selected by remember { mutableStateOf<LostContactRisk?>(null) }
    // The handling the dialog will record; each of the three buttons sets it, and CONTACTED is
    // only the default.
    var contactStatus by remember { mutableStateOf(LostContactStatus.CONTACTED) }
    var note by remember { mutableStateOf("") }
    // Null until the first confirm; afterwards it holds the store's message or the fallback text.
    var infoMsg by remember { mutableStateOf<String?>(null) }

    SectionCard(
        title = "失联风险",
        trailing = {
            StatusPill(
                if (open.isEmpty()) "未记录" else "${open.size} 待跟进",
                if (open.isEmpty()) PillTone.Neutral else PillTone.Gold
            )
        }
    ) {
        Text(
            "连续 ≥3 次提醒无响应 → 日清可见。监测与短信通道未接入，本机不生成示例记录；照护助手可催收资料，不可代签/代开方。",
            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(8.dp))
        // Shown only when the store has no risks at all.
        if (risksState.value.isEmpty()) {
            Text(
                "暂无失联风险记录；未记录不代表无失联。",
                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall
            )
        }
        // Every risk is drawn, with no cap, unlike the six-row limit in the refill and red-flag
        // cards.
        risksState.value.forEach { risk ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "${risk.patientName} · 就诊尾号 ${risk.encounterId.takeLast(6)}",
                        color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall
                    )
                    StatusPill(
                        when (risk.status) {
                            LostContactStatus.OPEN -> "待跟进"
                            LostContactStatus.CONTACTED -> "已联系"
                            LostContactStatus.HANDED_OPC -> "已转照护助手"
                            LostContactStatus.WATCHING -> "继续观察"
                        },
                        when (risk.status) {
                            LostContactStatus.OPEN -> PillTone.Gold
                            LostContactStatus.CONTACTED -> PillTone.Jade
                            LostContactStatus.HANDED_OPC -> PillTone.Info
                            LostContactStatus.WATCHING -> PillTone.Neutral
                        }
                    )
                }
                // The missed-reminder count and the last contact time are shown exactly as stored.
                Text(
                    "未响应 ${risk.missedReminders} 次 · 末次 ${risk.lastContactAt}",
                    color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall
                )
                // The channel is always shown; the note is appended only when non-null.
                Text(
                    "${risk.channel}${risk.note?.let { " · $it" } ?: ""}",
                    color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall
                )
                // Only OPEN risks get action buttons; each selects the risk, sets the intended
                // status and clears the note so the dialog starts empty.
                if (risk.status == LostContactStatus.OPEN) {
                    Spacer(Modifier.height(6.dp))
                    GhostButton(
                        "标记已联系",
                        onClick = {
                            selected = risk
                            contactStatus = LostContactStatus.CONTACTED
                            note = ""
                        }
                    )
                    Spacer(Modifier.height(6.dp))
                    GhostButton(
                        "转照护助手跟进",
                        onClick = {
                            selected = risk
                            contactStatus = LostContactStatus.HANDED_OPC
                            note = ""
                        }
                    )
                    Spacer(Modifier.height(6.dp))
                    GhostButton(
                        "继续观察",
                        onClick = {
                            selected = risk
                            contactStatus = LostContactStatus.WATCHING
                            note = ""
                        }
                    )
                }
            }
        }
        // Same prefix rule as the refill card: text starting with "已" or "本机已" is jade, and
        // anything else, such as an error from actOnLostContact, is gold.
        infoMsg?.let {
            InfoBanner(
                it,
                if (it.startsWith("已") || it.startsWith("本机已")) PillTone.Jade else PillTone.Gold
            )
        }
    }

    // The dialog captures the selected risk, and confirming clears the selection whether or not
    // the store returned an error.
    selected?.let { risk ->
        SecureAlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        // Records the chosen handling locally and reports the outcome in the banner
                        infoMsg = P1DemoStores.actOnLostContact(context, risk.id, contactStatus, note.trim()) ?: "本机已记录"
                        selected = null
                    }
                ) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) { Text("取消") }
            },
            title = {
                Text(
                    when (contactStatus) {
                        // The else branch covers OPEN, which none of the buttons ever sets.
                        LostContactStatus.CONTACTED -> "标记已联系"
                        LostContactStatus.HANDED_OPC -> "转照护助手跟进"
                        LostContactStatus.WATCHING -> "继续观察"
                        else -> "失联处置"
                    }
                )
            },
            text = {
                Column {
                    Text(
                        "${risk.patientName} · 未响应 ${risk.missedReminders} 次",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The limits on the care assistant are shown only when handing off.
                    if (contactStatus == LostContactStatus.HANDED_OPC) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "照护助手仅可催收资料/预约/执行障碍；不可判断适宜性、确诊、开方、改药、代签。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // The note is trimmed when confirmed; an empty note is passed as an empty
                    // string.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("处置备注（可选）") },
                        placeholder = {
                            Text(
                                when (contactStatus) {
                                    // The placeholder follows the chosen status; WATCHING and OPEN
                                    // share the else text.
                                    LostContactStatus.CONTACTED -> "已电话/微信联系，下次随访…"
                                    LostContactStatus.HANDED_OPC -> "请照护助手催收睡眠/血糖记录…"
                                    else -> "暂不升级，继续按周观察…"
                                }
                            )
                        }
                    )
                }
            }
        )
    }
}

/**
 * Reads the current value of the holder, so a click lambda sees the value at click time rather
 * than at composition.
 */
private fun getLostContactRisk(state: MutableState<P1DemoStores.LostContactRisk?>): P1DemoStores.LostContactRisk? =
    state.value

/**
 * Same pattern for the status holder.
 */
private fun getLostContactStatus(state: MutableState<P1DemoStores.LostContactStatus>): P1DemoStores.LostContactStatus =
    state.value

private fun getLostContactNote(state: MutableState<String>): String = state.value

private fun getLostContactMessage(state: MutableState<String>): String = state.value

/**
 * Writes go straight to the holder, and Compose recomposes its readers.
 */
private fun setLostContactRisk(state: MutableState<P1DemoStores.LostContactRisk?>, value: P1DemoStores.LostContactRisk?) {
    state.value = value
}

private fun setLostContactStatus(state: MutableState<P1DemoStores.LostContactStatus>, value: P1DemoStores.LostContactStatus) {
    state.value = value
}

private fun setLostContactNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLostContactMessage(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Makes the same three writes, in the same order, as the "标记已联系" button in LostContactSection:
 * risk, then CONTACTED status, then an empty note.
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

/**
 * Same as markContacted but sets HANDED_OPC.
 */
private fun markHandedOpc(
    risk: P1DemoStores.LostContactRisk,
    activeRisk: MutableState<P1DemoStores.LostContactRisk?>,
    status: MutableState<P1DemoStores.LostContactStatus>,
    note: MutableState<String>,
) {
    setLostContactRisk(activeRisk, risk)
    setLostContactStatus(status, P1DemoStores.LostContactStatus.HANDED_OPC)
    setLostContactNote(note, "")
}

/**
 * Same as markContacted but sets WATCHING.
 */
private fun markWatching(
    risk: P1DemoStores.LostContactRisk,
    activeRisk: MutableState<P1DemoStores.LostContactRisk?>,
    status: MutableState<P1DemoStores.LostContactStatus>,
    note: MutableState<String>,
) {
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
    // Status and note are read from their holders at click time. On an error the message is set
    // and the active risk stays, so the dialog can be retried. On success a message chosen by
    // status is set and the risk is cleared. The else branch covers OPEN.
    TextButton(
        onClick = {
            val error = P1DemoStores.actOnLostContact(context, risk.id, getLostContactStatus(status), getLostContactNote(note))
            if (error != null) {
                setLostContactMessage(message, error)
                return@TextButton
            }
            setLostContactMessage(
                message,
                when (getLostContactStatus(status)) {
                    // The success texts stress that the case is not closed automatically and that
                    // clinical judgement stays with the doctor.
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

// Red-flag card: flags awaiting handling, per-flag actions and the handling dialog.
@Composable
fun CriticalFlagSection(
    redFlagTop: Boolean = true,
) {
    // Read during composition because the dialog's onClick lambda cannot read composition locals;
    // submitCriticalAction gets it from here.
    val context = LocalContext.current
    // Collected from the store; the full list drives the rows and the filtered list drives the
    // count.
    val criticalFlags by P1DemoStores.criticalFlags.collectAsState()
    // A when with only an else branch is a plain filter: the flags still at action NONE.
    val flags = when (val result = criticalFlags) {
        else -> result.filter { it.action == P1DemoStores.CriticalAction.NONE }
    }
    // Each value is kept both as a MutableState object, passed to the helper functions, and as a
    // delegate read in composition, so both see the same state.
    val selectedState = remember { mutableStateOf<P1DemoStores.CriticalFlag?>(null) }
    var selected by selectedState
    val actionState = remember { mutableStateOf(P1DemoStores.CriticalAction.CONFIRMED) }
    val action by actionState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val resultState = remember { mutableStateOf<String?>(null) }
    val result by resultState
    SectionCard(
        title = when (redFlagTop) {
            true -> "红旗置顶"
            else -> "危急/红旗处置"
        },
        trailing = {
            StatusPill(
                text = "${flags.size} 待处置",
                tone = when (flags.isEmpty()) {
                    true -> PillTone.Neutral
                    else -> PillTone.Risk
                },
            )
        },
    ) {
        Text(
            text = "患者/授权家属上报后置顶；当前上报通道未接入，本机不生成示例红旗，也不发真短信。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(8.dp))
        // Shown only when the store is empty; handled flags still appear as rows.
        if (criticalFlags.isEmpty()) {
            Text("暂无红旗记录；未记录不代表无风险。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
        }
        // Takes the first six flags of any action, so handled flags can push unhandled ones out of
        // view. For example, six handled flags first and one unhandled seventh show no action
        // buttons at all.
        when (val result = criticalFlags.take(6)) {
            else -> result.forEach { flag ->
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("${flag.patientName} · 就诊尾号 ${flag.encounterId.takeLast(6)}", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                        StatusPill(
                            text = when (flag.action) {
                                // Exhaustive over the four CriticalAction values; the tone needs
                                // no exhaustive branch because of its else.
                                P1DemoStores.CriticalAction.NONE -> "待处置"
                                P1DemoStores.CriticalAction.CONFIRMED -> "已确认"
                                P1DemoStores.CriticalAction.REFERRED -> "已转诊"
                                P1DemoStores.CriticalAction.PAUSED -> "已暂停"
                            },
                            tone = when (flag.action) {
                                P1DemoStores.CriticalAction.NONE -> PillTone.Risk
                                P1DemoStores.CriticalAction.CONFIRMED -> PillTone.Jade
                                else -> PillTone.Gold
                            },
                        )
                    }
                    Text(flag.signal, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
                    // orEmpty turns a missing note into an empty string, so no " · null" is
                    // printed.
                    Text("${flag.source} · ${flag.raisedAt}${flag.note?.let { " · $it" }.orEmpty()}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    // Only unhandled flags get buttons; each sets the flag, the action and an
                    // empty note through its helper.
                    if (flag.action == P1DemoStores.CriticalAction.NONE) {
                        Spacer(Modifier.height(6.dp))
                        GhostButton("确认", onClick = { confirmCriticalFlag(flag, selectedState, actionState, noteState) })
                        Spacer(Modifier.height(6.dp))
                        GhostButton("转诊", onClick = { referCriticalFlag(flag, selectedState, actionState, noteState) })
                        Spacer(Modifier.height(6.dp))
                        GhostButton("暂停方案", onClick = { pauseCriticalFlag(flag, selectedState, actionState, noteState) })
                    }
                }
            }
        }
        // Tone is gold unless the text starts with "已" or "本机已"; the success text of
        // submitCriticalAction starts with "已".
        result?.let {
            InfoBanner(
                text = it,
                tone = when (!it.startsWith("已") && !it.startsWith("本机已")) {
                    true -> PillTone.Gold
                    else -> PillTone.Jade
                },
            )
        }
    }

    // actionState and noteState are passed as state holders, so the values read when "写入本机" is pressed are
    // used, not the ones present at composition.
    selected?.let { flag ->
        SecureAlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = {
                    submitCriticalAction(context, flag, actionState, noteState, resultState, selectedState)
                }) { Text("写入本机") }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) { Text("取消") }
            },
            title = {
                Text(
                    when (action) {
                        // Title by chosen action; the else branch covers NONE, which no button
                        // sets.
                        P1DemoStores.CriticalAction.CONFIRMED -> "确认红旗"
                        P1DemoStores.CriticalAction.REFERRED -> "转诊"
                        P1DemoStores.CriticalAction.PAUSED -> "暂停方案"
                        else -> "处置"
                    },
                )
            },
            text = {
                Column {
                    Text(flag.signal, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // The note field writes through the delegate into noteState, which
                    // submitCriticalAction reads when pressed.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("处置说明") },
                    )
                }
            },
        )
    }
}

/**
 * Returns the holder's current value.
 */
private fun readCriticalFlag(state: MutableState<P1DemoStores.CriticalFlag?>): P1DemoStores.CriticalFlag? = state.value

private fun readCriticalAction(state: MutableState<P1DemoStores.CriticalAction>): P1DemoStores.CriticalAction = state.value

private fun readCriticalText(state: MutableState<String>): String = state.value

private fun readCriticalNote(state: MutableState<String>): String = state.value

/**
 * Writes through to the holder; Compose recomposes any readers.
 */
private fun setCriticalFlag(state: MutableState<P1DemoStores.CriticalFlag?>, value: P1DemoStores.CriticalFlag?) {
    state.value = value
}

private fun setCriticalAction(state: MutableState<P1DemoStores.CriticalAction>, value: P1DemoStores.CriticalAction) {
    state.value = value
}

private fun setCriticalText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Takes a non-null String although the holder is nullable, so this helper can set a message but
 * cannot clear one.
 */
private fun setCriticalResult(state: MutableState<String?>, value: String) {
    state.value = value
}

/**
 * Writes flag, action and an empty note one after another inside the click; they all apply before
 * the next recomposition, so the dialog first appears with the CONFIRMED title and an empty field.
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

/**
 * Same as confirmCriticalFlag but sets REFERRED.
 */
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

/**
 * Same as confirmCriticalFlag but sets PAUSED.
 */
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
    noteState: MutableState<String>,
    resultState: MutableState<String?>,
    flagState: MutableState<P1DemoStores.CriticalFlag?>
) {
    // Action and note are read from the holders at this moment, so edits made in the dialog before
    // pressing are included.
    val error = P1DemoStores.actOnCritical(
        context,
        flag.id,
        readCriticalAction(actionState),
        readCriticalText(noteState)
    )
    // actOnCritical returns null on success; any non-null value is shown as the result instead, and
    // the flag stays selected so the user can retry.
    setCriticalResult(resultState, error ?: "已记录（仅本机，未发短信）")
    // On success the selection is cleared, which closes the dialog; the flag's new action then
    // removes it from the pending count once the store emits.
    if (error == null) setCriticalFlag(flagState, null)
}

/**
 * Maps known standard kinds to display labels; any other kind is shown unchanged, so "Pathway"
 * becomes 诊疗路径 and an unknown "Foo" stays "Foo".
 */
private fun standardKindLabel(kind: String): String = when (kind) {
    "TheoryModel" -> "任务模板"
    "PharmaWhitelist" -> "药品白名单"
    "Pathway" -> "诊疗路径"
    else -> kind
}

/**
 * Maps migrate policies to labels, falling back to the raw policy. Only "opt_in" also switches the
 * dialog into per-patient mode.
 */
private fun standardPolicyLabel(policy: String): String = when (policy) {
    "opt_in" -> "建议确认"
    "forced_with_ack" -> "需确认后继续"
    "new_only" -> "仅影响新患者"
    else -> policy
}

private fun standardVersionLabel(version: String): String {
    val tail = version.substringAfterLast('@')
    return if (tail.isBlank() || tail == version) version else "版本 $tail"
}

// Standard-update acknowledgement: lists pending standards, lets the user pick a migrate
// strategy for active cases, and confirms the acknowledgement in a dialog.
@Composable
fun StandardAckSection() {
    // Captured during composition for the loaders and for confirmAck, which runs in a click.
    val context = LocalContext.current
    // A counter used as the remember key; confirmAck and handleStandardAck increment it so both
    // lists reload.
    val ackRefresh = remember { mutableStateOf(0) }
    // Both loaders run during composition and again only when the counter changes, so
    // acknowledging elsewhere is not reflected until then.
    val pending = remember(ackRefresh.value) { P1DemoStores.pendingStandards(context) }
    val acknowledged = remember(ackRefresh.value) { P1DemoStores.acknowledgedStandards(context) }
    val ackNotice = remember { mutableStateOf("") }
    // A non-null item opens the confirmation dialog for that standard.
    val confirmFor = remember { mutableStateOf<P1DemoStores.StandardAckItem?>(null) }
    // Remembered for the whole card, not per dialog, so reopening the dialog for another standard
    // keeps the last default chosen.
    val migrateStrategy = remember { mutableStateOf(P1DemoStores.ActiveCaseMigrateStrategy.KEEP_SNAPSHOT) }
    // Per-patient strategy, seeded with the default strategy for every active case.
    val perPatientStrategy = remember {
        // Seeded once, at first composition, with the default for every demo active case. Opening
        // the dialog for another standard does not reset it.
        mutableStateOf(
            P1DemoStores.demoActiveCasesForMigrate().associate {
                it.patientId to migrateStrategy.value
            }
        )
    }
    SectionCard(
        title = "标准更新",
        trailing = {
            StatusPill(
                if (pending.isEmpty()) "已齐" else "${pending.size} 项待确认",
                tone = if (pending.isEmpty()) PillTone.Jade else PillTone.Gold,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "真相源：方案包与脓毒症包携带生效版本号；拒绝/过期时阻断执行。旧版原文可追溯。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            // Each pending standard gets a tinted block showing title, version, kind, policy,
            // publish time and whether active cases may be affected.
            if (pending.isEmpty()) {
                Text(text = "无待确认标准更新", color = DoctorPalette.jade, style = MaterialTheme.typography.bodySmall)
            } else pending.forEach { item ->
                Surface(color = DoctorPalette.cream10, shape = RoundedCornerShape(8.dp)) {
                    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "${item.title} · ${item.versionLabel}",
                            color = DoctorPalette.ink,
                        )
                        Text(
                            text = "${standardKindLabel(item.kind)} · ${standardPolicyLabel(item.migratePolicy)} · 发布 ${item.publishedAt}",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The wording comes from affectsActiveCases, not from migratePolicy, so
                        // the two lines of a block can differ.
                        Text(
                            text = "在管迁移：${if (P1DemoStores.affectsActiveCases(item)) "可能影响在管患者" else "仅影响新患者"}",
                            color = DoctorPalette.gold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Only opens the dialog; nothing is recorded until the dialog's confirm.
                        TextButton(onClick = { confirmFor.value = item }) {
                            Text("确认并归档", color = DoctorPalette.jade)
                        }
                    }
                }
            }
            if (acknowledged.isNotEmpty()) {
                Text(
                    text = "已确认存档",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Takes the last four acknowledged items and reverses them. Each line looks up the
                // stored strategy for that standard and falls back to text saying none was
                // recorded.
                acknowledged.takeLast(4).reversed().forEach { item ->
                    Text(
                        text = "${item.title} ${item.versionLabel} · ${P1DemoStores.activeCaseMigrateStrategy(context, item.id)?.label ?: "未记录在管策略"}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Shown only when non-empty; confirmAck writes the latest notice here.
            ackNotice.value.takeIf { it.isNotEmpty() }?.let { notice ->
                Text(
                    text = notice,
                    color = DoctorPalette.jade,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
    // The confirm button passes, by position: the flag for per-patient mode, the active case list,
    // the default strategy, the per-patient map, this dialog's selection, the refresh counter and
    // the notice holder.
    confirmFor.value?.let { item ->
        val demoActiveCases = P1DemoStores.demoActiveCasesForMigrate()
        // Only "opt_in" gives per-patient choices; other policies record a single standard-level
        // strategy.
        val perPatientMode = item.migratePolicy == "opt_in"
        SecureAlertDialog(
            onDismissRequest = { confirmFor.value = null },
            title = {
                Text(
                    when {
                        // The title is picked in order: not per-patient, then per-patient with no
                        // cases, then per-patient with cases.
                        !perPatientMode -> "在管患者处理方式"
                        demoActiveCases.isEmpty() -> "记录标准级策略"
                        else -> "逐患者确认处理方式"
                    }
                )
            },
            text = {
                Column {
                    Text(
                        text = "${standardKindLabel(item.kind)} · ${standardVersionLabel(item.versionLabel)}",
                        color = DoctorPalette.ink,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = if (perPatientMode) {
                            "请为每位在管患者选择处理方式；不会静默改写已签医案，选择仅记录在本机。"
                        } else {
                            "该项可能影响在管患者。请选择处理方式；不会静默改写已签医案，选择仅记录在本机。"
                        },
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    if (perPatientMode) {
                        // With no cases in per-patient mode only the default strategy buttons
                        // remain, and confirmAck records just the standard-level strategy.
                        if (demoActiveCases.isEmpty()) {
                            Text(
                                text = "在管患者名单未接入，无法逐患者设置；当前仅记录标准级策略。",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        // A patient missing from the map is shown as KEEP_SNAPSHOT, which is also
                        // the value confirmAck falls back to only if the default is still
                        // KEEP_SNAPSHOT.
                        demoActiveCases.forEach { activeCase ->
                            val current = perPatientStrategy.value[activeCase.patientId]
                                ?: P1DemoStores.ActiveCaseMigrateStrategy.KEEP_SNAPSHOT
                            Text(
                                text = "${activeCase.patientName} · ${activeCase.pathwayLabel} · ${activeCase.stageLabel}",
                                color = DoctorPalette.ink,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Each press copies the map, sets this patient's entry and replaces
                            // the state value, so Compose sees a new map and moves the check mark.
                            P1DemoStores.ActiveCaseMigrateStrategy.entries.forEach { strategy ->
                                TextButton(
                                    onClick = {
                                        perPatientStrategy.value = perPatientStrategy.value.toMutableMap()
                                            .also { it[activeCase.patientId] = strategy }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text(
                                        text = if (current == strategy) "✓ ${strategy.label}" else strategy.label,
                                        color = if (current == strategy) DoctorPalette.jade else DoctorPalette.ink,
                                    )
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                        }
                        if (demoActiveCases.isNotEmpty()) {
                            Text(
                                text = "也可先选默认策略，再应用到全部在管患者：",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // Pressing a default sets migrateStrategy. In per-patient mode with cases it
                    // also rewrites every patient's entry; for example, three patients with one
                    // set to another strategy all switch to the pressed one.
                    P1DemoStores.ActiveCaseMigrateStrategy.entries.forEach { strategy ->
                        TextButton(
                            onClick = {
                                migrateStrategy.value = strategy
                                if (perPatientMode && demoActiveCases.isNotEmpty()) {
                                    perPatientStrategy.value = demoActiveCases.associate {
                                        it.patientId to strategy
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The "（应用到全部）" suffix appears only when the press will also rewrite
                            // per-patient entries.
                            Text(
                                text = if (migrateStrategy.value == strategy) {
                                    "✓ ${strategy.label}${if (perPatientMode && demoActiveCases.isNotEmpty()) "（应用到全部）" else ""}"
                                } else {
                                    "${strategy.label}${if (perPatientMode && demoActiveCases.isNotEmpty()) "（应用到全部）" else ""}"
                                },
                                color = if (migrateStrategy.value == strategy) DoctorPalette.jade else DoctorPalette.ink,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmAck(
                        context, item, perPatientMode, demoActiveCases,
                        migrateStrategy, perPatientStrategy, confirmFor, ackRefresh, ackNotice,
                    )
                }) { Text("已阅读并确认", color = DoctorPalette.jade) }
            },
            dismissButton = {
                TextButton(onClick = { confirmFor.value = null }) { Text("取消") }
            },
        )
    }
}

// Click handlers and small composables of the standard-acknowledgement section:
// acknowledging a standard, submitting organisation approval, recording per-patient
// migrate strategies, and the strategy label and confirm button.
// Helpers used here and declared further down in this file:
//   private fun readIntState(ackCount: MutableState<Int>): Int
//   private fun writeIntState(ackCount: MutableState<Int>, value: Int)
//   private fun readMigrateStrategyState(strategy: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>): P1DemoStores.ActiveCaseMigrateStrategy
//   private fun writeStrategy(strategy: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>, value: P1DemoStores.ActiveCaseMigrateStrategy)
//   private fun readStrategyMapState(patientStrategies: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>): Map<String, P1DemoStores.ActiveCaseMigrateStrategy>
//   private fun writePatientStrategies(patientStrategies: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>, value: Map<String, P1DemoStores.ActiveCaseMigrateStrategy>)
//   private fun writeMessage(message: MutableState<String>, text: String)
//   private fun writeSelectedItem(selected: MutableState<P1DemoStores.StandardAckItem?>, item: P1DemoStores.StandardAckItem?)

private fun handleStandardAck(
    context: Context,
    item: P1DemoStores.StandardAckItem,
    strategyState: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>,
    patientStrategiesState: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
    selectedState: MutableState<P1DemoStores.StandardAckItem?>,
    ackCountState: MutableState<Int>,
    messageState: MutableState<String>,
) {
    // Standards that affect active cases reset the default and every patient to KEEP_SNAPSHOT and
    // open the dialog. Others are acknowledged at once with no strategy saved.
    if (P1DemoStores.affectsActiveCases(item)) {
        writeStrategy(strategyState, P1DemoStores.ActiveCaseMigrateStrategy.KEEP_SNAPSHOT)
        // 多病人策略：进入策略面板前以默认策略填充每位受影响在管病人
        val list = P1DemoStores.demoActiveCasesForMigrate()
        writePatientStrategies(
            patientStrategiesState,
            list.associate { it.patientId to P1DemoStores.ActiveCaseMigrateStrategy.KEEP_SNAPSHOT },
        )
        // Setting the selection is what opens the dialog; no acknowledgement is written in this
        // branch.
        writeSelectedItem(selectedState, item)
    } else {
        // Acknowledges the standard, then increments the counter so the pending and acknowledged
        // lists reload.
        P1DemoStores.ackStandard(context, item.id)
        writeIntState(ackCountState, readIntState(ackCountState) + 1)
        writeMessage(
            messageState,
            "已记录知悉 ${item.versionLabel}；不静默改写已签医案。",
        )
    }
}

/**
 * Sends an organisation approval request whose note carries the policy tag and version label. The
 * returned text becomes the notice and the counter is incremented whatever the result.
 */
private fun submitForcedOrgApproval(
    context: Context,
    item: P1DemoStores.StandardAckItem,
    messageState: MutableState<String>,
    ackCountState: MutableState<Int>,
) {
    val m = P1DemoStores.submitOrgApproval(
        context = context,
        standardId = item.id,
        note = "forced_with_ack · ${item.versionLabel} · 请医务审阅在管影响面",
    )
    writeMessage(messageState, m)
    writeIntState(ackCountState, readIntState(ackCountState) + 1)
}

/**
 * Same as submitForcedOrgApproval; only the note text differs, marking a supplementary submission.
 */
private fun submitSupplementOrgApproval(
    context: Context,
    item: P1DemoStores.StandardAckItem,
    messageState: MutableState<String>,
    ackCountState: MutableState<Int>,
) {
    val m = P1DemoStores.submitOrgApproval(
        context = context,
        standardId = item.id,
        note = "forced_with_ack · ${item.versionLabel} · 补交医务审阅",
    )
    writeMessage(messageState, m)
    writeIntState(ackCountState, readIntState(ackCountState) + 1)
}

/**
 * Map plus a pair returns a new map with that patient's entry added or replaced, and the new map
 * replaces the state value.
 */
private fun putPatientStrategy(
    dac: P1DemoStores.DemoActiveCase,
    strategy: P1DemoStores.ActiveCaseMigrateStrategy,
    patientStrategiesState: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
) {
    writePatientStrategies(
        patientStrategiesState,
        readStrategyMapState(patientStrategiesState) + (dac.patientId to strategy),
    )
}

/**
 * A RowScope extension, so it can only be called inside a row-like content lambda such as a
 * TextButton's.
 */
@Composable
private fun RowScope.StrategyLabel(
    selected: Boolean,
    strategy: P1DemoStores.ActiveCaseMigrateStrategy,
) {
    Text(
        if (selected) "✓ ${strategy.label}" else strategy.label,
        color = if (selected) DoctorPalette.jade else DoctorPalette.ink,
    )
}

/**
 * Same effect as the dialog's default strategy buttons: sets the default, and when multiPatient is
 * true replaces the whole map with that strategy for every listed patient.
 */
private fun applyStrategyToPatients(
    strategy: P1DemoStores.ActiveCaseMigrateStrategy,
    multiPatient: Boolean,
    patients: List<P1DemoStores.DemoActiveCase>,
    strategyState: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>,
    patientStrategiesState: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
) {
    writeStrategy(strategyState, strategy)
    if (multiPatient) {
        writePatientStrategies(
            patientStrategiesState,
            patients.associate { it.patientId to strategy },
        )
    }
}

/**
 * Confirm button that forwards every holder to confirmAck, so all values are read at click time.
 */
@Composable
private fun AckButton(
    context: Context,
    item: P1DemoStores.StandardAckItem,
    multiPatient: Boolean,
    patients: List<P1DemoStores.DemoActiveCase>,
    strategyState: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>,
    patientStrategiesState: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
    selectedState: MutableState<P1DemoStores.StandardAckItem?>,
    ackCountState: MutableState<Int>,
    messageState: MutableState<String>,
) {
    TextButton(
        onClick = {
            confirmAck(
                context = context,
                item = item,
                multiPatient = multiPatient,
                patients = patients,
                strategyState = strategyState,
                patientStrategiesState = patientStrategiesState,
                selectedState = selectedState,
                ackCountState = ackCountState,
                messageState = messageState,
            )
        },
    ) {
        Text("已知悉并按此策略记录（不改已签医案）")
    }
}

/**
 * Order: acknowledge the standard, save the standard-level default, then save one entry per
 * patient, using the map entry or the default. For example, patients A mapped to another strategy
 * and B unmapped save A's own choice and the default for B. Then the counter is incremented, the
 * notice written and the dialog closed.
 */
private fun confirmAck(
    context: Context,
    item: P1DemoStores.StandardAckItem,
    multiPatient: Boolean,
    patients: List<P1DemoStores.DemoActiveCase>,
    strategyState: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>,
    patientStrategiesState: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
    selectedState: MutableState<P1DemoStores.StandardAckItem?>,
    ackCountState: MutableState<Int>,
    messageState: MutableState<String>,
) {
    P1DemoStores.ackStandard(context, item.id)
    P1DemoStores.saveActiveCaseMigrateStrategy(context, item.id, strategy = readMigrateStrategyState(strategyState))
    if (multiPatient) {
        patients.forEach { dac ->
            val s = readStrategyMapState(patientStrategiesState)[dac.patientId] ?: readMigrateStrategyState(strategyState)
            P1DemoStores.savePatientMigrateStrategy(context, item.id, dac.patientId, s)
        }
    }
    writeIntState(ackCountState, readIntState(ackCountState) + 1)
    writeMessage(
        messageState,
        when {
            // Per-patient mode with no cases records only the default; per-patient mode reports
            // the patient count; any other mode names the saved default.
            multiPatient && patients.isEmpty() ->
                "已知悉 ${item.versionLabel}；在管患者名单未接入，已记录标准级默认策略（不改已签医案）。"
            multiPatient ->
                "已知悉 ${item.versionLabel}；已为 ${patients.size} 名在管患者分别记录策略（不改已签医案）。"
            else ->
                "已知悉 ${item.versionLabel}；在管策略「${readMigrateStrategyState(strategyState).label}」（仅本机记录，不改已签医案）。"
        },
    )
    // Clearing the selection closes the dialog after everything is saved.
    writeSelectedItem(selectedState, null)
}

@Composable
fun WeeklyQcSection(signedRecords: List<VisitRecord>) {
    val ctx = LocalContext.current
    // Recomputed only when signedRecords changes by equals, not on every recomposition.
    val samples = remember(signedRecords) { P1DemoStores.weeklyQcSamples(signedRecords) }
    SectionCard(title = "本周质控抽查", trailing = {}) {
        Text(
            "抽已签医案：适宜性、安全核对、嘱咐完整性、版本纪律、草稿改定留痕。禁止与开方量/药品销售额挂钩。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(8.dp))
        // Shown only when weeklyQcSamples returns no samples.
        if (samples.isEmpty()) {
            Text(
                "本周暂无已签医案可抽查。",
                style = MaterialTheme.typography.bodySmall,
                color = DoctorPalette.inkFaint,
            )
        }
        samples.forEach { sample ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The sample line shows the last six characters of the record id and the version
                // number.
                Text(
                    "${sample.patientName} · 医案尾号 ${sample.recordId.takeLast(6)} · v${sample.version}",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.ink,
                )
                Text(
                    "签署 ${sample.signedAt} · 就诊尾号 ${sample.encounterId.takeLast(6)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "抽查结论与勾选未接入系统记录；请按院内质控表单人工完成，系统不代填。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(6.dp))
        // Each press increments the local "qc_open" counter; no sample is marked or changed.
        GhostButton("记录一次抽查") {
            P1DemoStores.bumpMetric(ctx, "qc_open")
        }
        // The count is read during composition, so it shows the stored value as of this section's
        // latest composition.
        Text(
            "本机记录次数：${P1DemoStores.metric(ctx, "qc_open")}（仅本机计数）",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }
}
@Composable
fun AiDraftAuditSection(record: VisitRecord) {
    // Only signed records are shown against their AI draft.
    if (record.status != RecordStatus.SIGNED) return
    SectionCard(title = "AI 草稿对照", trailing = {}) {
    }
}
// Readers and setters for the state held by the sections in this file.
private fun readRefillRequests(requests: State<List<P1DemoStores.RefillRequest>>): List<P1DemoStores.RefillRequest> {
    // Returns the State's current value; when called during composition, the caller's scope
    // records the read.
    return requests.value
}
/**
 * Sets the holder to the given request.
 */
private fun selectRefillRequest(selectedRequest: MutableState<P1DemoStores.RefillRequest?>, it: P1DemoStores.RefillRequest) {
    selectedRequest.value = it
}
private fun setRefillStatusText(statusText: MutableState<String>, it: String) {
    statusText.value = it
}
private fun setRefillRefreshToken(refreshToken: MutableState<String>, it: String) {
    refreshToken.value = it
}
private fun readAdviceAckReceipts(receipts: State<List<P1DemoStores.AdviceReceipt>>): List<P1DemoStores.AdviceReceipt> {
    return receipts.value
}
/**
 * Internal rather than private; it only writes the given token into the holder.
 */
internal fun setAdviceAckRefreshToken(refreshToken: MutableState<String>, it: String) {
    refreshToken.value = it
}
private fun readRecordAdviceReceipts(receipts: State<List<P1DemoStores.AdviceReceipt>>): List<P1DemoStores.AdviceReceipt> {
    return receipts.value
}
/**
 * Internal for the same reason as setAdviceAckRefreshToken.
 */
internal fun setRecordAdviceRefreshToken(refreshToken: MutableState<String>, it: String) {
    refreshToken.value = it
}
private fun readLostContactRisks(risks: State<List<P1DemoStores.LostContactRisk>>): List<P1DemoStores.LostContactRisk> {
    return risks.value
}
/**
 * Each setter in this group takes a non-null value, so none of them can clear a nullable holder.
 */
private fun setLostContactRemindRisk(remindRisk: MutableState<P1DemoStores.LostContactRisk?>, it: P1DemoStores.LostContactRisk) {
    remindRisk.value = it
}
private fun setLostContactCycleStatus(cycleStatus: MutableState<P1DemoStores.LostContactStatus?>, it: P1DemoStores.LostContactStatus) {
    cycleStatus.value = it
}
private fun setLostContactStatusText(statusText: MutableState<String>, it: String) {
    statusText.value = it
}
private fun setLostContactRefreshToken(refreshToken: MutableState<String>, it: String) {
    refreshToken.value = it
}
private fun readCriticalFlags(flags: State<List<P1DemoStores.CriticalFlag>>): List<P1DemoStores.CriticalFlag> {
    return flags.value
}
private fun setActiveCriticalFlag(activeFlag: MutableState<P1DemoStores.CriticalFlag?>, it: P1DemoStores.CriticalFlag) {
    activeFlag.value = it
}
private fun setActiveCriticalAction(activeAction: MutableState<P1DemoStores.CriticalAction?>, it: P1DemoStores.CriticalAction) {
    activeAction.value = it
}
private fun setCriticalLoadError(loadError: MutableState<String>, it: String) {
    loadError.value = it
}
private fun setCriticalRefreshToken(refreshToken: MutableState<String>, it: String) {
    refreshToken.value = it
}
private fun setStandardAckLoadError(loadError: MutableState<String>, it: String) {
    loadError.value = it
}
private fun setStandardAckPreview(preview: MutableState<P1DemoStores.StandardAckItem?>, it: P1DemoStores.StandardAckItem) {
    preview.value = it
}
private fun setStandardAckMigrateStrategy(migrateStrategy: MutableState<P1DemoStores.ActiveCaseMigrateStrategy?>, it: P1DemoStores.ActiveCaseMigrateStrategy) {
    migrateStrategy.value = it
}
private fun setStandardAckAllocatedMigrate(allocatedMigrate: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>, it: Map<String, P1DemoStores.ActiveCaseMigrateStrategy>) {
    allocatedMigrate.value = it
}

// Small helpers that read and write the Compose state values used by the standard acknowledgement section.
private fun writeIntState(state: MutableState<Int>, value: Int) {
    // Writes straight to the holder; handleStandardAck and confirmAck use it to increment the
    // refresh counter.
    state.value = value
}

/**
 * Reads the current value at call time, so consecutive increments in one click build on each
 * other.
 */
private fun readIntState(state: MutableState<Int>): Int = state.value

private fun readStringState(state: MutableState<String>): String = state.value

/**
 * The holder type is non-nullable, unlike the nullable selection holder that writeSelectedItem
 * uses.
 */
private fun readAckItemState(state: MutableState<P1DemoStores.StandardAckItem>): P1DemoStores.StandardAckItem = state.value

private fun readMigrateStrategyState(state: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>): P1DemoStores.ActiveCaseMigrateStrategy = state.value

private fun writeStrategy(state: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>, value: P1DemoStores.ActiveCaseMigrateStrategy) {
    state.value = value
}

/**
 * Replaces the whole map; callers build a new map first so Compose sees a new value.
 */
private fun writePatientStrategies(
    state: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
    value: Map<String, P1DemoStores.ActiveCaseMigrateStrategy>,
) {
    state.value = value
}

private fun writeMessage(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Null closes the standard confirmation dialog and a standard opens it.
 */
private fun writeSelectedItem(state: MutableState<P1DemoStores.StandardAckItem?>, item: P1DemoStores.StandardAckItem?) {
    state.value = item
}

/**
 * Returns the current map; confirmAck reads it once for each patient in its loop.
 */
private fun readStrategyMapState(
    state: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
): Map<String, P1DemoStores.ActiveCaseMigrateStrategy> = state.value
