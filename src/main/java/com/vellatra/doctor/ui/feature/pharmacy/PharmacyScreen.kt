/*
 * Renders the pharmacy desk as a tabbed screen over the view model's review queue, pricing queue
 * and pharmacy orders, plus tea jobs for pharmacist or admin sessions. Queues come from vm.state,
 * while tea jobs are held in local state filled by a polling loop and refreshed after each
 * successful tea action. Every button that changes data only sets pendingAction to a
 * PharmacyAction that carries a title, note rules, a price flag and a perform callback. A single
 * confirm dialog at the end checks the note and price, runs perform on the IO dispatcher and
 * closes only when perform returns no error message.
 */
package com.vellatra.doctor.ui.feature.pharmacy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRepository
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.PharmaWhitelist
import com.vellatra.doctor.data.PharmacyOrder
import com.vellatra.doctor.data.Prescription
import com.vellatra.doctor.data.RemoteClinicalApi
import com.vellatra.doctor.data.RxStatusContract
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When showBack is false the top bar gets a null onBack. The note, price and submitting state are
 * shared by every dialog, so each button that opens one clears note first; only the approve and
 * reprice paths also set price.
 */
@Composable
fun PharmacyScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
    showBack: Boolean = true,
) {
    val state by vm.state.collectAsState()
    // Tab indices are 0 review, 1 pricing, 2 orders (handled by the else branch of the when below)
    // and 3 tea jobs, which only gets a pill when isPharma is true.
    var tab by remember { mutableIntStateOf(0) }
    // Shown under the tabs in jade; set by dialog validation messages and by the error string
    // perform returns.
    var info by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the shared dialog at the bottom of this function, and setting it back
    // to null closes it.
    var pendingAction by remember { mutableStateOf<PharmacyAction?>(null) }
    val note = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    // Not part of vm.state; stays empty until the first poll and is only ever filled when isPharma
    // is true.
    var teaJobs by remember { mutableStateOf<List<RemoteClinicalApi.RemoteTeaJob>>(emptyList()) }
    val scope = rememberCoroutineScope()

    val session = state.session
    // Pharmacist and admin sessions both count as pharmacy staff here; a null session gives false.
    val isPharma = session?.role == DoctorRole.PHARMACIST || state.session?.role == DoctorRole.ADMIN

    // Refresh the queues (and tea jobs for the pharmacy desk) every minute.
    LaunchedEffect(Unit) {
        // Key Unit starts this loop once per entry into composition, and it is cancelled at its
        // next suspension when the screen leaves composition, so it needs no explicit exit.
        while (true) {
            withContext(Dispatchers.IO) { refreshPharmacy(vm) }
            // Tea jobs are fetched after the queue refresh, both on the IO dispatcher, and
            // assigned straight into local state.
            if (isPharma) teaJobs = withContext(Dispatchers.IO) { vm.teaJobs() }
            delay(60_000L)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper),
    ) {
        // The counts come from the same lists the tabs render, so header and pills always agree.
        DoctorTopBar(
            title = "药事审方",
            subtitle = "待审 ${state.reviewQueue.size} 张 · 待核价 ${state.pricingQueue.size} 张 · 订单 ${state.pharmacyOrders.size} 单",
            onBack = if (showBack) onBack else null,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The order of this list must match the tab indices used in the when below; the fourth
            // pill is only added for pharmacy staff, so non-staff can never select index 3.
            val tabs = buildList {
                add("待审处方 ${state.reviewQueue.size}")
                add("待核价 ${state.pricingQueue.size}")
                add("购药订单 ${state.pharmacyOrders.size}")
                if (isPharma) add("凉茶工单 ${teaJobs.size}")
            }
            SegmentedPills(options = tabs, selected = tab, onSelect = { tab = it })

            info?.let { Text(it, color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall) }

            when (tab) {
                0 -> {
                    InfoBanner("医师签署 ≠ 可售：处方须药师审方通过，用户才能申请购药。", PillTone.Gold)
                    if (state.reviewQueue.isEmpty()) SectionCard { Text("暂无待审处方。", style = MaterialTheme.typography.labelSmall) }
                    // Each card only raises callbacks; the actual review call happens later inside
                    // the dialog's perform.
                    state.reviewQueue.forEach { prescription ->
                        ReviewCard(
                            prescription = prescription,
                            onApprove = {
                                note.value = ""
                                price.value = prescription.amountFen.takeIf { it > 0 }
                                    ?.let { DoctorRepository.yuan(it).removePrefix("¥") } ?: ""
                                pendingAction = PharmacyAction(
                                    "审方通过 · 药师核价",
                                    "核价说明（选填）",
                                    false,
                                    priceRequired = true,
                                ) { n, p -> vm.reviewPrescription(prescription.id, "approved", n, p) }
                            },
                            onDecision = { decision, title ->
                                note.value = ""
                                pendingAction = PharmacyAction(
                                    title,
                                    "填写${title}原因（必填，将回传用户与医师）",
                                    true,
                                ) { n, _ -> vm.reviewPrescription(prescription.id, decision, n) }
                            },
                            busy = submitting,
                        )
                    }
                }
                1 -> {
                    // These prescriptions already passed review but carry a zero amount; repricing
                    // is what lets users buy them.
                    InfoBanner("以下处方已通过审方，但金额仍为 0（历史数据）：补核价后用户端即可申请购药。", PillTone.Gold)
                    if (state.pricingQueue.isEmpty()) SectionCard { Text("暂无待核价处方。", style = MaterialTheme.typography.labelSmall) }
                    state.pricingQueue.forEach { prescription ->
                        PricingCard(
                            prescription = prescription,
                            onReprice = {
                                note.value = ""; price.value = ""
                                pendingAction = PharmacyAction(
                                    "补核价 · ${prescription.patientName}",
                                    "核价说明（选填）",
                                    false,
                                    priceRequired = true,
                                ) { _, p -> vm.pricePrescription(prescription.id, p) }
                            },
                        )
                    }
                }
                // Tea jobs sit at index 3, after the orders tab, which is why orders use the else
                // branch.
                3 -> {
                    InfoBanner("大湾区凉茶定制由用户在 A97 提交：按证候与加减代煎或调配颗粒；退回须写依据。", PillTone.Gold)
                    if (teaJobs.isEmpty()) SectionCard { Text("暂无凉茶工单。", style = MaterialTheme.typography.labelSmall) }
                    teaJobs.forEach { job ->
                        SectionCard(title = "${job.skuName} · ${job.fulfillLabel}", trailing = { StatusPill(job.statusLabel, teaTone(job.status)) }) {
                            Text("工单 ${job.id} · ${DoctorRepository.yuan(job.priceFen)}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                            // Progress is the job status's position in this five-step list plus
                            // one, e.g. "dispensing" is index 2 and shows 3/5; a status outside
                            // the list such as "rejected" gives -1 + 1 and shows 0/5.
                            val progress = listOf("pending_review", "reviewed", "dispensing", "decocting", "released").indexOf(job.status) + 1
                            Text("进度 $progress/5 · ${job.operator.ifBlank { "未接单" }}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                            if (job.snapshot.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text(job.snapshot, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft, maxLines = 3, overflow = TextOverflow.Ellipsis)
                            }
                            if (job.rejectReason.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text("退回依据：${job.rejectReason}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.risk)
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Both buttons are disabled for closed jobs and while any dialog
                                // submission is running.
                                GhostButton("推进", modifier = Modifier.weight(1f), enabled = !job.closed && !submitting) {
                                    note.value = ""
                                    pendingAction = PharmacyAction("推进 · ${job.skuName}", "备注（选填）", false) { _, _ ->
                                        val error = vm.advanceTeaJob(job.id)
                                        if (error == null) teaJobs = vm.teaJobs()
                                        error
                                    }
                                }
                                GhostButton("退回", modifier = Modifier.weight(1f), enabled = !job.closed && !submitting) {
                                    note.value = ""
                                    // Rejecting requires a note, and the note becomes the
                                    // rejection reason sent to rejectTeaJob.
                                    pendingAction = PharmacyAction("退回 · ${job.skuName}", "填写退回依据（必填，≥5 字）", true) { n, _ ->
                                        val error = vm.rejectTeaJob(job.id, n)
                                        if (error == null) teaJobs = vm.teaJobs()
                                        error
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Index 2 and any other unmatched tab value land here and show the order list.
                    InfoBanner("订单状态由药房推进，保存成功后同步到患者端。取消必须说明原因。", PillTone.Jade)
                    if (state.pharmacyOrders.isEmpty()) SectionCard { Text("暂无购药订单。", style = MaterialTheme.typography.labelSmall) }
                    state.pharmacyOrders.forEach { order ->
                        OrderCard(
                            order = order,
                            onDecision = { decision, title ->
                                note.value = ""
                                pendingAction = PharmacyAction(title, "备注（选填）", false) { n, _ ->
                                    vm.advanceOrder(order.id, decision, n)
                                }
                            },
                            onCancel = {
                                note.value = ""
                                pendingAction = PharmacyAction(
                                    "取消订单",
                                    "填写取消原因（必填，将回传用户）",
                                    true,
                                ) { n, _ -> vm.advanceOrder(order.id, "cancelled", n) }
                            },
                        )
                    }
                }
            }
        }
    }

    // One dialog serves every action. priceFen reaches perform as 0 whenever the action does not
    // require a price.
    pendingAction?.let { action ->
        SecureAlertDialog(
            onDismissRequest = { pendingAction = null },
            title = { Text(action.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The price field only appears for actions that ask for a price, so priceFen
                    // stays 0 for the rest.
                    if (action.priceRequired) {
                        DoctorField(label = "核价总额（元，必填）", value = price.value, onValueChange = { price.value = it }, placeholder = "例如 168.00", singleLine = true)
                        Text("医师签署时未定价；核价后用户端才可申请购药。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    }
                    // The label switches between required reason and optional remark based on
                    // requireNote, while the placeholder comes from the action.
                    DoctorField(label = if (action.requireNote) "原因（必填）" else "备注（选填）", value = note.value, onValueChange = { note.value = it }, placeholder = action.placeholder, singleLine = false, minLines = 3)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !submitting,
                    onClick = {
                        if (action.requireNote && note.value.isBlank()) {
                            info = "请填写原因"
                            return@TextButton
                        }
                        var priceFen = 0
                        if (action.priceRequired) {
                            // Parsing uses BigDecimal so no binary floating-point rounding creeps
                            // in; text like "abc" gives null and "0" or "-5" fails the
                            // greater-than-zero check, both showing the same message.
                            val amount = price.value.trim().toBigDecimalOrNull()
                            if (amount == null || amount <= BigDecimal.ZERO) {
                                info = "请输入大于 0 的核价金额（元）"
                                return@TextButton
                            }
                            // Yuan becomes fen by multiplying by 100 and rounding half up to a
                            // whole number, e.g. "168.005" gives 16800.5 and then 16801, while
                            // "12.3" gives 1230.
                            priceFen = amount.multiply(BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toInt()
                        }
                        val noteText = note.value.trim()
                        scope.launch {
                            // While true, confirm and cancel in the dialog, the approve buttons
                            // and the tea job buttons are all disabled.
                            submitting = true
                            // perform runs off the main thread and returns an error message, or
                            // null on success. Only success closes the dialog and clears the
                            // shared note and price. On failure the message stays in info and the
                            // typed text is kept for a retry.
                            val error = withContext(Dispatchers.IO) { action.perform(noteText, priceFen) }
                            submitting = false
                            // A null result also clears any earlier validation message left in
                            // info.
                            info = error
                            if (error == null) {
                                pendingAction = null
                                note.value = ""
                                price.value = ""
                            }
                        }
                    },
                ) { Text(if (submitting) "提交中…" else "确认") }
            },
            dismissButton = {
                TextButton(enabled = !submitting, onClick = { pendingAction = null }) { Text("取消") }
            },
        )
    }
}

/**
 * Shows a prescription that needs its price filled in, with up to six item lines, and offers one
 * reprice button that is disabled when the prescription has no items.
 */
@Composable
private fun PricingCard(prescription: Prescription, onReprice: () -> Unit) {
    SectionCard(
        title = prescription.patientName,
        trailing = { StatusPill("待核价", PillTone.Gold) },
    ) {
        Text(
            "医师 ${prescription.doctorName} · 开具 ${prescription.signedAt} · ${prescription.doses} 剂",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "处方尾号 ${prescription.id.takeLast(6)} · 已通过审方但金额为 0：用户端暂不可购药，补核价后自动放行。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.gold,
        )
        Spacer(Modifier.height(6.dp))
        // Only the first six items are listed; any beyond that are not shown on this card.
        prescription.items.take(6).forEach { item ->
            val processingText = if (item.processing.isBlank()) "" else "（${item.processing}）"
            Text(
                "${item.name} ${item.dose}$processingText · ${item.usage}",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkSoft,
            )
        }
        if (prescription.items.isEmpty()) {
            Text("处方明细为空，请退回由医师重新开具。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.risk)
        }
        Spacer(Modifier.height(10.dp))
        PrimaryButton(text = "补核价", enabled = prescription.items.isNotEmpty(), onClick = onReprice)
    }
}

/**
 * Shows one prescription awaiting review, flags items whose names match the pharma whitelist, and
 * raises approve, return or reject through its callbacks. busy only affects the approve button.
 */
@Composable
private fun ReviewCard(
    prescription: Prescription,
    onApprove: () -> Unit,
    onDecision: (decision: String, title: String) -> Unit,
    busy: Boolean = false,
) {
    // Recomputed only when the prescription id or its item list changes, not on every
    // recomposition.
    val matchedCompanies = remember(prescription.id, prescription.items) {
        PharmaWhitelist.matchesForNames(prescription.items.map { it.name })
    }
    SectionCard(
        title = prescription.patientName,
        trailing = { StatusPill(RxStatusContract.doctorLabelOf(prescription.status), PillTone.Gold) },
    ) {
        Text(
            "处方尾号 ${prescription.id.takeLast(6)} · 医师 ${prescription.doctorName} · 开具 ${prescription.signedAt} · ${prescription.doses} 剂 · ${
                if (prescription.amountFen > 0) "预估 ${DoctorRepository.yuan(prescription.amountFen)}" else "未核价（通过时填写）"
            }",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        if (matchedCompanies.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(DoctorPalette.jadeSoft)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    "名企白名单企业（引用展示 · 不进商城）",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                    color = DoctorPalette.jade,
                )
                matchedCompanies.forEach { entry ->
                    Text(PharmaWhitelist.labelLine(entry), style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(DoctorPalette.paper)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            prescription.items.forEach { item ->
                val mfr = PharmaWhitelist.matchByItemName(item.name)
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        item.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                        color = DoctorPalette.ink,
                    )
                    Text(
                        "${item.dose}${if (item.processing.isBlank()) "" else "（${item.processing}）"} · ${item.usage}",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkSoft,
                    )
                }
                if (mfr != null) {
                    Text(
                        "名企 · ${mfr.manufacturer}",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.jade,
                    )
                }
            }
            if (prescription.items.isEmpty()) {
                Text("处方明细为空，请退回由医师重新开具。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.risk)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                // Approval needs at least one item and no submission in flight.
                PrimaryButton(
                    text = if (busy) "提交中…" else "审方通过",
                    enabled = prescription.items.isNotEmpty() && !busy,
                    onClick = onApprove,
                )
            }
            Column(Modifier.weight(1f)) {
                // "returned" sends the prescription back to the doctor; the title becomes the
                // dialog heading.
                GhostButton(text = "退回") { onDecision("returned", "退回处方") }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Rejection uses the red boxed button and the "rejected" decision, reusing the same
        // note-required dialog as return.
        BoxedTextButton("拒绝（严重用药风险）") { onDecision("rejected", "拒绝处方") }
        Text(
            "药师只做合规与用药安全审核，不改写处方原文；需调整时退回医师重新开具。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }
}

/**
 * Shows one pharmacy order and offers only the buttons that fit its current status, passing a
 * decision string and dialog title up through onDecision.
 */
@Composable
private fun OrderCard(
    order: PharmacyOrder,
    onDecision: (decision: String, title: String) -> Unit,
    onCancel: () -> Unit,
) {
    SectionCard(
        title = "订单尾号 ${order.id.takeLast(6)}",
        trailing = { StatusPill(orderStatusLabel(order.status), orderTone(order.status)) },
    ) {
        Text(
            "处方尾号 ${order.prescriptionId.takeLast(6)}",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Text("收货：${order.address}", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
        if (!order.note.isNullOrBlank()) {
            Text("备注：${order.note}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.gold)
        }
        Text(
            "更新：${order.updatedAt}",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(8.dp))
        // Orders move submitted → dispensing → shipped → completed; cancel is offered only in the
        // first two states, and any other status, including completed and cancelled, shows the
        // finished message with no buttons.
        when (order.status) {
            "submitted" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    PrimaryButton(text = "接单并调配") { onDecision("dispensing", "接单并开始调配") }
                }
                Column(Modifier.weight(1f)) {
                    GhostButton(text = "取消订单", onClick = onCancel)
                }
            }
            "dispensing" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    PrimaryButton(text = "标记已发出") { onDecision("shipped", "标记已发出") }
                }
                Column(Modifier.weight(1f)) {
                    GhostButton(text = "取消订单", onClick = onCancel)
                }
            }
            "shipped" -> PrimaryButton(text = "标记已完成") { onDecision("completed", "标记订单已完成") }
            else -> Text(
                "订单已结束，无需继续操作。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }
    }
}

/**
 * A full-width clickable box in the risk colours, used for the reject action so it stands apart
 * from the normal buttons.
 */
@Composable
private fun BoxedTextButton(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DoctorPalette.riskSoft)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Maps known order statuses to display labels; an unknown status is shown as its raw string.
 */
private fun orderStatusLabel(status: String): String = when (status) {
    "submitted" -> "待接单"
    "dispensing" -> "调配中"
    "shipped" -> "已发出"
    "completed" -> "已完成"
    "cancelled" -> "已取消"
    else -> status
}

/**
 * Shipped and completed orders share the jade tone, cancelled uses risk, and everything else,
 * including unknown values, falls back to gold.
 */
private fun orderTone(status: String): PillTone = when (status) {
    "completed", "shipped" -> PillTone.Jade
    "cancelled" -> PillTone.Risk
    else -> PillTone.Gold
}

/**
 * Tea statuses in progress are gold, released is jade, rejected is risk, and anything else, such
 * as "pending_review", gets the info tone.
 */
private fun teaTone(status: String): PillTone = when (status) {
    "reviewed", "dispensing", "decocting" -> PillTone.Gold
    "released" -> PillTone.Jade
    "rejected" -> PillTone.Risk
    else -> PillTone.Info
}
