/*
 * Shows a doctor a read-only view of one patient's shared health data. It reads from the view
 * model's state flow and starts a load whenever the requested subject id changes. Data is rendered
 * only when the state's sharedPatient belongs to that subject; otherwise a placeholder card shows
 * loading, error or empty text taken from the same state. Each later section lists one collection
 * of the shared record, with an empty-state line when that list is empty. Tapping an attachment
 * launches openAttachment in this composition's scope, and its failures feed a local message
 * rendered as a risk banner.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.KeyValue
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SectionGroup
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DiseaseFrameworks
import com.vellatra.doctor.data.DoctorRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.vellatra.doctor.data.RemoteClinicalApi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PatientSharedScreen(
    vm: DoctorViewModel,
    subjectId: String,
    onBack: () -> Unit
) {
    val state by vm.state.collectAsState()
    // The takeIf stops the screen from showing a patient loaded earlier for another subject. If
    // state still holds patient A while B is requested, shared is null and the placeholder card
    // appears until the state carries B.
    val shared = state.sharedPatient?.takeIf { it.subjectId == subjectId }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered per composition, so the message survives recomposition but starts empty again
    // when the screen re-enters composition. Only openAttachment writes to it, and only with a
    // failure text.
    val attachmentError = remember { mutableStateOf<String?>(null) }

    // Keyed on subjectId, so the load reruns when the same composable is shown for another subject
    // and is cancelled when the screen leaves composition. The IO dispatcher keeps the call off
    // the main thread.
    LaunchedEffect(subjectId) {
        withContext(Dispatchers.IO) {
            patientSharedLoadPatient(vm, subjectId)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper)
    ) {
        // Before data arrives, the title falls back to the last six characters of the id;
        // "abcdef123456" gives "123456", and an id shorter than six is shown whole.
        DoctorTopBar(
            subtitle = "共享健康资料",
            title = shared?.name ?: "患者尾号 ${subjectId.takeLast(6)}",
            onBack = onBack
        )
        // weight(1f) bounds this column to the height left under the top bar. verticalScroll needs
        // that bound to measure its content.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (shared == null) {
                SectionCard {
                    // Loading text takes priority, then the error, then the empty text. The colour
                    // follows only sharedError, so an error still present during a reload tints
                    // the loading text red.
                    Text(
                        if (state.sharedLoading) "正在加载患者共享资料…"
                        else state.sharedError ?: "暂无共享资料。",
                        color = if (state.sharedError != null) DoctorPalette.risk else DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The onboarding hint appears only in the plain empty case, neither loading
                    // nor failed.
                    if (state.sharedError == null && !state.sharedLoading) {
                        Spacer(Modifier.height(8.dp))
                        Text("患者需先在用户端完成建档或复诊提交，资料才会共享到这里。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            } else {
                // 共享概览
                SectionGroup(title = "${shared.name} · 共享概览") {
                    KeyValue("患者尾号", subjectId.takeLast(6))
                    // takeIf turns an empty binding list into null, which hits the elvis fallback;
                    // two devices are joined with "；" as "model serial；model serial".
                    KeyValue("设备", shared.bindings.takeIf { it.isNotEmpty() }
                        ?.joinToString("；") { "${it.model} ${it.serialNo}" } ?: "未绑定设备")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The four counters share the row with equal weight. Each shows the raw
                        // size of its list, so every entry counts whatever its status.
                        listOf(
                            "指标" to shared.metrics.size,
                            "证据" to shared.evidence.size,
                            "安全上报" to shared.safetyReports.size,
                            "随访" to shared.followUps.size
                        ).forEach { (label, count) ->
                            Column(
                                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                    .background(DoctorPalette.jadeSoft)
                                    .padding(horizontal = 0.dp, vertical = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text("$count", color = DoctorPalette.jade, style = MaterialTheme.typography.titleMedium)
                                Text(label, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                    if (shared.bindings.isNotEmpty()) {
                        // take(10) keeps the date part of an ISO-8601 timestamp. A null firmware
                        // prints as a dash.
                        Text(
                            text = shared.bindings.joinToString("；") { b ->
                                "${b.vendor} ${b.model} · 固件 ${b.firmware ?: "—"} · 绑定 ${b.boundAt.take(10)}"
                            },
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                // 复诊申请与患者提交资料
                SectionGroup(title = "复诊申请与患者提交资料") {
                    // The empty text and the forEach below are independent; with no encounters the
                    // loop simply draws nothing.
                    if (shared.encounters.isEmpty()) {
                        Text("暂无复诊申请。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    shared.encounters.forEach { enc ->
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // maxLines = 2 truncates long reasons; weight(1f) keeps room for
                                // the status pill on the right.
                                Text(enc.reason, modifier = Modifier.weight(1f), color = DoctorPalette.ink, maxLines = 2, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium))
                                // Tone groups statuses: waiting or in progress is gold, signed,
                                // closed or follow-up is jade, and referred, cancelled or any
                                // unknown code is neutral. The label comes from
                                // encounterStatusLabel, which shows "待处理" for unknown codes.
                                StatusPill(
                                    encounterStatusLabel(enc.status),
                                    when (enc.status) {
                                        "pending", "submitted", "accepted" -> PillTone.Gold
                                        "signed", "closed", "follow_up" -> PillTone.Jade
                                        "referred", "cancelled" -> PillTone.Neutral
                                        else -> PillTone.Neutral
                                    }
                                )
                            }
                            // take(16) keeps date, hour and minute of an ISO timestamp, and
                            // replace turns the T separator into a space. The signing part is
                            // appended only when signedAt is non-null.
                            Text(
                                "提交 ${enc.createdAt.take(16).replace("T", " ")}" +
                                    (enc.signedAt?.let { " · 签署 ${it.take(16).replace("T", " ")}" } ?: ""),
                                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall
                            )
                            // References and documents are merged with references first, and blank
                            // strings are dropped. If nothing remains, the line is not drawn at
                            // all.
                            val evidenceLine = (enc.evidenceRefs + enc.documents).filter { it.isNotBlank() }
                            if (evidenceLine.isNotEmpty()) {
                                Text("患者提交资料：${evidenceLine.joinToString("、")}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                            }
                            // DiseaseFrameworks.of returns null for an id it does not know, and
                            // then both framework lines are skipped for this encounter.
                            DiseaseFrameworks.of(enc.diseaseId)?.let { fw ->
                                Text("病种框架 · ${fw.name}（${fw.tier} 级 · ${fw.weeks} 周）", color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium))
                                Text(
                                    "辨证方向：${fw.patterns.joinToString("；")}；观察：${fw.metrics.joinToString("；")}；五法：${fw.primary} 主 / ${fw.secondary} 辅",
                                    color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
                // 四诊与 HDEB 明细
                shared.exam?.let { exam ->
                    SectionCard(
                        title = "四诊与 HDEB 明细",
                        trailing = { StatusPill(exam.savedAt?.take(10) ?: "已记录", PillTone.Neutral) }
                    ) {
                        // An empty fourExam shows this note; the loop below then runs zero times.
                        if (exam.fourExam.isEmpty()) {
                            Text("本次就诊尚无四诊记录。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        }
                        exam.fourExam.forEach { pillar ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(pillar.kind, modifier = Modifier.width(32.dp), color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
                                // Empty findings are shown as not collected rather than as a
                                // normal result.
                                Text(
                                    if (pillar.findings.isEmpty()) "未采集，不推断为正常"
                                    else pillar.findings.joinToString("、"),
                                    modifier = Modifier.weight(1f),
                                    color = DoctorPalette.inkSoft,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // The quality tone maps "ok" to 合格/jade and "warn" to 需复核/gold.
                                // Any other value, including null-like or unknown codes, shows 缺失
                                // in risk red.
                                StatusPill(
                                    when (pillar.qualityTone) { "ok" -> "合格"; "warn" -> "需复核"; else -> "缺失" },
                                    when (pillar.qualityTone) { "ok" -> PillTone.Jade; "warn" -> PillTone.Gold; else -> PillTone.Risk }
                                )
                            }
                        }
                        // toSortedMap orders domains by string, so groups appear as B, D, E, H,
                        // not in the H/D/E/B order of the section title.
                        val groups = exam.hdeb.groupBy { it.domain }.toSortedMap()
                        if (exam.hdeb.isEmpty()) {
                            Text("尚无 HDEB 明细。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        }
                        groups.forEach { (domain, rows) ->
                            Spacer(Modifier.height(6.dp))
                            // The four known letters get descriptive headings; any other domain
                            // string is shown as it is.
                            Text(
                                when (domain) { "H" -> "H 人文神识"; "D" -> "D 饮食摄入"; "E" -> "E 环境参数"; "B" -> "B 生理生化"; else -> domain },
                                color = DoctorPalette.ink,
                                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)
                            )
                            rows.forEach { row ->
                                Row(
                                    Modifier.fillMaxWidth().padding(vertical = 1.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Text(row.label, modifier = Modifier.weight(1f), color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                                    // A blank value shows "—" when available and "未提供" when not.
                                    // Unavailable rows are coloured red even when they carry a
                                    // value.
                                    Text(
                                        if (row.value.isBlank()) (if (row.available) "—" else "未提供") else row.value,
                                        color = if (row.available) DoctorPalette.inkSoft else DoctorPalette.risk,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                        // This note appears once under all groups, even when both lists are empty.
                        Text("四诊与 HDEB 由医师采集后保存到服务端；缺失项不推断为正常。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // 患者上传资料
                SectionCard(
                    title = "患者上传资料",
                    trailing = { StatusPill("${shared.attachments.size} 份", PillTone.Neutral) }
                ) {
                    // The card and its count pill are drawn even with no attachments, so the
                    // doctor sees "0 份" plus this line.
                    if (shared.attachments.isEmpty()) {
                        Text("患者尚未上传检查单、舌象照片等原件。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    shared.attachments.forEach { attachment ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                // The name is shown as received. openAttachment reuses it only
                                // after stripping directory parts.
                                Text(attachment.name, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                Text(
                                    "${formatSize(attachment.size)} · 上传于 ${attachment.createdAt.take(10)}",
                                    color = DoctorPalette.inkFaint,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // clickable comes before padding, so the 8dp padding lies inside the
                            // touch target and enlarges it.
                            Text(
                                "打开",
                                color = DoctorPalette.jade,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier
                                    .clickable { openAttachment(scope, vm, context, attachmentError, attachment) }
                                    .padding(8.dp)
                            )
                        }
                    }
                    // The note is drawn after the list, whether or not any attachment exists.
                    Text(
                        "附件为患者原件，只读；下载后调用系统查看器打开，不在服务端改写。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The banner sits between the attachments card and the metrics card. It stays
                // visible until the message changes, since nothing here clears it.
                attachmentError.value?.let { InfoBanner(it, tone = PillTone.Risk) }

                // 设备趋势 · 近 30 天
                SectionCard(
                    title = "设备趋势 · 近 30 天",
                    trailing = {
                        StatusPill(
                            if (shared.metrics.isEmpty()) "无数据" else "设备实测 + 厂商推算",
                            tone = PillTone.Neutral
                        )
                    }
                ) {
                    if (shared.metrics.isEmpty()) {
                        Text("暂无设备观察数据。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    // latest is the last element of points; an empty list gives null, which
                    // formatMetric renders as a dash.
                    shared.metrics.forEach { metric ->
                        val latest = metric.points.lastOrNull()
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(metricLabel(metric.metric), color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
                                // The count and latestAt come from the metric summary fields, not
                                // from points, so they can show values while points is empty.
                                Text(
                                    "${metric.count} 条 · 最近 ${metric.latestAt?.take(16)?.replace("T", " ") ?: "—"}",
                                    color = DoctorPalette.inkFaint,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // The displayed value uses the last point's value with the
                            // metric-specific unit; see formatMetric for the sleep conversion.
                            Text(
                                formatMetric(metric.metric, latest?.value, metric.unitCode),
                                color = DoctorPalette.jade,
                                style = MaterialTheme.typography.titleMedium
                            )
                            // Vendor-derived metrics get an extra gold pill next to the value.
                            if (metric.vendorDerived) {
                                Spacer(Modifier.size(6.dp))
                                StatusPill("推算", PillTone.Gold)
                            }
                        }
                    }
                    Text(
                        "厂商推算指标仅作趋势参考，不用于确诊或疗效因果判断；缺失项不填造。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // 证据条目 · H / D / E / B
                SectionGroup(title = "证据条目 · H / D / E / B") {
                    if (shared.evidence.isEmpty()) {
                        Text("患者尚未共享证据条目。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    // Each evidence item is a rounded card; the clip must come before background
                    // so the fill follows the corners.
                    shared.evidence.forEach { ev ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(DoctorPalette.card)
                                .padding(vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Labels cover H, D, E and B, but tones cover only H, D and E. B
                                // and unlabeled items both use neutral.
                                StatusPill(
                                    when (ev.domain) { "H" -> "H 人文神识"; "D" -> "D 饮食摄入"; "E" -> "E 环境参数"; "B" -> "B 生理生化"; else -> "未标注" },
                                    when (ev.domain) { "H" -> PillTone.Jade; "D" -> PillTone.Info; "E" -> PillTone.Gold; else -> PillTone.Neutral }
                                )
                                Spacer(Modifier.size(6.dp))
                                Text(ev.source, modifier = Modifier.weight(1f), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                Text(ev.observedAt.take(10), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                            Text(ev.statement, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                            // The review line appears only when a conclusion exists.
                            ev.reviewConclusion?.let { Text("复核：$it", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall) }
                        }
                    }
                }

                // 用药 / 治疗安全上报
                SectionGroup(title = "用药 / 治疗安全上报") {
                    if (shared.safetyReports.isEmpty()) {
                        Text("患者暂未提交安全上报。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    // The banner is jade only for status exactly "closed". "reviewing", "reported"
                    // and any other status stay red.
                    shared.safetyReports.forEach { report ->
                        InfoBanner(
                            "${report.category} · ${severityLabel(report.severity)} · ${safetyStatusLabel(report.status)}",
                            tone = if (report.status == "closed") PillTone.Jade else PillTone.Risk
                        )
                        Text(report.description, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                        // The resolution note is drawn only when present; the spacer after it
                        // separates consecutive reports.
                        report.resolutionNote?.let { Text("处理结论：$it", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall) }
                        Spacer(Modifier.height(6.dp))
                    }
                    Text(
                        "安全上报与售后工单分离：这里只呈现医疗安全事实，退款不替代调查或报告。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // 已签署医案
                SectionGroup(title = "已签署医案") {
                    if (shared.records.isEmpty()) {
                        Text("暂无已签署医案。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    shared.records.forEach { record ->
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            /**
                             * The version is printed with a "v" prefix beside the doctor and
                             * syndrome.
                             */
                            Text(
                                "${record.doctorName} · ${record.syndrome} · v${record.version}",
                                color = DoctorPalette.ink,
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
                            )
                            Text("治法：${record.treatment}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                            Text("方药：${record.formula}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                            /**
                             * Same 16-character trim as encounter times, giving date and minute.
                             */
                            Text(
                                "签署：${record.signedAt.take(16).replace("T", " ")}",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }

                // 处方历史
                SectionGroup(title = "处方历史") {
                    if (shared.prescriptions.isEmpty()) {
                        Text("暂无处方。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    shared.prescriptions.forEach { rx ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                // The amount is stored in amountFen and rendered through
                                // DoctorRepository.yuan; the dose count is shown as is.
                                Text(
                                    "${rx.doctorName} · ${rx.doses} 剂 · ${DoctorRepository.yuan(rx.amountFen)}",
                                    color = DoctorPalette.ink,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // Item names are joined with "、"; an empty items list leaves only
                                // the issue date after the separator.
                                Text(
                                    "${rx.items.joinToString("、") { it.name }} · 开具 ${rx.issuedAt.take(10)}",
                                    color = DoctorPalette.inkFaint,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // approved is jade and pending is gold. returned, rejected and any
                            // unknown status are red.
                            StatusPill(
                                reviewLabel(rx.reviewStatus),
                                when (rx.reviewStatus) { "approved" -> PillTone.Jade; "pending" -> PillTone.Gold; else -> PillTone.Risk }
                            )
                        }
                    }
                }

                // 随访任务 · 与患者端同源
                SectionGroup(title = "随访任务 · 与患者端同源") {
                    if (shared.followUps.isEmpty()) {
                        Text("暂无随访任务。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    shared.followUps.forEach { task ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(task.title, modifier = Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                            // The method string is shown raw in a neutral pill.
                            StatusPill(task.method, PillTone.Neutral)
                            Spacer(Modifier.size(4.dp))
                            // Open tasks show their due date's first ten characters; done tasks
                            // show no date.
                            StatusPill(
                                if (task.done) "已完成" else "待完成（${task.dueDate.take(10)}）",
                                if (task.done) PillTone.Jade else PillTone.Gold
                            )
                        }
                    }
                    Text(
                        "医师可在「复诊随访」勾选完成，保存成功后同步到患者端；不把时间先后当作疗效因果。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

// Downloads the attachment, stores it in the cache and hands it to a viewer app.
private fun openAttachment(scope: CoroutineScope, model: DoctorViewModel, context: Context,
                           message: MutableState<String?>, attachment: RemoteClinicalApi.RemoteAttachment) {
    // Launched in the composition scope, so leaving the screen cancels a pending download or
    // write.
    scope.launch {
        // The download runs on IO. Its result is handled as a Result, and the success value
        // carries name, bytes and mime.
        val fetched = withContext(Dispatchers.IO) { patientSharedDownloadResult(model, attachment) }
        // A failure in the file or intent steps is caught by the inner runCatching and reported as
        // 打开失败. A download failure is reported as 下载失败.
        fetched.onSuccess { file ->
            runCatching {
                // Files go into a "shared" subdirectory of the app cache; mkdirs is a no-op when
                // it already exists.
                val dir = File(context.cacheDir, "shared").apply { mkdirs() }
                // File(name).name drops any directory components from the received name, so
                // "a/b/report.pdf" becomes "report.pdf". Two attachments with the same final name
                // overwrite each other.
                val out = File(dir, File(file.name).name).also { it.writeBytes(file.bytes) }
                // getUriForFile throws IllegalArgumentException when no FileProvider has this
                // authority or the file lies outside its configured paths. That exception lands in
                // the onFailure below.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
                val view = Intent(Intent.ACTION_VIEW).apply {
                    // The mime type from the download tells the system which viewers can handle
                    // the URI.
                    setDataAndType(uri, file.mime)
                    // Without the read grant, the receiving viewer could not open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // With no app able to handle the type, startActivity throws
                // ActivityNotFoundException. A null exception message falls back to the "no app
                // found" text.
                context.startActivity(view)
            }.onFailure { message.value = "打开失败：${it.message ?: "未找到可打开该文件的应用"}" }
        }.onFailure { message.value = "下载失败：${it.message ?: it.javaClass.simpleName}" }
    }
}

/**
 * Known metric keys get Chinese labels, and any other key is returned unchanged.
 */
private fun metricLabel(metric: String): String = when (metric) {
    "hr" -> "心率"; "blood_pressure" -> "血压"; "spo2" -> "血氧"; "hrv" -> "HRV"
    "temp" -> "体温"; "steps" -> "步数"; "sleep_summary" -> "睡眠时长"; "stress" -> "压力指数"
    "met" -> "运动强度"; "blood_sugar" -> "血糖（推算）"; else -> metric
}

private fun formatMetric(metric: String, value: String?, unit: String?): String {
    // A null or blank value short-circuits to a dash before any unit lookup.
    if (value.isNullOrBlank()) return "—"
    // Known metrics use a fixed suffix; others use unitCode with a leading space, or nothing when
    // it is null.
    val u = when (metric) {
        "hr" -> " bpm"; "spo2" -> "%"; "temp" -> " ℃"; "steps" -> " 步"
        "hrv" -> " ms"; "blood_pressure" -> " mmHg"; "sleep_summary" -> " h"
        "blood_sugar" -> " mmol/L"
        else -> if (unit != null) " $unit" else ""
    }
    // sleep_summary is treated as minutes: "450" gives "7.5 h". A non-numeric value such as "n/a"
    // is shown as "n/a 分钟".
    if (metric == "sleep_summary") {
        val n = value.toDoubleOrNull()?.let { it / 60.0 }
        return if (n != null) String.format("%.1f h", n) else "$value 分钟"
    }
    // All other metrics join the value with the unit chosen above, e.g. "72" for hr becomes "72
    // bpm".
    return "$value$u"
}

/**
 * Unknown severity codes are shown as received.
 */
private fun severityLabel(severity: String): String = when (severity) {
    "severe" -> "严重"; "moderate" -> "中等"; "mild" -> "轻微"; else -> severity
}

/**
 * Unknown status codes pass through unchanged; the banner tone is decided separately by the
 * caller.
 */
private fun safetyStatusLabel(status: String): String = when (status) {
    "closed" -> "已闭环"; "reviewing" -> "专业处理中"; "reported" -> "已上报待受理"; else -> status
}

/**
 * Unknown review codes are shown raw, while the caller colours them red.
 */
private fun reviewLabel(status: String): String = when (status) {
    "pending" -> "待审方"; "approved" -> "审方通过"; "returned" -> "审方退回"; "rejected" -> "审方拒绝"; else -> status
}

/**
 * Both "pending" and "submitted" read as 待接诊. Unlike the other label helpers, unknown codes map to
 * 待处理 instead of being echoed.
 */
private fun encounterStatusLabel(status: String): String = when (status) {
    "pending", "submitted" -> "待接诊"; "accepted" -> "接诊中"; "signed" -> "已签署"
    "referred" -> "已转诊"; "closed" -> "已关闭"; "cancelled" -> "已取消"; "follow_up" -> "随访中"
    else -> "待处理"
}

/**
 * Sizes of 1048576 bytes and up show in MB with one decimal (1572864 gives "1.5 MB"). Sizes from
 * 1024 show whole KB (5120 gives "5 KB"), and anything smaller shows bytes (512 gives "512 B").
 */
private fun formatSize(bytes: Int): String = when {
    bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / 1024f / 1024f)
    bytes >= 1024 -> String.format("%.0f KB", bytes / 1024f)
    else -> "$bytes B"
}
