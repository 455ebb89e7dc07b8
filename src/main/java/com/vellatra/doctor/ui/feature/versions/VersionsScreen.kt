/*
 * Renders a comparison of two signed versions of the case records belonging to one encounter. It
 * reads the view model's state, selects the encounter and its records, and keeps two saveable
 * indices that choose the left and right versions. Those indices drive the six-field diff, the
 * version pills and the clipboard export. When there is no matching encounter or no records, it
 * shows an empty state and returns early. Copying writes the comparison text to the clipboard,
 * records an audit entry through the view model, and sets a local message that appears as a
 * banner.
 */
package com.vellatra.doctor.ui.feature.versions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.security.SensitiveClipboard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.P1DemoStores

@Composable
fun VersionsScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit) {
    // collectAsState recomposes this function on every emitted state, so the encounter, records
    // and audits below are recomputed each time.
    val state by vm.state.collectAsState()
    val encounter = state.encounters.find { it.id == encounterId }
    // Records keep their order in state, and the pills, version chain and default indices all
    // follow it, so index 0 is whichever record comes first, not necessarily the lowest version.
    val records = state.records.filter { it.encounterId == encounterId }
    val context = LocalContext.current
    // By default the first record is compared with the second, and rememberSaveable keeps the
    // choice across configuration changes. With a single record, index 1 is out of range and is
    // clamped wherever it is read.
    var leftIndex by rememberSaveable { mutableIntStateOf(0) }
    var rightIndex by rememberSaveable { mutableIntStateOf(1) }
    // Plain remember, so the copy confirmation is dropped on configuration change while the
    // version indices survive.
    var copyMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on encounterId, so the metric is bumped once when the screen enters composition and
    // again only if the encounter id changes, not on each recomposition.
    LaunchedEffect(encounterId) {
        P1DemoStores.bumpMetric(context, "version_diff_open")
    }

    // This return comes before any index is used, which guarantees records is non-empty below;
    // coerceIn(records.indices) would throw on the empty range 0..-1.
    if (encounter == null || records.isEmpty()) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("医案版本对比", onBack = onBack)
            EmptyState(Icons.Default.Description, "暂无已签署版本", "完成首次签署后，更正会生成新版本，原版本保留可追溯。", "返回", onBack)
        }
        return
    }

    // coerceIn clamps a stale index into range. For example, rightIndex 1 with one record becomes
    // 0, so both sides show the same record and all six fields read as unchanged. Because of the
    // clamp, the getOrElse fallback is not reached.
    val left = records.getOrElse(leftIndex.coerceIn(records.indices)) { records.first() }
    val right = records.getOrElse(rightIndex.coerceIn(records.indices)) { records.first() }
    // An audit matches when its target equals or merely contains the encounter id, so longer
    // targets that embed the id are included; only the first eight in state order are kept.
    val audits = state.audits.filter { it.target == encounterId || it.target.contains(encounterId) }.take(8)

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "医案版本对比",
            subtitle = encounter.patient.name + " · 就诊尾号 " + encounter.id.takeLast(6),
            onBack = onBack,
            trailing = { StatusPill("${records.size} 个版本", PillTone.Neutral) },
        )
        // weight(1f) gives the scrolling column the height left under the top bar, which gives
        // verticalScroll a bounded height.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, 40)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(encounter.patient.name + " · " + encounter.patient.gender + " · " + encounter.patient.age + "岁", color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
                        Text(encounter.chiefComplaint, color = DoctorPalette.inkFaint, maxLines = 2, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            SectionCard(title = "选择对比版本", trailing = { Icon(Icons.Default.CompareArrows, contentDescription = null, tint = DoctorPalette.inkFaint) }) {
                // Labels are positional, so a tapped pill index is a records index and is stored
                // directly as leftIndex or rightIndex.
                val labels = records.map { "v" + it.version }
                Text("左侧版本", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                // The highlighted pill is clamped the same way as the displayed record, so
                // highlight and comparison agree even when the stored index is out of range.
                SegmentedPills(labels, leftIndex.coerceIn(records.indices)) { leftIndex = it }
                Spacer(Modifier.height(8.dp))
                Text("右侧版本", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                SegmentedPills(labels, rightIndex.coerceIn(records.indices)) { rightIndex = it }
            }

            SectionCard(title = "签署标准快照", trailing = { Icon(Icons.Default.VerifiedUser, contentDescription = null, tint = DoctorPalette.inkFaint) }) {
                Text(P1DemoStores.signatureStandardSnapshot, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
            }

            SectionCard(title = "六字段对比", trailing = { StatusPill("v${left.version} → v${right.version}", PillTone.Info) }) {
                // Each row pairs a field label with its (left, right) values. Only the chief
                // complaint falls back to the encounter's complaint when blank, so a blank record
                // on one side and an identical encounter complaint on the other compare as equal.
                val rows = listOf(
                    "主诉" to (left.chiefComplaint.ifBlank { encounter.chiefComplaint } to right.chiefComplaint.ifBlank { encounter.chiefComplaint }),
                    "辨证" to (left.syndrome to right.syndrome),
                    "治法" to (left.treatment to right.treatment),
                    "方药" to (left.formula to right.formula),
                    "医嘱" to (left.advice to right.advice),
                    "复诊" to (left.followUp to right.followUp),
                )
                // Plain string inequality is used, so whitespace-only differences count as
                // changes. For example, if only the formula and advice differ, changed is 2 and
                // the unchanged tile shows 6 - 2 = 4.
                val changed = rows.count { (_, pair) -> pair.first != pair.second }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Gold marks at least one change; Jade is used when all six fields match.
                    StatTile(changed.toString(), "已变更字段", Modifier.weight(1f), if (changed > 0) PillTone.Gold else PillTone.Jade)
                    StatTile((rows.size - changed).toString(), "未变更字段", Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                rows.forEach { (field, pair) ->
                    val isDiff = pair.first != pair.second
                    // The first padding, applied before clip, spaces the rows apart; the padding
                    // after background insets the text inside the tinted box.
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                            .background(if (isDiff) DoctorPalette.goldSoft else DoctorPalette.inkWash).padding(10.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(field, Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                            StatusPill(if (isDiff) "已变更" else "相同", if (isDiff) PillTone.Gold else PillTone.Neutral)
                        }
                        Text("v${left.version}：${pair.first}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        // The right-hand value is tinted gold whenever it differs, whichever side
                        // has the larger version number.
                        Text("v${right.version}：${pair.second}", color = if (isDiff) DoctorPalette.gold else DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            SectionCard(title = "版本链", trailing = { Icon(Icons.Default.History, contentDescription = null, tint = DoctorPalette.inkFaint) }) {
                // Every record of the encounter is listed in state order, not just the two
                // selected.
                records.forEach { item ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        StatusPill("v" + item.version, PillTone.Jade)
                        Spacer(Modifier.width(6.dp))
                        Column(Modifier.weight(1f)) {
                            Text("医案尾号 " + item.id.takeLast(6) + " · " + item.signedAt, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                            // A null amend reason is shown as the first-signing label; a non-null
                            // blank reason shows as an empty line.
                            Text(item.amendReason ?: "首次签署", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                        Text(item.doctorName, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            SectionCard(title = "审计留痕") {
                audits.forEach { event ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        // Events flagged risk are drawn in the risk colour; with no matching
                        // audits, only the footnote below appears.
                        Text(event.action + " · " + event.at, color = if (event.risk) DoctorPalette.risk else DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        Text(event.detail, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Text("审计只追加；留存与防篡改以机构后端为准。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }

            // The banner appears only after a copy during this composition.
            copyMessage?.let { InfoBanner(it, PillTone.Jade) }

            // The export repeats the six diff fields with the same chief-complaint fallback, so a
            // change to the rows above must be mirrored here to keep the copied text consistent
            // with the screen.
            GhostButton("导出对比结果", onClick = {
                val text = buildString {
                    appendLine("示例中医馆医案版本对比")
                    appendLine("患者：${encounter.patient.name} · 就诊尾号 ${encounter.id.takeLast(6)}")
                    appendLine("对比：v${left.version} → v${right.version}")
                    appendLine("主诉：${left.chiefComplaint.ifBlank { encounter.chiefComplaint }} → ${right.chiefComplaint.ifBlank { encounter.chiefComplaint }}")
                    appendLine("辨证：${left.syndrome} → ${right.syndrome}")
                    appendLine("治法：${left.treatment} → ${right.treatment}")
                    appendLine("方药：${left.formula} → ${right.formula}")
                    appendLine("医嘱：${left.advice} → ${right.advice}")
                    appendLine("复诊：${left.followUp} → ${right.followUp}")
                    append("提示：导出为复制的文本，不具法律效力。")
                }
                SensitiveClipboard.copy(context, "医案版本对比", text)
                // Audit target: tail of the selected left record's id, or of the encounter id when none is found
                vm.recordAudit("复制版本对比", "医案尾号 " + (records.getOrNull(leftIndex)?.id ?: encounterId).takeLast(6), "本机剪贴板")
                copyMessage = "对比结果已复制到剪贴板"
            })
            // A static notice placed last in the scrolling column, after the export button, so it
            // scrolls with the content instead of staying pinned.
            Text("签名验签与可信时间戳未接入；当前对比结果不附 CA 签名。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
    }
}
