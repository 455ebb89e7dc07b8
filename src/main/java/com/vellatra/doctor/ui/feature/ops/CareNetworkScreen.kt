/*
 * Renders the care-network screen from the view model's state: a summary band, one card per
 * network node, referral rules, the family handover section and a closing notice. Three dialogs
 * are driven by local state. A non-null alert message shows a notice, a non-null reserve node
 * shows a patient picker, and a non-null roster node shows that node's slot plan. Opening a roster
 * starts a coroutine in `loadSlotPlan`, which fills the three roster holders that only the roster
 * dialog reads. Actions that go off the screen (family view, patient page, selection page) go back
 * through the navigation callbacks, and dialing and maps go through platform intents in
 * `NetworkNodeCard`.
 */
package com.vellatra.doctor.ui.feature.ops

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.OpsDataStatus
import com.vellatra.doctor.core.design.OpsMiniStat
import com.vellatra.doctor.core.design.OpsTierPill
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.CareNode
import com.vellatra.doctor.data.OpsSlotPlan
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun CareNetworkScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
    onOpenSelection: () -> Unit,
    onOpenFamily: (String) -> Unit,
    onOpenPatient: (String) -> Unit = {},
) {
    // Collecting the view model's state flow here makes every read of `state` below recompose when
    // a new value is emitted.
    val state by vm.state.collectAsState()
    val nodes = state.opsNetwork
    // Each nullable holder below doubles as a dialog switch: the matching dialog at the end of
    // this function is composed only while its value is non-null.
    var alertMessage by remember { mutableStateOf<String?>(null) }
    var reserveFor by remember { mutableStateOf<CareNode?>(null) }
    var rosterFor by remember { mutableStateOf<CareNode?>(null) }
    // The roster holders are kept as `MutableState` objects, not only as delegated vars, because
    // `loadSlotPlan` receives the holders themselves and writes to them from its coroutine.
    val rosterPlanState = remember { mutableStateOf<OpsSlotPlan?>(null) }
    var rosterPlan by rosterPlanState
    val rosterLoadingState = remember { mutableStateOf(false) }
    var rosterLoading by rosterLoadingState
    val rosterMessageState = remember { mutableStateOf<String?>(null) }
    var rosterMessage by rosterMessageState
    val scope = rememberCoroutineScope()
    // Holds the most recent roster load so that a new preview can cancel it before launching
    // another.
    var rosterJob by remember { mutableStateOf<Job?>(null) }

    // Keyed on `Unit`, so the audit entry is recorded once each time this screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        vm.recordAudit("查看三级网络", "专业干预网络", "ops network")
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("专业干预网络", "公立托底 · 连锁干预 · 社区日常", onBack)
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                OpsDataStatus(
                    state.busy,
                    state.error,
                    state.opsCachedAt,
                )
            }
            item {
                HeroBand {
                    Text("专业医疗 · 普惠与托底", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.goldOnDark)
                    Spacer(Modifier.height(4.dp))
                    Text("一张网，接住每一个家庭", style = MaterialTheme.typography.headlineSmall, color = Color.White)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Each node gets a column with `weight(1f)`, so the row is split evenly
                        // among however many nodes there are. With many nodes each column gets
                        // narrow, and `maxLines = 1` keeps the area text from wrapping.
                        nodes.forEach { node ->
                            Column(
                                modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(DoctorPalette.onDarkVeil).padding(vertical = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(node.tier.label, style = MaterialTheme.typography.labelLarge, color = Color.White)
                                // `substringBefore` returns the whole string when the separator is
                                // absent. For example, "A · B" shows as "A", and "A" stays "A".
                                Text(
                                    node.area.substringBefore(" · "),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = DoctorPalette.onDarkFaint,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "双向转诊：急性期上转公立，稳定期下沉社区；每次转诊须有医师确认与留痕。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.onDark,
                    )
                }
            }

            // When there are no nodes, only this placeholder stands in for the cards, while the
            // summary band above still renders with an empty row.
            if (nodes.isEmpty()) {
                item {
                    Text(
                        "暂无机构网络数据。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }

            // Each node becomes its own lazy item with no key, so items are identified by position
            // in the list.
            nodes.forEach { node ->
                item {
                    NetworkNodeCard(
                        node = node,
                        onContactMessage = { alertMessage = it },
                        onReserve = { reserveFor = node },
                        onRosterPreview = {
                            rosterFor = node
                            rosterPlan = null
                            rosterMessage = null
                            rosterLoading = true
                            rosterJob?.cancel()
                            rosterJob = scope.launch {
                                // The loader gets the three roster state holders, which are read
                                // only by the roster dialog below.
                                loadSlotPlan(
                                    model = vm,
                                    node = node,
                                    slotLoading = rosterLoadingState,
                                    slotMessage = rosterMessageState,
                                    slotPlan = rosterPlanState,
                                )
                            }
                        },
                    )
                }
            }

            item {
                SectionCard(
                    title = "双向转诊规则",
                    trailing = ComposableSingletonsCareNetworkScreenKt.checkEachItemPill,
                ) {
                    TransferRule("上转", "急性期、红旗或诊断不明时上转公立门诊。", PillTone.Jade)
                    Spacer(Modifier.height(6.dp))
                    TransferRule("下沉", "稳定期经医师确认后由社区站承接日常。", PillTone.Jade)
                }
            }
            item(content = ComposableSingletonsCareNetworkScreenKt.transferLadderCard)

            item {
                SectionCard(
                    title = "家庭日常承接",
                    trailing = { StatusPill("家庭", PillTone.Jade) },
                ) {
                    Text(
                        "社区站承接条件：阶段进入维持跟踪或阶段完成、关键窗口已复盘、家庭照护者已确认任务、红旗与急性期已排除。未满足时继续由连锁诊所或公立门诊承担专业干预。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkSoft,
                    )
                    Spacer(Modifier.height(8.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only the first six profiles are shown as chips. A chip shows a fallback
                        // status when the profile has no handover, and a tap passes that profile's
                        // patient id to `onOpenFamily`.
                        state.opsProfiles.take(6).forEach { profile ->
                            val handover = profile.familyHandover
                            Text(
                                "${profile.name} · ${handover?.status ?: "待评估"}",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(DoctorShape.tag))
                                    .background(DoctorPalette.inkWashStrong)
                                    .clickable { onOpenFamily(profile.patientId) }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                color = DoctorPalette.inkSoft,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "家庭移交不等于疾病好转或可以停用药物；红旗出现时暂停移交并回到专业干预。",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.goldSoft)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = DoctorPalette.gold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            item {
                GhostButton("查看医养选品与专业分离", onClick = onOpenSelection)
            }

            item {
                Text(
                    "说明：本页为机构预约、排班读取与导航入口；诊断、处方与转诊医嘱仍须医师在系统内确认并留痕。机构仅参与支持与接收，不改变处方权。",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                    lineHeight = 16.sp,
                )
            }
            item(content = ComposableSingletonsCareNetworkScreenKt.directorySourceNote)
        }
    }

    // Both the dismiss request and the confirm button clear the message, and clearing it removes
    // the dialog.
    alertMessage?.let { message ->
        SecureAlertDialog(
            onDismissRequest = { alertMessage = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { alertMessage = null }) { Text("知道了") }
            },
            title = { Text("系统提示") },
            text = { Text(message, style = MaterialTheme.typography.bodySmall) },
        )
    }

    // Closing this dialog only clears `rosterFor`. The job and the plan are left as they are, and
    // the next preview resets them before loading.
    rosterFor?.let { node ->
        SecureAlertDialog(
            onDismissRequest = { rosterFor = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { rosterFor = null }) { Text("关闭") }
            },
            title = { Text("${node.name} · 排班") },
            text = {
                androidx.compose.foundation.layout.Column {
                    // Falls back to the placeholder text when the plan is still null or its date
                    // is blank.
                    Text(
                        "日期 ${rosterPlan?.date?.takeIf { it.isNotBlank() } ?: "未获取"}",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Branch order matters: loading wins first. Next, a null plan or an empty item
                    // list shows the loader's message, or a default text when there is none. Only
                    // otherwise are the slots listed.
                    when {
                        rosterLoading -> Text("正在读取号源…", style = MaterialTheme.typography.bodySmall)
                        rosterPlan?.items.isNullOrEmpty() -> Text(
                            rosterMessage ?: "暂无可约时段",
                            style = MaterialTheme.typography.bodySmall,
                            color = DoctorPalette.inkSoft,
                        )
                        else -> rosterPlan?.items?.forEach { slot ->
                            androidx.compose.foundation.layout.Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    slot.time,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // The label depends only on the status, but the color also needs
                                // `remaining > 0`. For example, an "open" slot with remaining 0
                                // reads "余 0" in the faint color, while any other status shows the
                                // closed text.
                                Text(
                                    if (slot.status == "open") "余 ${slot.remaining}" else "停诊",
                                    color = if (slot.status == "open" && slot.remaining > 0) {
                                        DoctorPalette.jade
                                    } else {
                                        DoctorPalette.inkFaint
                                    },
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "号源只读展示；预约或转入仍须医师确认并留痕。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            },
        )
    }

    // Unlike the family section, this picker lists every profile in `opsProfiles`, with no cap.
    reserveFor?.let { node ->
        SecureAlertDialog(
            onDismissRequest = { reserveFor = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { reserveFor = null }) { Text("知道了") }
            },
            title = { Text("预约 / 转入 ${node.name}") },
            text = {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        "转诊与预约由医师在患者战情页填写原因后提交，机构受理回执在该处查看。选择患者前往：",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                    val care = state.opsProfiles
                    if (care.isEmpty()) {
                        Text(
                            "暂无在管患者。",
                            style = MaterialTheme.typography.bodySmall,
                            color = DoctorPalette.inkFaint,
                        )
                    } else {
                        care.forEach { profile ->
                            Text(
                                "· ${profile.name} · ${profile.stage.label}",
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // The dialog is dismissed before navigating, so it is not
                                    // still open if this screen is shown again.
                                    reserveFor = null
                                    onOpenPatient(profile.patientId)
                                }.padding(vertical = 6.dp),
                                color = DoctorPalette.jade,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Renders one node as a card showing its area, payment text, role, optional staff and family
 * lines, capability tags, today's figures and contact details. It also holds four actions.
 * Reserving and the roster preview are passed up to the caller as callbacks. Dialing and
 * navigation are started here through intents, and their failures are reported through
 * `onContactMessage`.
 */
@Composable
private fun NetworkNodeCard(
    node: CareNode,
    onContactMessage: (String) -> Unit,
    onReserve: () -> Unit,
    onRosterPreview: () -> Unit,
) {
    // The context is read during composition because click lambdas are not composable and cannot
    // read `LocalContext` themselves.
    val context = LocalContext.current
    SectionCard(
        title = node.name,
        trailing = { OpsTierPill(node.tier) },
    ) {
        Text(
            "${node.area} · ${node.pay}",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(4.dp))
        Text(node.role, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
        // Blank staff or family roles are left out entirely instead of showing an empty labelled
        // line.
        if (node.staffRole.isNotBlank()) {
            Text(
                "人员：${node.staffRole}",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }
        if (node.familyRole.isNotBlank()) {
            Text(
                "家庭：${node.familyRole}",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            node.capabilities.forEach { capability ->
                Text(
                    capability,
                    modifier = Modifier
                        .clip(RoundedCornerShape(DoctorShape.tag))
                        .background(DoctorPalette.inkWashStrong)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = DoctorPalette.inkSoft,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each entry of `today` is destructured into label and value, and `OpsMiniStat` takes
            // the value before the label. The entries share the row equally through `weight(1f)`.
            node.today.forEach { (label, value) ->
                OpsMiniStat(value, label, modifier = Modifier.weight(1f), tone = PillTone.Jade)
            }
        }
        // The spacer is added only when at least one of address or phone will be shown, so a node
        // with neither gets no empty gap.
        if (node.address.isNotBlank() || node.contactPhone.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            if (node.address.isNotBlank()) {
                Text(node.address, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
            }
            if (node.contactPhone.isNotBlank()) {
                Text("电话 ${node.contactPhone}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                PrimaryButton("预约 / 转入", onClick = onReserve)
            }
            Box(Modifier.weight(1f)) {
                // A blank phone number produces a message and no intent at all.
                GhostButton("电话咨询") {
                    if (node.contactPhone.isBlank()) {
                        onContactMessage("该机构尚未登记联系电话。")
                    } else {
                        try {
                            // `ACTION_DIAL` opens the dialer with the number filled in but does
                            // not place the call. If no activity can handle it or the start fails,
                            // the catch shows the number so it can be dialed by hand.
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${node.contactPhone}")))
                        } catch (_: Throwable) {
                            onContactMessage("无法打开拨号盘，请手动拨打 ${node.contactPhone}。")
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                // `mapUri` is parsed as stored and sent as a view intent, so whichever app handles
                // that URI opens it.
                GhostButton("一键导航") {
                    if (node.mapUri.isBlank()) {
                        onContactMessage("该机构尚未登记导航地址。")
                    } else {
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(node.mapUri)))
                        } catch (_: Throwable) {
                            // The fallback message shows the node's address, which can be blank
                            // even when a map URI exists.
                            onContactMessage("无法打开地图应用，地址：${node.address}")
                        }
                    }
                }
            }
            Box(Modifier.weight(1f)) {
                // Only fires the callback; fetching the slot plan and showing its dialog are
                // handled by the caller.
                GhostButton("查看排班", onClick = onRosterPreview)
            }
        }
    }
}

/**
 * Draws a labelled rule row: a status pill on the left, and the detail text filling the remaining
 * width through `weight(1f)`, so long text wraps beside the pill instead of pushing it off the
 * row.
 */
@Composable
internal fun TransferRule(label: String, detail: String, tone: PillTone) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DoctorPalette.inkWash)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StatusPill(label, tone)
        Spacer(Modifier.width(8.dp))
        Text(detail, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
    }
}
