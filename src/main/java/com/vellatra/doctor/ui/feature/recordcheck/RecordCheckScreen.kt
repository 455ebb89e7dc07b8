/*
 * Shows one encounter's record draft for review before the next step. It finds the encounter and
 * its saved record in the view model's state, builds nine labelled fields from a locally held
 * draft, and lets every field except past history be edited in place. Edits change only the local
 * draft and a set of modified field indices. Nothing reaches the view model until the bottom
 * primary button calls save, which passes the whole draft to saveDraft and then calls onFinish.
 * All of this state sits in plain remember slots, so it lasts only while the screen stays in
 * composition.
 */
package com.vellatra.doctor.ui.feature.recordcheck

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RecordDraft

/**
 * 医案内容核对：核对与签名是两个节点。核对完成才能进入处方/签名。
 * 单个核对项"修改"只标记为已修改，不立即保存整单病历。
 */
@Composable
fun RecordCheckScreen(
    model: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenPost: () -> Unit,
    onFinish: () -> Unit = {},
) {
    // Each new state value triggers recomposition. The encounter and record are the first entries
    // whose ids match, and either is null when nothing matches.
    val state by model.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    val record = state.records.firstOrNull { it.encounterId == encounterId }

    // The draft is keyed on encounterId and on whether the encounter and record are present. It is
    // seeded from the encounter, with the saved record's syndrome, treatment, formula, advice and
    // follow-up laid over it. If the encounter or record arrives after this first composition, the
    // draft is seeded again. The all-blank fallback is never shown, because a missing encounter
    // returns early below.
    val draftState = remember(encounterId, encounter != null, record != null) {
        mutableStateOf(
            encounter?.let { enc ->
                val seed = RecordDraft.from(enc)
                if (record != null) seed.copy(
                    syndrome = record.syndrome, treatment = record.treatment,
                    formula = record.formula, advice = record.advice, followUp = record.followUp,
                ) else seed
            } ?: RecordDraft("", "", "", "", "", "", "", ""),
        )
    }
    // A value of -1 means no field is open. Because only one index is held, tapping 修改 on a second
    // field closes the first. Text already typed there stays in the draft, but that field is not
    // added to modified.
    val editingIndex = remember { mutableIntStateOf(-1) }
    // Holds positions in the fields list (0 to 8). As a set, a field marked twice counts once, so
    // the top-bar pill shows distinct fields. It is not keyed, so it survives the draft being
    // seeded again.
    val modified = remember { mutableStateOf(setOf<Int>()) }
    // While this is null, no banner is shown.
    val notice = remember { mutableStateOf<String?>(null) }
    // Tab 0 shows the field list, tab 1 the voice card and tab 2 the change list, matching the
    // pill labels below.
    val tab = remember { mutableIntStateOf(0) }

    // Returning here lets everything below use encounter as non-null, including save and the
    // past-history field.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("医案内容核对", onBack = onBack)
            Text("就诊记录不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    val d = draftState.value
    // The order of this list fixes what each index means in the when below, in modified and in the
    // change list. Index 2 comes from the encounter rather than the draft, which is why it has no
    // edit path.
    val fields = listOf(
        "主诉" to d.chiefComplaint,
        "现病史" to d.presentIllness,
        "既往史" to encounter.pastHistory,
        "四诊" to d.fourExam,
        "辨证" to d.syndrome,
        "治法" to d.treatment,
        "方药" to d.formula,
        "医嘱" to d.advice,
        "复诊" to d.followUp,
    )

    // Reads draftState.value at the moment of the click, so edits made since the last composition
    // are included. It clears the banner but leaves modified as it is.
    fun save() {
        model.saveDraft(encounter.id, draftState.value)
        notice.value = null
        onFinish()
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            "医案内容核对", "${encounter.patient.name} · 就诊尾号 ${encounter.id.takeLast(6)}",
            onBack = onBack,
            trailing = { StatusPill("${modified.value.size} 处修改", PillTone.Neutral) },
        )
        // Weight 1f gives the scrolling column all remaining height, so the button row below stays
        // fixed at the bottom.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {}
            SegmentedPills(listOf("完整医案", "语音回放", "修改记录"), tab.intValue, onSelect = { tab.intValue = it })

            if (tab.intValue == 0) {
                // Each pair is destructured into its label and current text, and editing is true
                // for at most one index.
                fields.forEachIndexed { index, (name, value) ->
                    val editing = editingIndex.intValue == index
                    SectionCard(title = name, trailing = {
                        StatusPill(if (index in modified.value) "已修改" else "待核对",
                            if (index in modified.value) PillTone.Gold else PillTone.Neutral)
                    }) {
                        if (editing) {
                            // Every keystroke replaces the draft with a copy holding the new text
                            // in the matching property. For example, typing in 治法 (index 5)
                            // updates treatment. The else branch covers index 2, which never opens
                            // an editor.
                            DoctorField(name, value, singleLine = false, minLines = 3) { v ->
                                draftState.value = when (index) {
                                    0 -> draftState.value.copy(chiefComplaint = v)
                                    1 -> draftState.value.copy(presentIllness = v)
                                    3 -> draftState.value.copy(fourExam = v)
                                    4 -> draftState.value.copy(syndrome = v)
                                    5 -> draftState.value.copy(treatment = v)
                                    6 -> draftState.value.copy(formula = v)
                                    7 -> draftState.value.copy(advice = v)
                                    8 -> draftState.value.copy(followUp = v)
                                    else -> draftState.value
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            // Marking the field modified happens only here, so edited text is not
                            // flagged in the pill or change list until this button is pressed.
                            GhostButton("完成修改") {
                                modified.value = modified.value + index
                                editingIndex.intValue = -1
                                notice.value = "修改保留在当前页面，点「完成核对」后才保存"
                            }
                        } else {
                            // A blank value shows a placeholder in the risk colour, so missing
                            // content stands out during review.
                            Text(value.ifBlank { "（空缺，须补录）" },
                                color = if (value.isBlank()) DoctorPalette.risk else DoctorPalette.inkSoft,
                                style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(8.dp))
                            // Past history shows a read-only note in place of the edit button,
                            // consistent with its value coming from encounter.
                            if (index == 2) {
                                Text("只读 · 既往史在患者档案维护", color = DoctorPalette.inkFaint,
                                    style = MaterialTheme.typography.labelSmall)
                            } else {
                                Text("修改",
                                    modifier = Modifier.clip(RoundedCornerShape(DoctorShape.tag))
                                        .background(DoctorPalette.jadeSoft)
                                        .clickable { editingIndex.intValue = index }
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                    color = DoctorPalette.jade, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }
            }

            if (tab.intValue == 1) {
                SectionCard(title = "语音回放", trailing = {}) {}
            }
            if (tab.intValue == 2) {
                SectionCard(title = "修改记录", trailing = {}) {
                    if (modified.value.isEmpty()) {
                        Text("尚无修改。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    // Labels are looked up through the same fields list by stored index. Entries
                    // appear in the order the fields were first marked, because adding to a Kotlin
                    // set keeps insertion order.
                    modified.value.forEach { idx ->
                        Text("· ${fields[idx].first} 已修改", color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("签署前修改不产生正式版本；签署后更正须新建版本并重新签名。",
                        color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                }
            }

            // Once set by 完成修改, the banner stays until save clears it.
            notice.value?.let { InfoBanner(it, PillTone.Jade) }
            Text("核对完成后进入签署；签署前修改不产生正式版本，签署后更正须新建版本。",
                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
        // This row sits outside the scrolling column, so both buttons stay visible at any scroll
        // position.
        Row(
            modifier = Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Opens the other view without calling save. The draft and modified set stay only in
            // this screen's memory.
            Box(Modifier.weight(1f)) { GhostButton("查看完整医案") { onOpenPost() } }
            Box(Modifier.weight(1.4f)) {
                // This is the only path that writes the draft through the view model.
                PrimaryButton("完成核对，下一步方药") {
                    save()
                }
            }
        }
    }
}
