package com.vellatra.doctor.ui.feature.steady

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsMethod
import com.vellatra.doctor.data.OpsProfile
import kotlinx.coroutines.CoroutineScope

// Section card body: five-method weights, their adjust controls while editing,
// and the weight-change form with its submit action.
@Composable
private fun ColumnScope.SteadySectionContent(
    methods: List<OpsMethod>,
    weights: MutableState<Map<String, Int>>,
    editing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    reason: MutableState<String>,
    profile: OpsProfile?,
    version: Int,
    scope: CoroutineScope,
    model: DoctorViewModel,
    draftKey: String,
    submitting: MutableState<Boolean>,
    risky: MutableState<Boolean>,
) {
    if (methods.isEmpty()) {
        Text("服务端未返回五法方案。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
    } else {
        methods.forEach { method ->
            val weight = weights.value[method.code] ?: 0
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        method.name, modifier = Modifier.width(48.dp),
                        color = DoctorPalette.ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall,
                    )
                    if (editing.value) {
                        Text(
                            "－", color = DoctorPalette.jade, style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.clickable { decrementWeight(method, weight, weights) }.padding(horizontal = 10.dp, vertical = 2.dp),
                        )
                        Text("$weight%", color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(48.dp))
                        Text(
                            "＋", color = DoctorPalette.jade, style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.clickable { incrementWeight(method, weight, weights) }.padding(horizontal = 10.dp, vertical = 2.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        method.action.ifBlank { method.role }, color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f),
                    )
                    if (!editing.value) {
                        Text("${method.done}/${method.total}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Spacer(Modifier.height(4.dp))
                ThinProgress(if (editing.value) weight / 100f else method.ratio)
            }
        }
        Spacer(Modifier.height(8.dp))
        if (!editing.value) {
            GhostButton(text = "调整五法权重") { startWeightEdit(methods, errorMessage, weights, editing) }
        } else {
            DoctorField(
                label = "变更原因（必填，写入变更单）",
                value = reason.value,
                onValueChange = { reason.value = it },
                placeholder = "如：复诊评估后，加强健脾比重",
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f)) {
                    GhostButton(text = "取消") { editing.value = false; errorMessage.value = null }
                }
                Box(modifier = Modifier.weight(1.4f)) {
                    PrimaryButton(
                        text = if (submitting.value) "提交中…" else "提交变更单",
                        onClick = {
                            submitWeightChange(
                                profile, version, methods, scope, submitting, errorMessage,
                                risky, reason, weights, model, draftKey, editing,
                            )
                        },
                    )
                }
            }
        }
        errorMessage.value?.let { message ->
            Spacer(Modifier.height(6.dp))
            Text(
                message, color = if (risky.value) DoctorPalette.risk else DoctorPalette.jade,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "五法只生成可执行项，不改药味与剂量；权重的变更须提交变更单并留痕。",
            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
        )
    }
}
