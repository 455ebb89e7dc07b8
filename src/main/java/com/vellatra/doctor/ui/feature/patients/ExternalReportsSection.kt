/*
 * Composable card that loads the outside hospital reports for one subject through the view model
 * and shows them read-only. Two pieces of state, a loaded flag and the report list, are keyed on
 * subjectId. A launched effect fills them off the main thread, and the body then shows loading
 * text, an empty notice, or three lines per report.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ExternalReportsSection(vm: DoctorViewModel, subjectId: String) {
    // Keying remember on subjectId resets both values to not-loaded and empty when the subject
    // changes, so the previous subject's reports are not shown.
    var loaded by remember(subjectId) { mutableStateOf(false) }
    var items by remember(subjectId) { mutableStateOf<List<RemoteClinicalApi.RemoteHospitalReport>>(emptyList()) }

    // A new subjectId cancels the running load and starts a fresh one.
    LaunchedEffect(subjectId) {
        // The fetch runs on the IO dispatcher, and the result is assigned back on the
        // composition's context.
        items = withContext(Dispatchers.IO) { vm.hospitalReports(subjectId) }
        // Set after items, so the empty notice only appears once a fetch has finished.
        loaded = true
    }

    SectionCard(
        title = "院外病历与检查",
        trailing = readOnlyPill,
    ) {
        Column {
            if (!loaded) {
                Text("正在读取…", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
            } else if (items.isEmpty()) {
                Text(
                    "暂无院外报告。未接入医院或患者未授权时，不显示替代内容。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                for (h in items) {
                    Text(
                        h.title.ifBlank { "院外报告" },
                        color = DoctorPalette.ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "来源：院外医院 · ${h.reportType.ifBlank { "报告" }} · ${h.reportedAt.take(16).replace("T", " ")}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "报告医师：${h.physician.ifBlank { "—" }}（以医院原件为准）",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
            }
        }
    }
}
