/*
 * Renders the archive and academic view of one encounter, built only from the signed records of
 * that encounter read from the view model's state flow. The newest signed version drives most
 * cards, and the full version list drives the version chain and the choice of which version-page
 * button appears. A remembered tab index picks among three card groups, and a remembered notice
 * string carries messages from button clicks to an info banner. Only the teaching-copy button
 * calls into the view model; the knowledge-base buttons just set the notice, and navigation is
 * left to the three callbacks.
 */
package com.vellatra.doctor.ui.feature.sediment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsentPurpose
import com.vellatra.doctor.data.RecordStatus

@Composable
fun SedimentScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit, onOpenPost: () -> Unit, onOpenVersions: () -> Unit) {
    // Collecting the flow as state makes every emission from the view model recompose the whole
    // screen, so the derived values below are recomputed each time.
    val state by vm.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // Drafts and any other non-SIGNED statuses are dropped here, so every card below sees only
    // signed versions of this encounter.
    val records = state.records.filter { it.encounterId == encounterId && it.status == RecordStatus.SIGNED }
    // Descending order puts the highest version first; for signed versions 1, 3 and 2 the list
    // becomes 3, 2, 1 and record below is v3. An empty list makes record null.
    val versions = records.sortedByDescending { it.version }
    val record = versions.firstOrNull()
    // 三个 Tab：典型病案 / 学术心得 / 传承教学
    var tab by remember { mutableIntStateOf(0) }
    // Holds the last message from a button click; it is not cleared on tab change, so a message
    // set on one tab stays visible after switching.
    var notice by remember { mutableStateOf<String?>(null) }
    // Both remember calls sit above this early return, so they run on every composition whether or
    // not the encounter is found.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("医案归档与学术沉淀", onBack = onBack)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint, modifier = Modifier.padding(20.dp))
        }
        return
    }
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("医案归档 · 学术沉淀", "可追溯 · 可复核 · 可教学", onBack = onBack,
            trailing = { StatusPill(if (record != null) "已签署 v${record.version}" else "暂无已签版本", if (record != null) PillTone.Jade else PillTone.Gold) })
        // The weight gives this scrolling column all height left after the top bar, which keeps
        // the action row below pinned at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            style = MaterialTheme.typography.titleMedium, color = DoctorPalette.ink)
                        Text(encounter.chiefComplaint, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint, maxLines = 2)
                    }
                    // Shown only when a signed version exists and repeats the version number from
                    // the top bar pill.
                    record?.let { StatusPill("v${it.version}", PillTone.Jade) }
                }
            }
            SegmentedPills(listOf("典型病案", "学术心得", "传承教学"), tab, onSelect = { tab = it })
            if (tab == 0) {
                // The standard named here is fixed text and does not come from the record.
                SectionCard(title = "引用标准", content = { Text("当前版本临床辨证标准（2024 版）") }, trailing = { StatusPill("标准", PillTone.Neutral) })
                SectionCard(title = "已签医案", trailing = { StatusPill(record?.signedAt ?: "—", PillTone.Neutral) }) {
                    if (record == null) {
                        Text(
                            "尚无已签署版本；草稿不进入沉淀环。请先完成诊后签署。",
                            style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint
                        )
                        Spacer(Modifier.height(8.dp))
                        GhostButton("前往诊后医案") { onOpenPost() }
                    } else {
                        // Chief complaint comes from the encounter, while the other five fields
                        // come from the newest signed record.
                        val rows = listOf(
                            "主诉" to encounter.chiefComplaint,
                            "辨证" to record.syndrome,
                            "治法" to record.treatment,
                            "方药" to record.formula,
                            "医嘱" to record.advice,
                            "复诊" to record.followUp
                        )
                        rows.forEach { (label, value) ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                                Text(label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint, modifier = Modifier.width(44.dp))
                                Text(value, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                            }
                        }
                        Text("签署医师：${record.doctorName} · ${record.signedAt}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        // Exactly one version-page button appears for a signed encounter: here
                        // when there is one version, or in the version-chain card (see the size >
                        // 1 check further down) when there are two or more.
                        if (versions.size == 1) {
                            Spacer(Modifier.height(8.dp))
                            GhostButton("打开版本页（六字段对比）") { onOpenVersions() }
                        }
                    }
                }
            }
            if (tab == 1) {
                // The trailing slot gets a plain Text rather than a pill, so this long sentence
                // sits in the card header.
                SectionCard(title = "典型病案标签", trailing = { Text("标签来自已签医案辨证；进入共享/发布前须去标识并人工复核（见「教学」页规则）。") },
                    content = {
                        val tags = record?.syndrome?.split("、", "，", ",", " ")?.map { it.trim() }?.filter { it.isNotBlank() }
                        if (tags.isNullOrEmpty()) {
                            Text("尚未签署医案，暂无标签；签署后由辨证结论生成。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                            Spacer(Modifier.height(6.dp))
                            GhostButton("前往诊后医案") { onOpenPost() }
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                tags.forEach { label -> StatusPill(label, PillTone.Jade) }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("标签用于教学与相似医案检索；进入共享前须去标识并人工复核。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    })
                // The pill reads "待复核" whenever a record exists, since nothing on this screen
                // marks the points as reviewed.
                SectionCard(title = "教学要点", trailing = { StatusPill(if (record == null) "未生成" else "待复核", PillTone.Neutral) }) {
                    if (record == null) {
                        Text("教学要点须在医案签署后由医师从医案提炼；本页不预生成内容。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                    } else {
                        // Blank fields are filtered out, so a record with an empty follow-up shows
                        // three points instead of four.
                        listOf("辨证" to record.syndrome, "治法" to record.treatment, "方药" to record.formula, "随访" to record.followUp)
                            .filter { it.second.isNotBlank() }
                            .forEach { Text("· ${it.first}：${it.second}", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft) }
                    }
                }
                SectionCard(title = "经验方与知识入库") {
                    val formula = record?.formula
                    // isNullOrBlank covers both a missing record and a signed record with an empty
                    // formula.
                    if (formula.isNullOrBlank()) {
                        Text("尚无已签方药，暂无可入库的经验方。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                    } else {
                        Text(formula, color = DoctorPalette.ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                        Text("仅本人授权可见；入库须大师确认。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        Spacer(Modifier.height(6.dp))
                        GhostButton("保存到我的知识库") {
                            // The click only sets the notice; nothing is written anywhere, and the
                            // banner shown on tabs 0 and 1 displays it.
                            notice = "知识入库审批流未接入；该经验方未写入知识库。请在医案内保留，待入库通道开通后提交复核。"
                        }
                    }
                }
            }
            if (tab == 2) {
                SectionCard(
                    title = "教学副本",
                    trailing = { StatusPill("脱敏副本 · 待后端", PillTone.Gold) },
                    content = {
                        val views = state.privacyViews.filter { it.encounterId == encounterId }
                        if (views.isEmpty()) Text("尚无教学副本。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                        views.forEach { v ->
                            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(v.purpose, color = DoctorPalette.ink, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                                    StatusPill(if (v.active) "生效中" else "已失效", if (v.active) PillTone.Jade else PillTone.Neutral)
                                }
                                Text(v.scope, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        GhostButton("生成教学脱敏副本") {
                            // The call runs right in the click handler and its returned string
                            // becomes the notice as it is.
                            val result = vm.createPrivacyView(encounterId, ConsentPurpose.TEACHING)
                            notice = result
                        }
                        Text(
                            "生成副本前须取得患者教学授权；副本不含姓名/手机/住址/就诊号，且须人工复核后才可发布。",
                            style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint,
                        )
                    }
                )
                // The tone depends on a substring check of the message: any notice containing "未获"
                // is shown as Risk, every other one as Jade.
                notice?.let { InfoBanner(it, if (it.contains("未获")) PillTone.Risk else PillTone.Jade) }
            }
            if (tab == 0) {
                SectionCard(title = "版本链与审计", trailing = { StatusPill("链式密钥", PillTone.Jade) }) {
                    // With no signed versions the empty message shows and the forEach below draws
                    // nothing.
                    if (versions.isEmpty()) {
                        Text("暂无已签版本；未签署草稿不在此展示。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                        Spacer(Modifier.height(8.dp)); GhostButton("前往诊后医案") { onOpenPost() }
                    }
                    versions.forEach { v ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            StatusPill("v${v.version}", PillTone.Jade)
                            Spacer(Modifier.width(6.dp))
                            Column(Modifier.weight(1f)) {
                                // takeLast returns the whole id when it is shorter than six
                                // characters.
                                Text("医案尾号 ${v.id.takeLast(6)} · ${v.signedAt}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
                                // A null amend reason is read as the first signature.
                                Text(v.amendReason ?: "首次签署", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                            }
                            Text(v.doctorName, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        }
                    }
                    // Pairs with the single-version button in the signed-case card above, so the
                    // comparison entry appears only when there is something to compare.
                    if (versions.size > 1) { Spacer(Modifier.height(8.dp)); GhostButton("打开版本对比（差异 / 审计）") { onOpenVersions() } }
                }
                SectionCard(title = "审计留痕") {
                    // Keeps audits whose target contains the encounter id (an equal target also
                    // contains it) and shows at most the first six in the order they sit in state,
                    // with risky ones drawn in the risk color.
                    state.audits.filter { it.target == encounterId || it.target.contains(encounterId) }.take(6).forEach { a ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                            Text("${a.action} · ${a.at}", style = MaterialTheme.typography.labelSmall, color = if (a.risk) DoctorPalette.risk else DoctorPalette.inkSoft)
                            Text(a.detail, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        }
                    }
                    Text(
                        "审计事件只追加、不可改写；留存与防篡改以机构后端为准。",
                        style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint
                    )
                }
            }
            // This banner renders whenever notice is set, on every tab except tab 2, which shows
            // its own banner above.
            if (tab != 2) notice?.let { InfoBanner(it, PillTone.Gold) }
            // Shown under every tab, after any banner.
            Text("教学素材不得用于未授权的模型训练。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
        Row(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each weighted Box takes half the row width, so the two buttons get equal space.
            Box(Modifier.weight(1f)) { GhostButton("查看医案") { onOpenPost() } }
            // Like the save button on tab 1, this only sets a notice and writes nothing; on tab 2
            // the message shows in that tab's own banner with its substring-based tone.
            Box(Modifier.weight(1f)) { GhostButton("保存知识库") { notice = "知识入库审批流未接入；内容未写入知识库。" } }
        }
    }
}
