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

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.P1DemoStores

@Composable
fun RefillTodoSection() {
    val context = LocalContext.current
    val refills by P1DemoStores.refills.collectAsState()
    // Only the badge count is filtered to pending. The list below shows every status, so decided
    // requests stay visible with their outcome.
    val pending = refills.filter { it.status == P1DemoStores.RefillStatus.PENDING }
    var selected by remember { mutableStateOf<P1DemoStores.RefillRequest?>(null) }
    var approve by remember { mutableStateOf(true) }
    var decision by remember { mutableStateOf("") }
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
        if (refills.isEmpty()) {
            Text("暂无续方申请。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
        }
        // Shows at most the first six requests of any status. A pending request past the sixth has
        // no buttons here and cannot be decided from this card.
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
                    // This `when` covers every RefillStatus value with no else branch, so a new
                    // status will not compile until it gets a label and tone here.
                    val (lb, tone) = when (r.status) {
                        P1DemoStores.RefillStatus.PENDING -> "待审" to PillTone.Gold
                        P1DemoStores.RefillStatus.APPROVED -> "已同意" to PillTone.Jade
                        P1DemoStores.RefillStatus.REJECTED -> "已拒绝" to PillTone.Risk
                    }
                    StatusPill(lb, tone)
                }
                Text(r.reason, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
                Text(
                    "申请于 ${r.requestedAt}" + (r.decisionReason?.let { " · 决定：$it" } ?: ""),
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
                if (r.status == P1DemoStores.RefillStatus.PENDING) {
                    Spacer(Modifier.height(6.dp))
                    // Each button clears the previous reason and sets `approve` before setting
                    // `selected`. The dialog then opens empty and in the right mode.
                    GhostButton("拒绝", onClick = { approve = false; decision = ""; selected = r })
                    Spacer(Modifier.height(6.dp))
                    PrimaryButton("同意续方", onClick = { approve = true; decision = ""; selected = r })
                }
                if (r.status == P1DemoStores.RefillStatus.APPROVED) {
                    Text(
                        "本机记录：同意后需新建就诊或同路径续签，再进入审方。未自动开方、未发短信。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.jade,
                    )
                }
            }
        }
        // The tone depends on the text. Messages starting with "已" or "本机已" show as Jade, and
        // anything else, such as the missing-reason prompt, shows as Gold.
        toast?.let { InfoBanner(it, if (it.startsWith("已") || it.startsWith("本机已")) PillTone.Jade else PillTone.Gold) }
    }

    // The dialog sits outside the card and stays open while `selected` is non-null. A blank reason
    // only sets the toast, and `selected` is cleared only after resolveRefill has recorded the
    // decision.
    selected?.let { r ->
        SecureAlertDialog(
            onDismissRequest = { selected = null },
            title = { Text(if (approve) "同意续方" else "拒绝续方") },
            text = {
                Column {
                    Text("${r.patientName} · 处方尾号 ${r.rxId.takeLast(6)}", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = decision, onValueChange = { decision = it },
                        label = { Text("原因（必填）") }, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(if (approve) "适宜续方：症状平稳、随访窗内…" else "不宜续方：需实体复诊…") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (decision.isBlank()) { toast = "请填写原因"; return@TextButton }
                    P1DemoStores.resolveRefill(r.id, approve, decision)
                    toast = if (approve) "已记录：同意。未开方、未发短信；患者端改由“即时补方”申请。"
                    else "已记录：拒绝。"
                    selected = null
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("取消") } },
        )
    }
}

@Composable
fun EmergencyGuardSection() {
    // Null until the export button is first pressed, so the banner next to the mascot stays hidden
    // until then.
    var last by remember { mutableStateOf<String?>(null) }
    SectionCard(
        title = "急症强制分流",
        trailing = { StatusPill("已就绪", PillTone.Jade) },
    ) {
        TriageExportConfirmDialog()
        Row(verticalAlignment = Alignment.CenterVertically) {
            DoctorMascot(mood = MascotMood.Rest, size = 48.dp)
            Spacer(Modifier.width(10.dp))
            last?.let { InfoBanner(it, PillTone.Info) }
        }
        Text(
            P1DemoStores.EMERGENCY_SUGGESTED_DEPT,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(10.dp))
        GhostButton(
            "演示：导出急症分流数据",
            onClick = { last = P1DemoStores.tryExportEmergencyAsPickupMock() },
        )
    }
}

@Composable
fun DraftExportSection() {
    var name by remember { mutableStateOf("张三") }
    var age by remember { mutableStateOf("56") }
    var dx by remember { mutableStateOf("慢性阻塞性肺疾病（演示）") }
    var rx by remember { mutableStateOf("魔芋花月真君微细胞（演示）") }
    var mode by remember { mutableStateOf(ExportMode.P1_DEMO) }
    // The default holds only PRESCRIPTION, the one type that passes the check in the confirm
    // handler.
    var types by remember { mutableStateOf<Set<ExportDataType>>(setOf(ExportDataType.PRESCRIPTION)) }
    var toast by remember { mutableStateOf<String?>(null) }

    SectionCard(title = "草稿导出") {
        Field("患者姓名", name) { name = it }
        Field("年龄", age) { age = it }
        Field("诊断", dx) { dx = it }
        Field("处方", rx) { rx = it }

        Text("导出渠道", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = mode == ExportMode.P1_DEMO, onClick = { mode = ExportMode.P1_DEMO }, label = { Text("本机演示") })
            FilterChip(selected = mode == ExportMode.P4_MOCK, onClick = { mode = ExportMode.P4_MOCK }, label = { Text("取药预览") })
        }

        Spacer(Modifier.height(10.dp))
        Text("导出数据类型（默认仅文本，最小必要）", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
        Spacer(Modifier.height(6.dp))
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
        // Recomputed on every recomposition. A non-numeric age is passed to classifyRisk as null
        // rather than blocking the caption.
        val riskCaption = "风险分层：" + P1DemoStores.classifyRisk(age.toIntOrNull()).title
        InfoCaption(riskCaption)

        // The tone is chosen from the text: Gold when it contains "失败" or "请", Jade otherwise.
        toast?.let { InfoBanner(it, if (it.contains("失败") || it.contains("请")) PillTone.Gold else PillTone.Jade) }

        Spacer(Modifier.height(12.dp))
        // The checks run in order: name and numeric age, then at least one type, then no type
        // other than PRESCRIPTION. A draft is stored only when all three pass, so the stored type
        // list is always just PRESCRIPTION.
        PrimaryButton("打开守门确认", onClick = {
            val ageInt = age.toIntOrNull()
            if (name.isBlank() || ageInt == null) {
                toast = "请填写姓名与数字年龄"
                return@PrimaryButton
            }
            if (types.isEmpty()) { toast = "至少选择一项导出数据"; return@PrimaryButton }
            if (types.any { it != ExportDataType.PRESCRIPTION }) {
                toast = "演示未大验证身份证级字段；除“仅文本”外请先关闭，维持最小必要导出"
                return@PrimaryButton
            }
            P1DemoStores.setPendingDraft(
                P1DemoStores.DraftExport(name, ageInt, dx, rx, mode, types.toList()),
            )
        })
    }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    // With enabled = false the field accepts no input, so these values stay at their remembered
    // defaults. `onChange` is wired up but is not reached from typing.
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
    Text(text, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
}
