/*
 * Shows chronic-care package templates for one patient or, when none is chosen, as a general
 * catalogue. The screen reads the view model's state flow and looks up the patient whose patientId
 * equals subjectId among opsProfiles. It filters opsPackages by a chip index and lists each result
 * as a PackageCard. If no patient matches, a picker of up to eight profiles reports the choice
 * through onPickPatient; otherwise a banner links to the cockpit. Card buttons only set the local
 * notice text, which opens an alert dialog, or call onOpenSelection. One audit record is written
 * per subjectId.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.OpsDataStatus
import com.vellatra.doctor.core.design.OpsFilterChips
import com.vellatra.doctor.core.design.OpsMiniStat
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.OpsPackage
import com.vellatra.doctor.data.OpsPackageComponent

/** 一人一方 · 慢病套餐：按患者浏览套餐模板与组件，医生端不下单。 */
@Composable
fun PackageScreen(
    vm: DoctorViewModel,
    subjectId: String,
    onBack: () -> Unit,
    onOpenCockpit: (String) -> Unit,
    onOpenSelection: (String) -> Unit,
    onPickPatient: (String) -> Unit = {},
) {
    // collectAsState recomposes on each new state, so patient, filtered and the header counts are
    // all recomputed from the latest snapshot rather than cached.
    val state by vm.state.collectAsState()
    // Null when no profile carries this subjectId; that null selects the picker branch below and
    // makes onOpenSelection receive an empty string.
    val patient = state.opsProfiles.firstOrNull { it.patientId == subjectId }
    // A missing session compares unequal to APPRENTICE, so the user is then treated as
    // non-apprentice and sees the package's own notice text.
    val isApprentice = state.session?.role == DoctorRole.APPRENTICE
    // Chip index shared with OpsFilterChips: 0 means all, 1 means single-condition, 2 means
    // multi-condition. rememberSaveable keeps it across recreation, while notice uses plain
    // remember and is reset.
    var fidx by rememberSaveable { mutableIntStateOf(0) }
    // Any non-null text opens the dialog at the end of this function; setting it back to null
    // closes it.
    var notice by remember { mutableStateOf<String?>(null) }
    // 打开一人一方视图即记审计
    LaunchedEffect(subjectId) {
        // The effect reruns only when subjectId changes. patient is read when it starts, so if
        // profiles have not loaded yet the record says "通用" and is not rewritten once they arrive.
        vm.recordAudit("查看一人一方套餐", patient?.name ?: "通用", "subject=$subjectId")
    }

    // Classification is a substring test on fit: a package is multi-condition when fit contains
    // "多". With fits "单病种" and "多病种协同", fidx 1 keeps the first and fidx 2 keeps the second. Any
    // other index keeps both.
    val filtered = state.opsPackages.filter {
        when (fidx) {
            1 -> !it.fit.contains("多")
            2 -> it.fit.contains("多")
            else -> true
        }
    }

    // weight(1f) on the LazyColumn inside this Column lets the list take the height left under the
    // top bar.
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "一人一方 · 慢病套餐",
            subtitle = "路径→套餐→组件 · 医生端不下单",
            onBack = onBack,
        )
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Busy, error and cache time come straight from the shared state, so this row reflects
            // whatever load the view model last ran.
            item { OpsDataStatus(state.busy, state.error, state.opsCachedAt) }
            item {
                HeroBand {
                    Text("一人一方 · 稳态重建", color = DoctorPalette.goldOnDark, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(4.dp))
                    Text("先解析，再适配", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "按三层问题与四域缺口组装组件；套餐不是按疾病名称直接售卖。",
                        color = DoctorPalette.onDark,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // These counts use the whole opsPackages list, not filtered, so switching
                        // chips does not change them. The multi-condition count repeats the same
                        // "多" substring test as the filter.
                        OpsMiniStat("${state.opsPackages.size}", "套餐模板", Modifier.weight(1f), PillTone.Jade)
                        OpsMiniStat("${state.opsPackages.count { it.fit.contains("多") }}", "多病种", Modifier.weight(1f), PillTone.Gold)
                        OpsMiniStat("按需", "组合方式", Modifier.weight(1f), PillTone.Info)
                    }
                }
            }
            // The rest of the list is identical in both branches; only this block switches between
            // the picker and the current-patient banner.
            if (patient == null) {
                item {
                    SectionCard(
                        title = "先选患者",
                        trailing = { StatusPill("${state.opsProfiles.size} 人在管", PillTone.Gold) },
                    ) {
                        if (state.opsProfiles.isEmpty()) {
                            Text(
                                "当前授权范围内暂无在管患者。请从患者战情建档或接诊后再做套餐适配。",
                                color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            Text(
                                "慢病套餐按人适配。请选择患者进入一人一方视图。",
                                color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(8.dp))
                            // Only the first eight profiles are offered; others do not appear
                            // anywhere on this screen. A tap passes the id out through
                            // onPickPatient and does not change subjectId here.
                            state.opsProfiles.take(8).forEach { p ->
                                Row(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                        .clickable { onPickPatient(p.patientId) }
                                        .padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            "${p.name} · ${p.conditionText}",
                                            color = DoctorPalette.ink,
                                            fontWeight = FontWeight.Medium,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                        // A blank packageName reads as "未匹配套餐" in the picker.
                                        Text(
                                            "${p.stage.label} · ${p.packageName.ifBlank { "未匹配套餐" }}",
                                            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                    Text("适配 ›", color = DoctorPalette.jade, style = MaterialTheme.typography.labelMedium)
                                }
                            }
                            Text(
                                "下方仍可浏览通用套餐模板；选定患者后才会按缺口适配。",
                                modifier = Modifier.padding(top = 6.dp),
                                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            } else {
                // Banner for the matched patient; its cockpit link passes patient.patientId, which
                // equals subjectId.
                item {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(DoctorPalette.jadeSoft.copy(alpha = 0.7f))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "当前患者：${patient.name} · ${patient.conditionText} · ${patient.stage.label}",
                                color = DoctorPalette.ink, style = MaterialTheme.typography.labelMedium,
                            )
                            Text(
                                "当前套餐：${patient.packageName} · ${patient.packageTier}",
                                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Text(
                            "作战室",
                            modifier = Modifier.clip(RoundedCornerShape(DoctorShape.tag))
                                .background(DoctorPalette.card).clickable { onOpenCockpit(patient.patientId) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = DoctorPalette.jade, style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            item {
                // The chip callback writes the tapped index into fidx, and the saved state change
                // re-runs the filter on the next recomposition.
                OpsFilterChips(listOf("全部", "单一慢病", "多慢病协同"), fidx) { fidx = it }
            }
            // The empty hint replaces the cards only; the footer items below still render.
            if (filtered.isEmpty()) {
                item { emptyPackagesHint() }
            }
            filtered.forEach { op ->
                item {
                    // onOpenSelection receives "" when no patient matched, so the receiving
                    // callback has to accept an empty id. Selection can be opened before a patient
                    // is picked.
                    PackageCard(
                        op,
                        onNotice = {
                            // 跟诊学徒只读，提示替换为权限说明
                            notice = if (isApprentice) "跟诊学徒只读：套餐调整须由国医大师确认。" else it
                        },
                        onOpenSelection = { onOpenSelection(patient?.patientId ?: "") },
                    )
                }
            }
            item { footerNote() }
            item { footerHint() }
        }
    }
    // The dialog exists only while notice holds text; both the outside-dismiss and the confirm
    // button clear it, which removes the dialog on recomposition.
    notice?.let { msg ->
        SecureAlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = {
                TextButton(onClick = { notice = null }) { confirmButtonLabel() }
            },
            title = { dialogTitle() },
            text = { Text(msg, style = MaterialTheme.typography.bodySmall) },
        )
    }
}

/**
 * Draws one package without reading screen state. Its only outputs are the notice text sent to
 * onNotice and the onOpenSelection call.
 */
@Composable
private fun PackageCard(op: OpsPackage, onNotice: (String) -> Unit, onOpenSelection: () -> Unit) {
    SectionCard(
        title = op.name,
        trailing = { StatusPill(op.tier, PillTone.Gold) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(op.fit, modifier = Modifier.weight(1f), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            Text(op.price, color = DoctorPalette.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        }
        Text(op.benefit, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        if (op.burden.isNotBlank()) {
            Text("负担：${op.burden}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
        }

        Spacer(Modifier.height(8.dp))
        // The divider is drawn only before components after the first, so n components get n−1
        // lines and an empty list draws nothing.
        op.components.forEachIndexed { idx, c ->
            if (idx > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(DoctorPalette.line))
            ComponentRow(c)
        }

        Spacer(Modifier.height(8.dp))
        // Counts use exact string equality against these fixed labels. Methods 安神, 安神, 养正 render
        // "安神 2 / 解郁 0 / 开窍 0 / 定志 0 / 养正 1". A method or domain outside the lists is counted
        // nowhere, so the totals can be less than the component count.
        val methodLabels = listOf("安神", "解郁", "开窍", "定志", "养正")
        val domainLabels = listOf("人文神识", "饮食摄入", "环境参数", "生理生化")
        Text(
            "五法 · " + methodLabels.joinToString(" / ") { "$it ${op.components.count { c -> c.method == it }}" },
            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
        )
        Text(
            "四域 · " + domainLabels.joinToString(" / ") { "$it ${op.components.count { c -> c.domain == it }}" },
            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
        )
        Text(
            "只列有依据的组合，不要求覆盖所有层域组合。",
            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
        )
        // The shared-components line appears only when the list is non-empty, with names joined by
        // "、".
        if (op.sharedComponents.isNotEmpty()) {
            Text(
                "共享组件：${op.sharedComponents.joinToString("、")}；多病种合并时只计一次执行与提醒。",
                modifier = Modifier.padding(top = 4.dp),
                color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                // The text names this package. PackageScreen swaps it for the read-only message
                // when the session role is apprentice, so apprentices never see it.
                PrimaryButton(
                    "查看适配说明",
                    onClick = {
                        onNotice("本页仅展示「${op.name}」适配建议，未写入患者方案；如需采用，请在作战室按阶段门槛确认后执行，不产生订单。")
                    },
                )
            }
            Box(Modifier.weight(1f)) {
                GhostButton("查看医养选品", onClick = { onOpenSelection() })
            }
        }
    }
}

@Composable
private fun ComponentRow(c: OpsPackageComponent) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        // Tone is chosen from kind: "医" gives Gold, "服务" gives Info, and any other value,
        // including an empty one, gives Jade.
        StatusPill(
            c.kind,
            when (c.kind) {
                "医" -> PillTone.Gold
                "服务" -> PillTone.Info
                else -> PillTone.Jade
            },
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.name, modifier = Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                // The required flag also sets the colour: required entries use the risk colour and
                // optional ones use the faint colour.
                Text(
                    if (c.required) "必需" else "可选",
                    color = if (c.required) DoctorPalette.risk else DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text("${c.method} · ${c.domain} · ${c.reason}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            // The gap line is shown only for a non-blank gap. A blank evidence falls back to
            // reason, so reason can then appear both in the line above and here.
            if (c.gap.isNotBlank()) {
                Text(
                    "缺口：${c.gap} · 依据：${c.evidence.ifBlank { c.reason }}",
                    color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
                )
            }
            // Owned components say to keep using them. Otherwise the no-buy alternative is shown,
            // or "待核对" when it is blank.
            Text(
                if (c.owned) "已有用品：继续使用，不重复购买" else "无购买替代：${c.noBuyAlternative.ifBlank { "待核对" }}",
                color = if (c.owned) DoctorPalette.jade else DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Shown as the single list item when the chip filter leaves no packages.
 */
@Composable
private fun emptyPackagesHint() {
    Text("当前筛选下暂无套餐模板。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
}

/**
 * Footer item shown in both branches after the cards, repeating that no order comes from this
 * screen.
 */
@Composable
private fun footerNote() {
    Text("套餐仅为适配建议，医生端不产生订单。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
}

/**
 * Second footer item, pointing changes to the cockpit; the banner's cockpit link is available only
 * when a patient matched.
 */
@Composable
private fun footerHint() {
    Text("调整方案请在作战室确认后执行。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
}

/**
 * Label for the dialog's confirm button, whose click clears notice.
 */
@Composable
private fun confirmButtonLabel() {
    Text("知道了")
}

/**
 * Title of the notice dialog; the same title serves both the package text and the apprentice
 * message.
 */
@Composable
private fun dialogTitle() {
    Text("适配说明")
}
