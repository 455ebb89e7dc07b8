/*
 * Shows the clinical-reasoning screen for one encounter, which it looks up by id in the view
 * model's state. On it the doctor can adopt or reject candidate syndromes, attach four-exam
 * evidence to each one, and add or delete their own hypotheses. Confirming writes the adopted
 * syndrome into the record draft. All page interaction lives in remembered Compose state, and most
 * of it is keyed by encounterId, so it resets when the encounter changes. The visible candidates,
 * the adopted name and the decided count are recomputed from that state on every recomposition.
 * Confirming calls vm.saveDraft once and sets confirmedAt, which disables the edit controls and
 * turns the primary button into navigation to the task plan.
 */
package com.vellatra.doctor.ui.feature.reason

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Candidate
import com.vellatra.doctor.data.OpsProjection
import com.vellatra.doctor.data.RecordDraft
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Renders the reasoning page for encounterId. onBack is passed to the top bar, and onOpenTaskPlan
 * is called only from the primary button after the syndrome has been confirmed.
 */
@Composable
fun ReasonScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenTaskPlan: () -> Unit,
) {
    // Collects the view model's state flow, so a change to encounters, opsProfiles or records
    // recomposes the page.
    val state by vm.state.collectAsState()
    // Stays null when no encounter has this id, and then the page shows only the fallback view
    // below.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // 页面内交互：标记已阅、候选辨证的采纳/驳回与删除、四诊证据的按条挂载、临床假设补充。
    var markedRead by remember { mutableStateOf(false) }
    // Maps a candidate name to true (adopted) or false (rejected). A name that is absent means no
    // decision yet. Keying by name means two candidates with the same name would share one
    // verdict.
    var verdicts by remember(encounterId) { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // Hypotheses the doctor adds through the dialog. They are kept apart from encounter.candidates
    // and merged only for display.
    var extraCandidates by remember(encounterId) { mutableStateOf<List<Candidate>>(emptyList()) }
    // Names hidden from the list. Only doctor-added hypotheses offer a delete action, so this
    // hides them without dropping them from extraCandidates.
    var removedNames by remember(encounterId) { mutableStateOf<Set<String>>(emptySet()) }
    // 每条候选辨证手动挂载的四诊证据（按 kind 多选）。仅这些证据写入该条假设的“辨证依据”。
    var examSelections by remember(encounterId) { mutableStateOf<Map<String, Set<String>>>(emptyMap()) }
    // Name of the one candidate whose evidence picker is open. Only one picker can be open at a
    // time, because opening another replaces this value.
    var expandedName by remember(encounterId) { mutableStateOf<String?>(null) }
    // The dialog flag and the three draft fields are not keyed by encounterId. The fields are
    // cleared each time the dialog is opened from the add-hypothesis link instead.
    var showAssumptionDialog by remember { mutableStateOf(false) }
    var assumptionName by remember { mutableStateOf("") }
    var assumptionSupport by remember { mutableStateOf("") }
    var assumptionAgainst by remember { mutableStateOf("") }
    // 医师确认辨证并写入医案草稿「辨证分析」的时间；确认后锁定本页的采纳、驳回与挂证据。
    var confirmedAt by remember(encounterId) { mutableStateOf<String?>(null) }
    // One shared error slot, used by both the confirm action and the add-hypothesis dialog. It is
    // shown as a gold banner at the end of the scroll column.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Fallback view for an unknown encounterId. It keeps the top bar so the back action still
    // works, then returns before any other content is drawn.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("临床推理", null, onBack)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint, modifier = Modifier.padding(20.dp))
        }
        return
    }
    // May be null when there is no profile for this encounter. Null is kept apart from an empty
    // gap list, so "no data" is never shown as "no gaps".
    val profile = OpsProjection.profileForEncounter(state.opsProfiles, encounterId)
    // Model candidates come first and doctor additions follow, so additions are listed after the
    // model's suggestions in the order they were added.
    val mergedCandidates = encounter.candidates + extraCandidates
    var visibleCandidates = mergedCandidates.filter { c -> c.name !in removedNames }
    // Nothing stops more than one candidate from being adopted. Only the first adopted one in
    // visible order is taken as the syndrome to write; for example, if the second and third are
    // both adopted, the second is written.
    val markedCandidateName = visibleCandidates.firstOrNull { verdicts[it.name] == true }?.name
    // Counts visible candidates with either verdict. A deleted hypothesis has its verdict cleared,
    // so it stops counting.
    val decidedCount = visibleCandidates.count { verdicts[it.name] != null }
    // Entries whose qualityTone is "missing" are not usable. For example, four entries with one
    // missing give a tile value of "3/4".
    val availableExamCount = encounter.fourExam.count { it.qualityTone != "missing" }
    // Becomes an empty list when profile is null. The tiles and cards below therefore check
    // profile separately to tell the two cases apart.
    val gapDomains = profile?.gapDomains.orEmpty()
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            "临床推理",
            "${encounter.patient.name} · 证据 → 候选 → 待验证",
            onBack,
            trailing = { StatusPill("辅助推理", tone = PillTone.Info) },
        )
        // weight(1f) lets the scrolling content take the remaining height, so the action row at
        // the bottom stays pinned below it.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, size = 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            style = MaterialTheme.typography.titleMedium,
                            color = DoctorPalette.ink,
                        )
                        Text(encounter.chiefComplaint, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint, maxLines = 2)
                    }
                }
            }
            SectionCard(title = "推理概览") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    StatTile(encounter.candidates.size.toString(), "候选辨证", Modifier.weight(1f))
                    StatTile(
                        "$availableExamCount/${encounter.fourExam.size}",
                        "四诊可用",
                        Modifier.weight(1f),
                        tone = PillTone.Info,
                    )
                    // Tone rule, shared with the gap card: Neutral when there is no profile, Jade
                    // when the profile has no gaps, and Risk when at least one gap domain is
                    // present.
                    StatTile(
                        gapDomains.size.toString(),
                        "待补证据",
                        Modifier.weight(1f),
                        tone = if (profile == null) PillTone.Neutral else if (gapDomains.isEmpty()) PillTone.Jade else PillTone.Risk,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text("候选只表示「证据支持的方向」，不是诊断；确认与签字由医师完成。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }
            SectionCard(
                title = "候选辨证与依据",
                trailing = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusPill(
                            "${visibleCandidates.size} 项",
                            tone = if (visibleCandidates.isEmpty()) PillTone.Neutral else PillTone.Gold,
                        )
                        Spacer(Modifier.size(8.dp))
                        Text(
                            "新增假设",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.jade,
                            modifier = Modifier.clickable(enabled = confirmedAt == null) {
                                assumptionName = ""
                                assumptionSupport = ""
                                assumptionAgainst = ""
                                showAssumptionDialog = true
                            },
                        )
                    }
                },
            ) {
                if (visibleCandidates.isEmpty()) {
                    Text("本次就诊未返回候选辨证，医师也未补充假设。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                    Spacer(Modifier.height(4.dp))
                    Text("需先完成四诊采集与证据整理，或由医师补充临床假设。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                } else {
                    // Dividers are drawn only between items, which is why the first item (idx 0)
                    // gets none.
                    visibleCandidates.forEachIndexed { idx, c ->
                        if (idx > 0) {
                            Spacer(Modifier.height(10.dp))
                            Box(Modifier.fillMaxWidth().height(1.dp).background(DoctorPalette.inkWash))
                            Spacer(Modifier.height(10.dp))
                        }
                        // verdict and selected are read by name for each item. A candidate with no
                        // entry in examSelections shows 0 attached.
                        val verdict = verdicts[c.name]
                        val selected = examSelections[c.name].orEmpty()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.name, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.size(6.dp))
                            when (verdict) {
                                true -> StatusPill("已采纳为辨证", tone = PillTone.Jade)
                                false -> StatusPill("已驳回", tone = PillTone.Neutral)
                                null -> StatusPill("待医师确认", tone = PillTone.Gold)
                            }
                        }
                        if (c.support.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text("支持：${c.support}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.jade)
                        }
                        // Counter-evidence is optional, and a null or blank value shows no line at
                        // all.
                        c.against?.takeIf(String::isNotBlank)?.let {
                            Text("反证：$it", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.gold)
                        }
                        // 按条挂载四诊证据：手动勾选，挂上的证据写入辨证依据
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Expand and collapse are not gated by confirmedAt, so attached
                            // evidence can still be viewed after confirmation. Only changing it is
                            // locked.
                            Text(
                                if (expandedName == c.name) "收起证据" else "挂证据 ${selected.size}/${encounter.fourExam.size}",
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkSoft,
                                modifier = Modifier.clickable { expandedName = if (expandedName == c.name) null else c.name },
                            )
                            Spacer(Modifier.weight(1f))
                            // 医师按条采纳或驳回候选辨证
                            Text(
                                "采纳",
                                style = MaterialTheme.typography.labelSmall,
                                color = if (verdict == true) DoctorPalette.inkFaint else DoctorPalette.jade,
                                modifier = Modifier.clickable(enabled = confirmedAt == null) {
                                    // Adopting overwrites any earlier rejection for this name. It
                                    // does not clear other adopted candidates.
                                    verdicts = verdicts + (c.name to true)
                                },
                            )
                            Spacer(Modifier.size(12.dp))
                            Text(
                                "驳回",
                                style = MaterialTheme.typography.labelSmall,
                                color = if (verdict == false) DoctorPalette.inkFaint else DoctorPalette.risk,
                                modifier = Modifier.clickable(enabled = confirmedAt == null) {
                                    // Rejecting replaces any verdict for this name with false.
                                    verdicts = verdicts - c.name + (c.name to false)
                                },
                            )
                            // Only doctor-added hypotheses, matched by name, can be deleted. Model
                            // candidates can only be rejected.
                            if (extraCandidates.any { it.name == c.name }) {
                                Spacer(Modifier.size(12.dp))
                                Text(
                                    "删除",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = DoctorPalette.inkFaint,
                                    modifier = Modifier.clickable(enabled = confirmedAt == null) {
                                        // Hides the hypothesis and drops its verdict, so it no
                                        // longer counts as decided or as the adopted one. Its
                                        // evidence selections stay until the same name is added
                                        // again.
                                        removedNames = removedNames + c.name
                                        verdicts = verdicts - c.name
                                    },
                                )
                            }
                        }
                        if (expandedName == c.name) {
                            Spacer(Modifier.height(4.dp))
                            // With no four-exam entries there is nothing to attach, and a note is
                            // shown in place of the picker.
                            if (encounter.fourExam.isEmpty()) {
                                Text("本次尚未采集四诊，暂无可挂证据。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                            } else {
                                encounter.fourExam.forEach { ev ->
                                    val isSel = ev.kind in selected
                                    // Each row reads kind: findings joined by 、, with the quality
                                    // in brackets. Empty findings show the pending text.
                                    val line = "· ${ev.kind}：${ev.findings.joinToString("、").ifBlank { "待补" }}（${ev.quality}）"
                                    Text(
                                        line,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = if (isSel) DoctorPalette.jade else DoctorPalette.inkFaint,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(6.dp))
                                            .clickable(enabled = confirmedAt == null) {
                                                // Toggles by kind, not by position, so four-exam
                                                // entries that share a kind are selected and
                                                // highlighted together. The new set replaces this
                                                // candidate's entry and leaves the other candidates'
                                                // selections alone.
                                                val next = if (isSel) selected - ev.kind else selected + ev.kind
                                                examSelections = examSelections + (c.name to next)
                                            }
                                            .padding(vertical = 3.dp),
                                    )
                                }
                                Text("挂上的证据会写入辨证依据，未挂的不作为本条假设的依据。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                            }
                        }
                    }
                    // The count note appears only once at least one visible candidate has a
                    // verdict.
                    if (decidedCount > 0) {
                        Spacer(Modifier.height(8.dp))
                        Text("已处置 $decidedCount 条；只有「已采纳为辨证」的一条会写入医案草稿。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    }
                }
            }
            SectionCard(
                title = "本次四诊证据",
                trailing = { StatusPill("$availableExamCount/${encounter.fourExam.size}", tone = PillTone.Neutral) },
            ) {
                // Rows whose qualityTone is "missing" use the faint colour. Any quality other than
                // "ok" gets a gold pill.
                if (encounter.fourExam.isEmpty()) Text("尚未采集四诊。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                else encounter.fourExam.forEach { e ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                        Text(e.kind, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.jade, modifier = Modifier.width(40.dp))
                        Text(e.findings.joinToString("、").ifBlank { "待补" }, style = MaterialTheme.typography.bodySmall, color = if (e.qualityTone == "missing") DoctorPalette.inkFaint else DoctorPalette.inkSoft, modifier = Modifier.weight(1f))
                        StatusPill(e.quality, tone = if (e.qualityTone == "ok") PillTone.Jade else PillTone.Gold)
                    }
                }
            }
            SectionCard(
                title = "影响判断的证据缺口",
                trailing = {
                    StatusPill(
                        if (profile == null) "未记录" else "${gapDomains.size} 项",
                        tone = if (profile == null) PillTone.Neutral else if (gapDomains.isEmpty()) PillTone.Jade else PillTone.Risk,
                    )
                },
            ) {
                // The three cases: no profile at all, a profile with no gaps, and a list of gap
                // domains.
                if (profile == null) {
                    Text(
                        "服务端未返回该患者稳态数据；无法判断证据缺口，不按“无缺口”展示。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkSoft,
                    )
                } else if (gapDomains.isEmpty()) {
                    Text(
                        "已记录的四域数据未发现缺口；候选仍须医师结合四诊判断，系统不据此下结论。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkSoft,
                    )
                } else {
                    gapDomains.forEach { d ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                            Text("· ${d.name}", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.risk, modifier = Modifier.width(96.dp))
                            // Shows the domain's value, or its plain text when the value is blank.
                            Text(d.value.ifBlank { d.plain }, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft, modifier = Modifier.weight(1f))
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("缺口未补齐前，相关候选只能停留在「待验证」。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                }
            }
            // The error banner and the status banner below can appear together.
            errorMessage?.let { InfoBanner(it, tone = PillTone.Gold) }
            // The confirmed banner takes priority. Without a confirmation, the marked-read banner
            // shows only after marking read, otherwise nothing. markedCandidateName falls back to
            // a dash if no candidate is adopted at that moment.
            confirmedAt?.let {
                InfoBanner(
                    "辨证已写入医案草稿：${markedCandidateName ?: "—"} · 医师确认 $it。诊后签署前可修改，签署后生效。",
                    tone = PillTone.Jade,
                )
            } ?: if (markedRead) InfoBanner(
                "已标记已阅（仅本页状态，未写入审计）；结论须在诊后签署时写入医案。",
                tone = PillTone.Jade,
            ) else null
        }
        Row(
            Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Marking as read only sets local state. Nothing is saved or sent.
            Box(Modifier.weight(1f)) {
                GhostButton(
                    "标记已阅",
                    onClick = {
                        markedRead = true
                    },
                )
            }
            Box(Modifier.weight(1.3f)) {
                PrimaryButton(
                    if (confirmedAt != null) "继续任务规划" else "确认辨证并写入草稿",
                    onClick = {
                        markedRead = true
                        if (confirmedAt != null) {
                            onOpenTaskPlan()
                        } else {
                            val pick = markedCandidateName
                            // Writing is refused until some visible candidate is adopted. The
                            // error message stays until a later confirmation succeeds.
                            if (pick == null) {
                                errorMessage = "请先选择一条「采纳为辨证」，再写入医案"
                            } else {
                                // 以已有医案（没有则以本次就诊）为底稿，写入「辨证」与「辨证分析」。
                                val existing = state.records.firstOrNull { it.encounterId == encounterId }
                                val base = existing?.run {
                                    RecordDraft(
                                        chiefComplaint = chiefComplaint,
                                        presentIllness = presentIllness,
                                        fourExam = fourExam,
                                        syndrome = syndrome,
                                        treatment = treatment,
                                        formula = formula,
                                        advice = advice,
                                        followUp = followUp,
                                        syndromeAnalysis = syndromeAnalysis,
                                        formulaAnalysis = formulaAnalysis,
                                        nursing = nursing,
                                        outcome = outcome,
                                    )
                                } ?: RecordDraft.from(encounter)
                                // Minute-precision local time, for example 2-digit month, day,
                                // hour and minute in the form yyyy-MM-dd HH:mm. The same string
                                // goes into the analysis text and into confirmedAt.
                                val confirmStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                                // 仅本条假设挂上的证据作为辨证依据。
                                val pickedKinds = examSelections[pick].orEmpty()
                                // Keeps the four-exam order, not the order of selection. For
                                // example, attaching kinds A (findings x, y) and B (findings z)
                                // gives "A：x、y；B：z". A selected entry with no findings still adds
                                // "A：".
                                val evidencePart = encounter.fourExam
                                    .filter { it.kind in pickedKinds }
                                    .joinToString("；") { "${it.kind}：${it.findings.joinToString("、")}" }
                                // Appends rather than replaces. Prior analysis text, trimmed, is
                                // kept on its own line above the new confirmation sentence. The
                                // evidence clause is added only when some evidence was attached.
                                val analysis = buildString {
                                    val previousAnalysis = base.syndromeAnalysis.trim()
                                    if (previousAnalysis.isNotBlank()) append(previousAnalysis).append("\n")
                                    append("医师确认辨证：").append(pick).append("（").append(confirmStamp).append("，医师本人确认）")
                                    if (evidencePart.isNotBlank()) append("；依据：").append(evidencePart)
                                }
                                // Only syndrome and syndromeAnalysis differ from the base. All
                                // other fields are saved as they were in the existing record or
                                // the encounter-derived draft.
                                vm.saveDraft(encounterId, base.copy(syndrome = pick, syndromeAnalysis = analysis))
                                // Setting the stamp locks the page's edit controls and switches
                                // the primary button to task-plan navigation. It is held only in
                                // remembered state keyed by encounterId.
                                confirmedAt = confirmStamp
                                errorMessage = null
                            }
                        }
                    },
                )
            }
        }
    }
    // The dialog closes only when errorMessage is null after the checks. A blank or duplicate name
    // keeps it open, and the message appears in the page banner.
    if (showAssumptionDialog) {
        SecureAlertDialog(
            onDismissRequest = { showAssumptionDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val name = assumptionName.trim()
                    if (name.isBlank()) errorMessage = "假设名称不能为空"
                    else if (visibleCandidates.any { it.name == name }) errorMessage = "已存在同名假设：$name"
                    else {
                        // Re-adding a previously deleted name un-hides it, clears its old evidence
                        // links, and replaces the stored hypothesis with the new support and
                        // counter text. Its verdict was already cleared at deletion, so it comes
                        // back undecided.
                        removedNames = removedNames - name
                        examSelections = examSelections - name
                        extraCandidates = extraCandidates.filter { it.name != name } + Candidate(
                            name = name,
                            support = assumptionSupport.trim(),
                            against = assumptionAgainst.trim().ifBlank { null },
                        )
                        errorMessage = null
                    }
                    if (errorMessage == null) showAssumptionDialog = false
                }) { Text("添加") }
            },
            dismissButton = {
                TextButton(onClick = { showAssumptionDialog = false }) { Text("取消") }
            },
            title = { Text("新增假设") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The note states the page rule that doctor hypotheses are stored apart from
                    // encounter.candidates, which are never modified here.
                    Text(
                        "医师自行补充的假设，仅用于本次辨证；不并入模型候选，也不改变模型输出。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                    // Each field writes straight into its draft state. Trimming happens only when
                    // Add is pressed, and a blank counter field is stored as null.
                    DoctorField("假设名称", assumptionName, onValueChange = { assumptionName = it })
                    DoctorField("支持依据", assumptionSupport, singleLine = false, minLines = 2, onValueChange = { assumptionSupport = it })
                    DoctorField("反证 / 不支持点", assumptionAgainst, singleLine = false, minLines = 2, onValueChange = { assumptionAgainst = it })
                }
            },
        )
    }
}
