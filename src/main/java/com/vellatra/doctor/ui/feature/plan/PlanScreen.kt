/*
 * Builds the long-term chronic-care plan screen for one patient from the view model's state. The
 * route id is matched against encounter ids first and then against patient ids. ChronicPlanBuilder
 * then merges that encounter with the ops profile, the instrument projection, the disease
 * framework, the scheme and the newest signed record into the plan drawn in the cards. Established
 * actions are issued through planActionSubmit. Plan edits are collected as local drafts and
 * handed, with all editor state, to submitPlanChange. The change history is loaded on the IO
 * dispatcher once per patient.
 */
package com.vellatra.doctor.ui.feature.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.KeyValue
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ChronicPlanBuilder
import com.vellatra.doctor.data.DiseaseFrameworks
import com.vellatra.doctor.data.OpsProjection
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.RemoteClinicalApi
import com.vellatra.doctor.data.SchemeCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 长期慢病方案：由 ChronicPlanBuilder 汇总服务端投影与本地档案；五法动作可下达为随访任务（两周后到期），
 * 方案变更经编辑后写入服务端并列出历史。路由 id 可以是就诊号或患者号。
 */
@Composable
fun PlanScreen(model: DoctorViewModel, subjectId: String, onBack: () -> Unit) {
    // Every state emission recomposes the screen, so the plan below is rebuilt from the current
    // state each time rather than cached.
    val state by model.state.collectAsState()
    // An encounter id match wins. When matching by patient id and that patient has several
    // encounters, the first one in list order is used.
    val encounter = state.encounters.firstOrNull { it.id == subjectId }
        ?: state.encounters.firstOrNull { it.patient.id == subjectId }
    // With no match, only the top bar and a message are shown. No loading effect or editor state
    // is set up.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("慢病方案", onBack = onBack)
            Text("未找到该患者的就诊，无法生成方案。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    val patientId = encounter.patient.id
    val scope = rememberCoroutineScope()
    // Keyed on patientId, so the load runs once per patient. Its result reaches this screen
    // through state.instrumentProjections and triggers a recomposition.
    LaunchedEffect(patientId) { model.loadInstrumentAsync(patientId) }
    // Keeps only signed records for this patient and takes the one with the greatest signedAt. The
    // result is null when none is signed.
    val record = state.records.filter { it.patientId == patientId && it.status == RecordStatus.SIGNED }.maxByOrNull { it.signedAt }
    // The profile can be null; the editor defaults below handle that case.
    val profile = OpsProjection.profile(state.opsProfiles, patientId)
    val plan = ChronicPlanBuilder.build(
        encounter = encounter,
        profile = profile,
        projection = state.instrumentProjections[patientId],
        framework = DiseaseFrameworks.of(encounter.diseaseId),
        scheme = SchemeCatalog.byId(encounter.diseaseId),
        record = record,
    )
    val actionMsg = remember { mutableStateOf("") }
    // 方案变更编辑器：方案号与当前版本取自患者运营档案。
    val planVersion = profile?.planVersion ?: 1
    // Keyed on the profile's planId as well, so the field resets to the new id when the profile
    // changes. An absent id gives an empty field.
    val planId = remember(patientId, profile?.planId) { mutableStateOf(profile?.planId.orEmpty()) }
    // Both version fields are keyed on planVersion, so a profile update that bumps the version
    // replaces any typed values with the new pair.
    val fromVersion = remember(patientId, planVersion) { mutableStateOf("$planVersion") }
    val toVersion = remember(patientId, planVersion) { mutableStateOf("${planVersion + 1}") }
    // Drafts and loaded history are keyed on patientId only. They survive profile updates but are
    // dropped when the patient changes.
    val draftChanges = remember(patientId) { mutableStateOf<List<RemoteClinicalApi.PlanChangeItem>>(emptyList()) }
    val planChanges = remember(patientId) { mutableStateOf<List<RemoteClinicalApi.RemotePlanChange>>(emptyList()) }
    // These messages, the saving flag and the edit fields have no key, so they persist when the
    // patient id changes while the screen stays composed.
    val changeMsg = remember { mutableStateOf("") }
    val savingChange = remember { mutableStateOf(false) }
    val editMedName = remember { mutableStateOf("") }
    val editMedDose = remember { mutableStateOf("") }
    val editMedFreq = remember { mutableStateOf("") }
    val editReason = remember { mutableStateOf("") }
    LaunchedEffect(patientId) {
        // Runs on the IO dispatcher and replaces the whole list at once. It uses the encounter
        // found when the effect started.
        planChanges.value = withContext(Dispatchers.IO) { loadEncounterPlanChanges(model, encounter) }
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("慢病方案", "${encounter.patient.name} · ${plan.condition}", onBack = onBack)
        // weight(1f) gives the scrolling column all the height left under the top bar.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard(title = "方案概览", trailing = { StatusPill(plan.intensity.label, PillTone.Gold) }) {
                KeyValue("路径", plan.pathwayNote)
                KeyValue("阶段 / 风险", "${plan.stage} · ${plan.risk} · 可逆 ${plan.reversal}")
                KeyValue("证据", plan.evidence)
                // An empty gap list joins to an empty string, which is shown as "无".
                KeyValue("缺口", plan.gaps.joinToString("、").ifBlank { "无" })
                KeyValue("复盘", "${plan.nextReview} · ${plan.intensity.monitoring}")
                Text(plan.sourceNote, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
            // The targets card is left out entirely when there are no targets.
            if (plan.targets.isNotEmpty()) {
                SectionCard(title = "目标") {
                    plan.targets.forEach { KeyValue(it.metric, "${it.baseline} → ${it.target}（${it.window}）· ${it.status}") }
                }
            }
            SectionCard(title = "五法动作", trailing = { StatusPill("下达 = 随访任务", PillTone.Neutral) }) {
                plan.actions.forEach { action ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${action.method} · ${action.role}", color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                            Text("${action.action} · ${action.done}/${action.total} · ${action.source}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                        // Only established actions get an issue button. The coroutine runs in the
                        // composition scope, so leaving the screen cancels a pending submit.
                        if (action.established) GhostButton("下达 ${action.method}", onClick = {
                            scope.launch { planActionSubmit(action, model, patientId, encounter, actionMsg) }
                        })
                    }
                }
                // actionMsg starts empty and is written only inside planActionSubmit, so the
                // banner appears only after a submit reports something.
                if (actionMsg.value.isNotBlank()) InfoBanner(actionMsg.value, PillTone.Jade)
            }
            SectionCard(title = "监测与调整") {
                plan.monitors.forEach { KeyValue(it.item, "${it.frequency} · ${it.owner}") }
                plan.reviewTriggers.forEach { Text("· $it", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall) }
                plan.safety.forEach { Text("${it.label}：${it.text}", color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall) }
            }
            SectionCard(title = "方药") {
                KeyValue("处方", plan.formula)
                Text(plan.formulaNote, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
            // The count reflects the loaded history, not the unsent drafts.
            SectionCard(title = "方案变更", trailing = { StatusPill("${planChanges.value.size} 次", PillTone.Neutral) }) {
                DoctorField("方案号", planId.value, onValueChange = { planId.value = it })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) { DoctorField("原版本", fromVersion.value, onValueChange = { fromVersion.value = it }) }
                    Column(Modifier.weight(1f)) { DoctorField("新版本", toVersion.value, onValueChange = { toVersion.value = it }) }
                }
                DoctorField("药物 / 条目", editMedName.value, onValueChange = { editMedName.value = it })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) { DoctorField("剂量", editMedDose.value, onValueChange = { editMedDose.value = it }) }
                    Column(Modifier.weight(1f)) { DoctorField("频次", editMedFreq.value, onValueChange = { editMedFreq.value = it }) }
                }
                DoctorField("变更原因", editReason.value, onValueChange = { editReason.value = it })
                GhostButton("加入变更", onClick = {
                    if (editMedName.value.isNotBlank()) {
                        draftChanges.value = draftChanges.value + RemoteClinicalApi.PlanChangeItem(
                            item = editMedName.value.trim(),
                            action = "调整",
                            before = "",
                            after = "${editMedDose.value.trim()} ${editMedFreq.value.trim()}".trim(),
                            reason = editReason.value.trim(),
                        )
                        // The fields are cleared only after a successful add. A tap with a blank
                        // name leaves everything as typed.
                        editMedName.value = ""; editMedDose.value = ""; editMedFreq.value = ""; editReason.value = ""
                    }
                })
                // Drafts are listed in the order they were added.
                draftChanges.value.forEach { Text("· ${it.item} → ${it.after}（${it.reason}）", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall) }
                Spacer(Modifier.height(6.dp))
                // Enabled only when at least one draft exists and no save is in progress.
                PrimaryButton(
                    if (savingChange.value) "提交中…" else "提交方案变更",
                    enabled = draftChanges.value.isNotEmpty() && !savingChange.value,
                    onClick = {
                        savingChange.value = true
                        scope.launch {
                            // savingChange is set to true before the launch, so the button
                            // disables at once. Nothing else in this screen sets it back to false,
                            // so only submitPlanChange, which receives it, can re-enable the
                            // button.
                            submitPlanChange(model, encounter, planId, fromVersion, toVersion, draftChanges, planChanges, changeMsg, savingChange)
                        }
                    },
                )
                if (changeMsg.value.isNotBlank()) InfoBanner(changeMsg.value, PillTone.Info)
                planChanges.value.forEach {
                    // take(16) keeps the date, hours and minutes of an ISO-8601 timestamp, and the
                    // T separator becomes a space. A non-null ackAt adds the patient-confirmed
                    // note.
                    KeyValue("v${it.fromVersion} → v${it.toVersion}", "${it.signedBy} · ${it.createdAt.take(16).replace("T", " ")}${if (it.ackAt != null) " · 患者已确认" else ""}")
                }
            }
        }
    }
}
