/*
 * Builds the screen where a doctor edits, checks and signs the record of one visit, and where a
 * doctor opens a correction on a record that is already signed. PostVisitScreen reads the model's
 * state, finds the encounter, and chooses a base draft: the newest signed record, else a saved
 * draft, else one built from the visit. It then holds that draft in a single saveable MutableState
 * that every section reads and rewrites through copy(). Signing runs in order: the read-confirm
 * checkbox enables the Sign button, the button opens a verify dialog, and SignConfirmButton saves
 * the draft before it submits on the IO dispatcher. A correction needs a non-blank reason and goes
 * through CorrectConfirmButton. The prescription rules load once, and any code that depends on
 * them treats null as "not loaded".
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.saveable.listSaver
import com.vellatra.doctor.data.FormulaTools
import com.vellatra.doctor.data.RecordDraft
import kotlin.text.Regex
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.DoctorSession
import com.vellatra.doctor.data.PrescriptionRules
import com.vellatra.doctor.data.VisitRecord
import com.vellatra.doctor.data.metaLine
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.GhostButton
import androidx.compose.ui.text.font.FontWeight
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.RxLine
import androidx.compose.foundation.clickable
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.vellatra.doctor.data.DoctorState
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.remember
import com.vellatra.doctor.core.design.TemplateChipRow
import com.vellatra.doctor.data.ClinicalTemplates
import com.vellatra.doctor.data.PharmaWhitelist

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.data.DemoData
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.PrescriptionRuleArchive
import com.vellatra.doctor.data.RecordStatus
/**
 * Chip labels for the syndrome picker. Picking one replaces draft.syndrome as a whole and does not
 * append to it.
 */
private val SYNDROMES = listOf(
    "肝郁脾虚，心神不宁",
    "肝郁脾虚",
    "心神不宁",
    "痰湿内扰",
    "自拟（见医嘱）",
)

// Saves the twelve text fields in order; missing entries restore as empty strings.
private val DraftSaver = listSaver<RecordDraft, Any>(
    save = {
        listOf(
            it.chiefComplaint,
            it.presentIllness,
            it.fourExam,
            it.syndrome,
            it.treatment,
            it.formula,
            it.advice,
            it.followUp,
            it.syndromeAnalysis,
            it.formulaAnalysis,
            it.nursing,
            it.outcome,
        )
    },
    restore = { l ->
        RecordDraft(
            l.getOrElse(0) { "" } as String,
            l.getOrElse(1) { "" } as String,
            l.getOrElse(2) { "" } as String,
            l.getOrElse(3) { "" } as String,
            l.getOrElse(4) { "" } as String,
            l.getOrElse(5) { "" } as String,
            l.getOrElse(6) { "" } as String,
            l.getOrElse(7) { "" } as String,
            l.getOrElse(8) { "" } as String,
            l.getOrElse(9) { "" } as String,
            l.getOrElse(10) { "" } as String,
            l.getOrElse(11) { "" } as String,
        )
    },
)

/**
 * Adds text as a new line after current and drops trailing whitespace first, so "A\n\n" and "B"
 * give "A\nB". A blank current, including "  ", returns text alone.
 */
private fun appendLine(current: String, text: String): String =
    if (current.isNotBlank()) current.trimEnd() + "\n" + text else text

/**
 * Builds the warnings shown in gold under the formula field. A blank formula gives no warnings at
 * all.
 */
private fun doseWarnings(formula: String): List<String> {
    if (formula.isBlank()) return emptyList()
    val parsed = FormulaTools.parseLines(formula)
    // The parser found no name-and-dose lines, so the result is a single hint. If the formula has
    // any digit, the hint says the writing was not recognised; otherwise it asks for the "name 9g"
    // form.
    if (parsed.isEmpty()) {
        val hint = if (formula.contains(Regex("""\d"""))) {
            "未识别到「药名 + 剂量g」，请检查逐味剂量书写。"
        } else {
            "当前未含逐味剂量；如需核对常用量，请按「药名 9g」书写。"
        }
        return listOf(hint)
    }
    // Gives at most one message per parsed line; lines with no problem map to null and are
    // dropped. For example, doses "9", "0", "75" and "九" give no message, "must be > 0", "over
    // 60g" and "unrecognised". Exactly 60 passes because the check is strictly greater than 60.
    return parsed.mapNotNull { line ->
        val g = line.dose.toDoubleOrNull()
        when {
            g == null -> "「${line.name}」剂量无法识别"
            g <= 0.0 -> "「${line.name}」剂量须大于 0"
            g > 60.0 -> "「${line.name}」${line.dose}g 超出常用上限 60g，请复核"
            else -> null
        }
    }
}

/**
 * This helper and the others that follow only read or write the given state holder's value, with
 * no extra checks.
 */
private fun draftValue(state: MutableState<RecordDraft>): RecordDraft = state.value

private fun searchValue(state: MutableState<String>): String = state.value

private fun selectedIndexValue(state: MutableIntState): Int = state.intValue

private fun draftTextValue(state: MutableState<String>): String = state.value

private fun openFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setOpenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedIdsValue(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun editFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setEditFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun saveFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSaveFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun titleText(state: MutableState<String>): String = state.value

private fun correctionMode(state: MutableState<Boolean>): Boolean = state.value

private fun setCorrectionMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun filterText(state: MutableState<String>): String = state.value

private fun confirmFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun dismissFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setDismissFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun correctFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setCorrectFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pageIndex(state: MutableIntState): Int = state.intValue

private fun rulesValue(state: MutableState<PrescriptionRules>): PrescriptionRules = state.value

private fun menuFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun noteText(state: MutableState<String>): String = state.value

/**
 * Used before moving to the record-check and prescription-adjust screens, so edits not yet saved
 * are written before the screen is left.
 */
private fun saveIfChangedThen(
    baseDraft: RecordDraft,
    signed: Boolean,
    model: DoctorViewModel,
    encounterId: String,
    onNext: () -> Unit,
    draftState: MutableState<RecordDraft>,
) {
    // Saves only while unsigned and only when the held draft differs from baseDraft. It writes the
    // held value, not baseDraft. onNext runs whether or not a save happened.
    if (draftState.value != baseDraft && !signed) {
        model.saveDraft(encounterId, draftState.value)
    }
    onNext()
}

/**
 * Same rule as saveIfChangedThen, used by the top bar's back action. baseDraft is the value
 * computed in the recomposition that built the callback.
 */
private fun saveIfChangedThenClose(
    baseDraft: RecordDraft,
    signed: Boolean,
    model: DoctorViewModel,
    encounterId: String,
    onClose: () -> Unit,
    draftState: MutableState<RecordDraft>,
) {
    if (draftState.value != baseDraft && !signed) {
        model.saveDraft(encounterId, draftState.value)
    }
    onClose()
}

/**
 * Patient header card: an avatar and the patient line, a line with the doctor's name and the
 * patient tag, and a signing notice when the record is signed.
 */
@Composable
private fun ColumnScope.PatientHeaderSection(
    signed: Boolean,
    record: VisitRecord?,
    session: DoctorSession?,
    encounter: Encounter,
    correctionMode: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(encounter.patient.name, 40)
        Spacer(Modifier.size(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val patientLine = encounter.patient.name + " · " + encounter.patient.metaLine
            Text(
                patientLine, color = DoctorPalette.ink,
                style = MaterialTheme.typography.titleMedium
            )
            val dash = "—"
            // With no session the doctor name shows as a dash.
            val name = session?.name ?: dash
            val doctorLine = "主诊 " + name + " · " + encounter.patient.tag
            Text(
                doctorLine, color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
    if (signed) {
        Spacer(Modifier.height(8.dp))
        val signedAt = record?.signedAt ?: "刚刚"
        // The signer is the record's doctorName, else the current session's name, else a dash.
        val signedBy = record?.doctorName ?: (if (session != null) session.name else "—")
        // The last clause of the notice and its colours follow correctionMode. While a correction
        // is open they switch from jade to gold and say a new version will be created.
        val signedNotice = "已于 " + signedAt + " 由 " + signedBy + " 签署，" + "版本 v" + (record?.version
            ?: 1) + "。" + (if (correctionMode.value) " 更正模式：提交后新建版本，原版本保留。" else " 签后更正须新建版本。")
        val labelSmall = MaterialTheme.typography.labelSmall
        val textColor = if (correctionMode.value) DoctorPalette.gold else DoctorPalette.jade
        Text(
            signedNotice, modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (correctionMode.value) DoctorPalette.goldSoft else DoctorPalette.jadeSoft)
                .padding(8.dp), color = textColor,
            style = labelSmall
        )
    }
}

/**
 * Passes only the encounter id on. The screen uses it for the masked-copy button.
 */
private fun selectEncounter(onSelect: (String) -> Unit, encounter: Encounter) {
    onSelect(encounter.id)
}

// Text sections of the visit record: chief complaint, present illness, four examinations,
// the correction reason (only while a correction is in progress) and the review button.
@Composable
private fun ColumnScope.VisitTextSections(
    draftState: MutableState<RecordDraft>,
    isCorrectingState: MutableState<Boolean>,
    correctionReasonState: MutableState<String>,
    onCheckItems: () -> Unit,
) {
    // Each field writes through copy(), so only its own property changes. The same draft state
    // feeds the summary in the read-confirm card, so edits show there at once.
    DoctorField("主诉", draftState.value.chiefComplaint, singleLine = false, minLines = 2) {
        draftState.value = draftState.value.copy(chiefComplaint = it)
    }
    Spacer(Modifier.height(8.dp))
    DoctorField("现病史", draftState.value.presentIllness, singleLine = false, minLines = 3) {
        draftState.value = draftState.value.copy(presentIllness = it)
    }
    Spacer(Modifier.height(8.dp))
    DoctorField("四诊", draftState.value.fourExam, singleLine = false, minLines = 3) {
        draftState.value = draftState.value.copy(fourExam = it)
    }
    if (isCorrectingState.value) {
        Spacer(Modifier.height(8.dp))
        DoctorField(
            "更正原因（必填，写入版本链）",
            correctionReasonState.value,
            placeholder = "例如：方药剂量录入有误，经核对原件后更正",
            singleLine = false,
            minLines = 2,
        ) { correctionReasonState.value = it }
    }
    Spacer(Modifier.height(8.dp))
    Text(
        "字段修改会留痕；未签前不进入正式病历。",
        color = DoctorPalette.inkFaint,
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.height(8.dp))
    // onCheckItems comes from the screen, which saves a changed draft before it navigates.
    GhostButton("逐项核对医案内容", onClick = onCheckItems)
}

private fun MutableState<RecordDraft>.updateExamination(text: String) {
    value = value.copy(fourExam = text)
}

/**
 * Replaces only the formula with the given record's formula and keeps every other field.
 */
private fun MutableState<RecordDraft>.applyFormula(record: VisitRecord) {
    value = value.copy(formula = record.formula)
}

@Composable
private fun ColumnScope.RxCheckSectionContent(
    rxLines: List<RxLine>, onOpenRxCheck: () -> Unit,
    onOpenRxAdjust: () -> Unit, rulesState: MutableState<PrescriptionRules?>,
) {
    // 合理用药检查区：展示公版配伍规则检查结果（已加载才显示结论；未加载不下判断），
    // 顺带如实标注尚未接入的能力（剂量 / 中西药相互作用），并提供进入临床安全检查与方药调整的入口。
    val rules = rulesState.value
    if (rules != null) {
        val names = rxLines.map { it.name }
        val hits = rules.check(names)          // 配伍禁忌与妊娠禁忌的命中结果
        // Pregnancy hits are counted apart. For example, two pairing conflicts plus one pregnancy
        // hit show "2 项" in the first row and the confirm-pregnancy prompt in the second.
        val conflictCount = hits.count { it.type != "妊娠禁忌" }
        val pregnancyHit = hits.firstOrNull { it.type == "妊娠禁忌" }
        val rows = listOf(
            "配伍禁忌（十八反 / 十九畏）" to (if (conflictCount > 0) "$conflictCount 项" else "通过"),
            "妊娠禁忌（公版歌诀）" to (if (pregnancyHit != null) "需确认孕产状态" else "未涉及"),
            "药典剂量" to "未接入",
            "中西药相互作用" to "未接入",
        )
        rows.forEach { (label, result) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tone is chosen by matching the result text. Any count string such as "2 项",
                // and the pregnancy prompt, fall through to Risk.
                val tone = when (result) {
                    "通过" -> PillTone.Jade
                    "未接入" -> PillTone.Neutral
                    "未涉及" -> PillTone.Jade
                    else -> PillTone.Risk   // 检查异常（配伍禁忌 / 妊娠禁忌待确认）
                }
                StatusPill(result, tone)
                Spacer(Modifier.size(8.dp))
                Text(label, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
            }
        }
        // 逐条展开命中的规则
        hits.forEach { hit ->
            // 妊娠禁忌用金色提示，其余用朱砂警示
            val isPreg = hit.type == "妊娠禁忌"
            Spacer(Modifier.height(6.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isPreg) DoctorPalette.goldSoft else DoctorPalette.riskSoft)
                    .padding(10.dp),
            ) {
                // Each hit card shows the type and title, then the detail, then the verse only
                // when it is not blank.
                Text(
                    "${hit.type}：${hit.title}",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    color = if (isPreg) DoctorPalette.gold else DoctorPalette.risk,
                )
                Text(
                    hit.detail,
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkSoft,
                )
                // 歌诀原文：非空才显示
                if (hit.verse.isNotBlank()) {
                    Text(
                        "原文：${hit.verse}",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }
        }
        // The pair and herb counts come from the loaded rules object, so they follow whatever
        // archive was loaded.
        Text(
            "规则来自公版歌诀（十八反 / 十九畏共 ${rules.pairCount} 对、妊娠禁忌 ${rules.pregnancyCount} 味）；剂量规则与合理用药库尚未接入，未知药品不得宣称已检查。",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    } else {
        Text(
            "正在读取公版配伍规则；未加载完成前不宣称已检查。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.gold,
        )
    }
    Spacer(Modifier.height(8.dp))
    // The safety-check button calls onOpenRxCheck directly. Only the adjust button's callback, as
    // wired by the screen, saves first.
    GhostButton("进入临床安全检查（配伍 / 合并用药 / 决策）", onClick = onOpenRxCheck)
    Spacer(Modifier.height(8.dp))
    GhostButton("方药调整与确认", onClick = onOpenRxAdjust)
}

/**
 * Preset chips for 7, 14 and 30 days plus a custom entry. Picking a day rewrites draft.followUp with
 * a fixed follow-up sentence.
 */
@Composable
private fun ColumnScope.VisitDayPicker(
    customDaysText: MutableState<String>,
    selectedDays: MutableIntState,
    draft: MutableState<RecordDraft>,
    customSelected: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A preset chip is highlighted only when custom is off and selectedDays equals its value.
        // While custom is on, no preset is highlighted even if the numbers match.
        listOf(7, 14, 30).forEach { days ->
            Text(
                text = "$days 天",
                style = MaterialTheme.typography.labelMedium,
                color = if (!customSelected.value && selectedDays.intValue == days) Color.White else DoctorPalette.inkSoft,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (!customSelected.value && selectedDays.intValue == days) DoctorPalette.jade else DoctorPalette.inkWashStrong,
                    )
                    .clickable {
                        customSelected.value = false
                        selectedDays.intValue = days
                        val text = "${days} 天后复诊，携带睡眠日志与监测记录。"
                        // Replaces the whole followUp text, so any earlier edits to followUp are lost.
                        draft.value = draft.value.copy(followUp = text)
                    }
                    .padding(vertical = 10.dp),
            )
        }
        // Choosing custom leaves selectedDays and followUp unchanged until a valid number is typed.
        Text(
            text = "自定义",
            style = MaterialTheme.typography.labelMedium,
            color = if (customSelected.value) Color.White else DoctorPalette.inkSoft,
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (customSelected.value) DoctorPalette.jade else DoctorPalette.inkWashStrong,
                )
                .clickable { customSelected.value = true }
                .padding(vertical = 10.dp),
        )
    }
    // The custom field and its error line exist only while custom is selected. customDaysText
    // keeps its text when the user goes back to a preset.
    if (customSelected.value) {
        Spacer(Modifier.height(8.dp))
        DoctorField(
            label = "自定义复诊天数（1–180）",
            value = customDaysText.value,
            placeholder = "如 21",
            onValueChange = { raw ->
                // Keeps at most three digits; the selection only follows values within 1..180.
                val cleaned = raw.filter { it.isDigit() }.take(3)
                customDaysText.value = cleaned
                val parsed = cleaned.toIntOrNull()
                if (parsed != null && parsed in 1..180) {
                    // Out-of-range input such as "0" or "181" keeps the previous days and followUp.
                    selectedDays.intValue = parsed
                    val text = "${parsed} 天后复诊，携带睡眠日志与监测记录。"
                    draft.value = draft.value.copy(followUp = text)
                }
            },
        )
        // The range hint shows for non-blank text that is not a number from 1 to 180, such as "0"
        // or "200". Empty text shows nothing.
        if (customDaysText.value.isNotBlank()) {
            val parsed = customDaysText.value.toIntOrNull()
            if (parsed == null || parsed !in 1..180) {
                Text(
                    text = "请输入 1–180 之间的天数。",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.risk,
                )
            }
        }
    }
}

// Adds the task index to the selection if absent, removes it otherwise.
private fun toggleTaskIndex(selected: MutableState<Set<Int>>, taskIndex: Int) {
    // For example, {0} toggled with 2 gives {0, 2}, and toggled with 0 gives the empty set. The
    // set goes to signing as the chosen follow-up tasks.
    selected.value = if (selected.value.contains(taskIndex)) selected.value - taskIndex else selected.value + taskIndex
}

// Section card body: record summary rows, read-and-confirm checkbox, CA notice and action buttons.
@Composable
private fun ColumnScope.ReadConfirmSectionContent(
    draftState: MutableState<RecordDraft>,
    readConfirmed: MutableState<Boolean>,
    onArchive: () -> Unit,
    onCompareVersion: () -> Unit,
    onComplete: () -> Unit,
) {
    // The draft is read again on every recomposition, so edits to draftState show up in these
    // rows. The list order sets the row order.
    listOf(
        "主诉" to postVisitDraft(draftState).chiefComplaint,
        "辨证" to postVisitDraft(draftState).syndrome,
        "治法" to postVisitDraft(draftState).treatment,
        "方药" to postVisitDraft(draftState).formula,
        "医嘱" to postVisitDraft(draftState).advice,
    ).forEach { (label, value) ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A fixed 44dp label column keeps the values lined up. The value column takes the rest
            // of the width and wraps long text such as the formula.
            Text(
                text = label,
                modifier = Modifier.width(44.dp),
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = isReadConfirmed(readConfirmed),
            onCheckedChange = { setReadConfirmed(readConfirmed, it) },
            colors = CheckboxDefaults.colors(checkedColor = DoctorPalette.jade),
        )
        Text(
            text = "我已阅读并确认本次医案内容；签署后正式归档并生成随访任务。",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Spacer(modifier = Modifier.height(6.dp))
    Text(
        text = "机构 CA 与可信时间戳未接入；当前签署为本机/服务端记录，上线前须补齐实名签名与时间戳。",
        color = DoctorPalette.gold,
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(modifier = Modifier.height(8.dp))
    // Version compare and completion receipt call their callbacks straight away. Neither saves the
    // draft first.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.weight(1f)) {
            GhostButton(
                text = "版本对比",
                onClick = onCompareVersion,
            )
        }
        Box(modifier = Modifier.weight(1f)) {
            GhostButton(
                text = "完成回执",
                onClick = onComplete,
            )
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    GhostButton(
        text = "医案归档与学术沉淀",
        onClick = onArchive,
    )
}

// This file is one part of the PostVisitScreen declarations: it holds the sign and
// correction confirm buttons, the draft save handler, and the state setters used by the screen.
// Members used here but declared in other parts:
// - getDraft(state: MutableState<RecordDraft>): RecordDraft
// - setVerifyOpen(state: MutableState<Boolean>, value: Boolean)
// - setCorrectOpen(state: MutableState<Boolean>, value: Boolean)
// - isBusy(state: MutableState<Boolean>): Boolean
// - setBusy(state: MutableState<Boolean>, value: Boolean)

/** Saves the current draft, stamps the save time (HH:mm) and clears any shown error. */
private fun saveDraftAndStamp(
    vm: DoctorViewModel,
    visit: Encounter,
    draft: MutableState<RecordDraft>,
    saved: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Saves whatever the draft holds, even when it equals the base, and does not check whether the
    // record is signed. The screen shows this button only for unsigned visits.
    vm.saveDraft(visit.id, getDraft(draft))
    // The stamp is local wall-clock time in 24-hour form, for example "14:05". It feeds the "draft
    // saved" message.
    setSavedAt(saved, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")))
    setError(error, null)
}

/**
 * Confirm button of the pre-sign dialog. It closes the dialog and marks the screen busy before
 * launching, so the Sign and confirm buttons are disabled while the submit runs.
 */
@Composable
private fun SignConfirmButton(
    scope: CoroutineScope,
    vm: DoctorViewModel,
    visit: Encounter,
    draft: MutableState<RecordDraft>,
    haptic: HapticFeedback,
    onSigned: () -> Unit,
    days: MutableIntState,
    tasks: MutableState<Set<Int>>,
    busy: MutableState<Boolean>,
    verifyOpen: MutableState<Boolean>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    msgOk: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            setVerifyOpen(verifyOpen, false)
            setBusy(busy, true)
            scope.launch {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // The draft is saved first, so the stored draft matches what is signed even if
                // signing then fails.
                vm.saveDraft(visit.id, getDraft(draft))
                try {
                    // Signing runs on the IO dispatcher. A non-null result is thrown as an
                    // exception, so returned errors and thrown ones both reach the same catch
                    // block.
                    withContext(Dispatchers.IO) { postVisitSignErr(vm, visit, draft, days, tasks) }?.let { throw IllegalStateException(it) }
                    status.value = "已签名并提交"
                    setError(error, null)
                    msgOk.value = true
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // onSigned runs only on success and after the status is set. The screen passes
                    // its completion callback here.
                    onSigned()
                } catch (e: Exception) {
                    status.value = null
                    setError(error, e.message ?: "提交失败")
                    msgOk.value = false
                } finally {
                    // busy is cleared in finally, so a failed submit enables the buttons again for
                    // a retry.
                    setBusy(busy, false)
                }
            }
        },
        enabled = !isBusy(busy),
    ) {
        // The label follows busy, and enabled is false while busy, so a second tap during a submit
        // does nothing.
        Text(if (isBusy(busy)) "签署中…" else "二次身份核验并签署")
    }
}

/**
 * Confirm button of the correction dialog. It follows the same busy, status and error pattern as
 * signing, but without a draft save or haptics.
 */
@Composable
private fun CorrectConfirmButton(
    scope: CoroutineScope,
    vm: DoctorViewModel,
    record: VisitRecord,
    draft: MutableState<RecordDraft>,
    reason: MutableState<String>,
    busy: MutableState<Boolean>,
    correctOpen: MutableState<Boolean>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    msgOk: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            setCorrectOpen(correctOpen, false)
            setBusy(busy, true)
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { postVisitAmendErr(vm, record, draft, reason) }?.let { throw IllegalStateException(it) }
                    status.value = "已提交更正申请"
                    setError(error, null)
                    msgOk.value = true
                } catch (e: Exception) {
                    status.value = null
                    setError(error, e.message ?: "提交失败")
                    msgOk.value = false
                } finally {
                    setBusy(busy, false)
                }
            }
        },
        enabled = !isBusy(busy),
    ) {
        Text(if (isBusy(busy)) "提交中…" else "提交更正")
    }
}

private fun getDoctorState(state: State<DoctorState>): DoctorState = state.value

private fun setDraft(state: MutableState<RecordDraft>, value: RecordDraft) { state.value = value }

private fun setSavedAt(state: MutableState<String?>, value: String?) { state.value = value }

private fun setFactor(state: MutableIntState, value: Int) { state.intValue = value }

private fun setNote(state: MutableState<String>, value: String) { state.value = value }

private fun setSelectedIds(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }

private fun setError(state: MutableState<String?>, value: String?) { state.value = value }

private fun setReason(state: MutableState<String>, value: String) { state.value = value }

private fun setTime(state: MutableIntState, value: Int) { state.intValue = value }

private fun setRules(state: MutableState<PrescriptionRules>, value: PrescriptionRules) { state.value = value }

private fun setInstruction(state: MutableState<String>, value: String) { state.value = value }

/**
 * Body of the advice and nursing card: category chips, whitelist reference chips, saved templates,
 * and the advice, nursing and outcome fields, all writing into the shared draft.
 */
@Composable
private fun ColumnScope.TemplateSectionContent(
    state: MutableState<RecordDraft>,
    context: Context,
    templateVersion: MutableIntState,
) {
    Text(
        "种类：用药用法 / 五法行动 / 监测补证 / 复诊预约 / 红旗就医 / 停用条件。医师医嘱不可由患者删除。",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
    )
    Spacer(Modifier.height(6.dp))
    // Every category chip appends its whole sentence to advice as a new line and never replaces
    // what is already there.
    TemplateChipRow(
        labels = listOf(
            "【用药用法】按说明书/医嘱时点服用，不适即停并联系医生。",
            "【五法行动】餐后步行 20 分钟；固定入睡窗 ±30 分钟。",
            "【监测补证】记录空腹/餐后血糖，外检 HbA1c 回传。",
            "【复诊预约】按复诊间隔携带睡眠与血糖记录。",
            "【红旗就医】胸痛、气短、反复低血糖 → 暂停方案并就医。",
            "【停用条件】出现严重不适或专科另有医嘱时停止本条生活任务。",
        ),
        onPick = { value -> state.value = state.value.copy(advice = appendLine(state.value.advice, value)) },
        label = "嘱咐种类（点击追加）",
    )
    Spacer(Modifier.height(8.dp))
    Text("名企药品引用（仅引用，不进套餐购物车）", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
    Spacer(Modifier.height(4.dp))
    // Each whitelist entry is prefixed with the reference label, and the whole line is appended to
    // advice.
    TemplateChipRow(
        labels = PharmaWhitelist.all.map { "引用：${PharmaWhitelist.labelLine(it)}" },
        onPick = { line -> state.value = state.value.copy(advice = appendLine(state.value.advice, line)) },
        label = "白名单规格",
    )

    Spacer(Modifier.height(8.dp))
    // The remember is keyed on templateVersion, so the template lists are read again from
    // ClinicalTemplates only after a save bumps the counter, and not on every recomposition.
    val adviceTemplates = remember(templateVersion.intValue) {
        ClinicalTemplates.all(context, "advice")
    }
    val nursingTemplates = remember(templateVersion.intValue) {
        ClinicalTemplates.all(context, "nursing")
    }
    TemplateChipRow(
        labels = adviceTemplates,
        onPick = { tpl -> state.value = state.value.copy(advice = appendLine(state.value.advice, tpl)) },
        label = "常用医嘱模板（点击追加）",
    )
    Spacer(Modifier.height(6.dp))
    DoctorField(
        label = "医嘱 / 嘱咐全文",
        value = state.value.advice,
        singleLine = false,
        minLines = 3,
        onValueChange = { state.value = state.value.copy(advice = it) },
    )
    // The save link shows only when advice is non-blank and its trimmed text is not already one of
    // the saved templates. This stops the same text from being offered for saving twice.
    if (state.value.advice.isNotBlank() &&
        adviceTemplates.none { it == state.value.advice.trim() }
    ) {
        Spacer(Modifier.height(4.dp))
        Text(
            "把当前医嘱存为常用模板",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.jade,
            modifier = Modifier.clickable {
                ClinicalTemplates.save(context, "advice", state.value.advice)
                // Bumping the counter makes the remembered lists reload, so the new template
                // appears as a chip and the save link disappears.
                templateVersion.intValue++
            },
        )
    }
    Spacer(Modifier.height(8.dp))
    TemplateChipRow(
        labels = nursingTemplates,
        onPick = { tpl -> state.value = state.value.copy(nursing = appendLine(state.value.nursing, tpl)) },
        label = "常用调护模板（点击追加）",
    )
    Spacer(Modifier.height(6.dp))
    DoctorField(
        label = "调护",
        value = state.value.nursing,
        onValueChange = { state.value = state.value.copy(nursing = it) },
        hint = "饮食 / 起居 / 情志 / 运动等调护要点",
        singleLine = false,
        minLines = 2,
    )
    // Same rule as for advice: the link is hidden when the trimmed nursing text already matches a
    // saved nursing template.
    if (state.value.nursing.isNotBlank() && nursingTemplates.none { it == state.value.nursing.trim() }) {
        Spacer(Modifier.height(4.dp))
        Text(
            "把当前调护存为常用模板",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.jade,
            modifier = Modifier.clickable {
                ClinicalTemplates.save(context, "nursing", state.value.nursing)
                templateVersion.intValue++
            },
        )
    }
    Spacer(Modifier.height(8.dp))
    DoctorField(
        label = "疗效评价",
        value = state.value.outcome,
        onValueChange = { state.value = state.value.copy(outcome = it) },
        hint = "本次复诊相对上次的变化；无数据时写「待复诊评估」",
        singleLine = false,
        minLines = 2,
    )
}

/**
 * Status pill in the header of the rational-medication card. It runs its own rule check on the
 * current prescription lines.
 */
@Composable
private fun RowScope.RxRuleStatus(
    lines: List<RxLine>,
    applicableRules: MutableState<PrescriptionRules?>,
) {
    // With no rules loaded, hits is empty, but the null check below still comes first, so the pill
    // says "loading" and not "clear".
    val hits = applicableRules.value?.check(lines.map { it.name }) ?: emptyList()
    // Pregnancy contraindications are reported separately from the other rule hits.
    val matchHits = hits.count { h -> h.type != "妊娠禁忌" }
    StatusPill(
        text = when {
            // The cases are checked in this order: loading, pairing conflicts, pregnancy only,
            // clear. For example, a single pregnancy hit gives matchHits 0 and hits not empty,
            // which shows the gold confirm-pregnancy pill.
            applicableRules.value == null -> "规则库加载中"
            matchHits > 0 -> "$matchHits 项需复核"
            hits.isNotEmpty() -> "需确认孕产状态"
            else -> "未见配伍禁忌"
        },
        tone = when {
            applicableRules.value == null -> PillTone.Neutral
            matchHits > 0 -> PillTone.Risk
            hits.isNotEmpty() -> PillTone.Gold
            else -> PillTone.Jade
        },
    )
}

private fun getDraft(state: MutableState<RecordDraft>): RecordDraft = state.value

private fun setVerifyOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setCorrectOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun postVisitDraft(state: MutableState<RecordDraft>): RecordDraft = state.value

private fun isReadConfirmed(state: MutableState<Boolean>): Boolean = state.value

private fun setReadConfirmed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** A stored record (draft or signed) as an editable draft. */
private fun VisitRecord.toDraft(): RecordDraft = RecordDraft(
    chiefComplaint, presentIllness, fourExam, syndrome, treatment, formula, advice, followUp,
    syndromeAnalysis, formulaAnalysis, nursing, outcome,
)

/**
 * 诊后签署：编辑医案草稿、合理用药检查、随访天数与任务、阅读确认，二次身份核验后签署；
 * 已签署医案只能附原因更正（新建版本）。学徒只读无权限。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PostVisitScreen(
    model: DoctorViewModel,
    consultationId: String,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onSafety: () -> Unit,
    onSediment: () -> Unit,
    onVersions: () -> Unit,
    onComplete: () -> Unit,
    onRecordCheck: () -> Unit,
    onRxAdjust: () -> Unit,
    onMaskedClick: (String) -> Unit,
) {
    // Collecting the model's state makes the whole screen recompose on every state change. The
    // lookups below therefore always use the latest records.
    val doctorState = model.state.collectAsState()
    val state = getDoctorState(doctorState)
    val visit = state.encounters.firstOrNull { it.id == consultationId }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // These early returns happen before any remember call, so a missing visit only shows a top bar
    // and a message.
    if (visit == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("诊后签署", onBack = onBack)
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    // Apprentices get only the no-permission section. No draft state is created and no rules are
    // loaded.
    if (state.session?.role == DoctorRole.APPRENTICE) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("诊后签署", onBack = onBack)
            Column(Modifier.padding(16.dp), content = PostVisitScreenSingletons.noPermissionSection)
        }
        return
    }
    // Newest signed version first; the saved draft (if any) is the base for an unsigned visit.
    val signedRecord = state.records.filter { it.encounterId == visit.id && it.status == RecordStatus.SIGNED }
        .sortedWith(SignedAtDescendingComparator().thenByDescending { it.version }).firstOrNull()
    // signed is true when any SIGNED record exists for this encounter. It decides between the
    // editing flow and the correction flow below.
    val signed = signedRecord != null
    // The base draft is chosen in this order: the newest signed record, the first stored DRAFT
    // record, then RecordDraft.from(visit). Unsaved changes are measured against this base.
    val baseDraft = (signedRecord ?: state.records.firstOrNull { it.encounterId == visit.id && it.status == RecordStatus.DRAFT })
        ?.toDraft() ?: RecordDraft.from(visit)
    // The draft is keyed on the visit id and the signed record id, so a newly signed version
    // resets the editor to that version. DraftSaver lets the edits survive recreation, but the
    // other states below use plain remember and start over.
    val draft = rememberSaveable(visit.id, signedRecord?.id, stateSaver = DraftSaver) { mutableStateOf(baseDraft) }
    val correcting = remember { mutableStateOf(false) }
    val correctionReason = remember { mutableStateOf("") }
    // The default interval is 14 days, matching a preset chip, but the followUp text is untouched
    // until the user picks a value.
    val days = remember { mutableIntStateOf(14) }
    val customDays = remember { mutableStateOf("") }
    val customSelected = remember { mutableStateOf(false) }
    // The first follow-up task template starts selected.
    val tasks = remember { mutableStateOf(setOf(0)) }
    val readConfirmed = remember { mutableStateOf(false) }
    val verifyOpen = remember { mutableStateOf(false) }
    val correctOpen = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val msgOk = remember { mutableStateOf(false) }
    val savedAt = remember { mutableStateOf<String?>(null) }
    val templateVersion = remember { mutableIntStateOf(0) }
    val rules = remember { mutableStateOf<PrescriptionRules?>(null) }
    // The rules load once per entry into the composition, on the IO dispatcher. runCatching turns
    // any failure into null, which leaves every rule display in its not-loaded state.
    LaunchedEffect(Unit) {
        rules.value = runCatching { withContext(Dispatchers.IO) { PrescriptionRuleArchive.loadBlocking(context) } }.getOrNull()
    }
    // The prescription is parsed again from the current formula text on each recomposition. The
    // same lines feed both the card's header pill and its body.
    val rxLines = FormulaTools.parseLines(draft.value.formula)
    val editable = !signed || correcting.value

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            "诊后签署",
            onBack = { saveIfChangedThenClose(baseDraft, signed, model, visit.id, onBack, draft) },
            subtitle = "就诊号尾号 ${visit.id.takeLast(6)}",
        )
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            stickyHeader(content = PostVisitScreenSingletons.stickyHeaderStepper)
            item { SectionCard { PatientHeaderSection(signed, signedRecord, state.session, visit, correcting) } }
            item {
                SectionCard(title = "病历", trailing = PostVisitScreenSingletons.pendingDoctorFillPill) {
                    VisitTextSections(draft, correcting, correctionReason) {
                        // The record-check button saves a changed, unsigned draft before it
                        // navigates.
                        saveIfChangedThen(baseDraft, signed, model, visit.id, onRecordCheck, draft)
                    }
                }
            }
            item {
                SectionCard(title = "辨证与方药", trailing = PostVisitScreenSingletons.awaitingConfirmPill) {
                    // Picking a syndrome chip replaces the field, unlike the advice chips, which
                    // append.
                    TemplateChipRow(SYNDROMES, label = "辨证", onPick = { draft.value = draft.value.copy(syndrome = it) })
                    DoctorField("辨证", draft.value.syndrome, singleLine = false) { draft.value = draft.value.copy(syndrome = it) }
                    Spacer(Modifier.height(8.dp))
                    DoctorField("治法", draft.value.treatment, singleLine = false) { draft.value = draft.value.copy(treatment = it) }
                    Spacer(Modifier.height(8.dp))
                    DoctorField("方药", draft.value.formula, placeholder = "如：柴胡 9g 白芍 12g", singleLine = false, minLines = 3) {
                        draft.value = draft.value.copy(formula = it)
                    }
                    // The warnings are recomputed from the formula text on every recomposition, so
                    // they follow each edit.
                    doseWarnings(draft.value.formula).forEach { w ->
                        Text(w, color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            item {
                // The header pill and the body both read the same rules state, so both switch from
                // "loading" once the load finishes.
                SectionCard(title = "合理用药", trailing = { RxRuleStatus(rxLines, rules) }) {
                    RxCheckSectionContent(
                        rxLines,
                        onOpenRxCheck = onSafety,
                        onOpenRxAdjust = { saveIfChangedThen(baseDraft, signed, model, visit.id, onRxAdjust, draft) },
                        rulesState = rules,
                    )
                }
            }
            item {
                SectionCard(title = "医嘱与调护", trailing = PostVisitScreenSingletons.publishWithRecordPill) {
                    TemplateSectionContent(draft, context, templateVersion)
                }
            }
            item {
                SectionCard(title = "复诊与随访任务", trailing = PostVisitScreenSingletons.dispatchAfterSignPill) {
                    VisitDayPicker(customDays, days, draft, customSelected)
                    Spacer(Modifier.height(8.dp))
                    // Checkbox positions index into DemoData.taskTemplates. The chosen indices in
                    // tasks are what signing receives.
                    DemoData.taskTemplates.forEachIndexed { index, (_, title) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = index in tasks.value, onCheckedChange = { toggleTaskIndex(tasks, index) })
                            Text(title, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            item {
                SectionCard(title = "阅读确认与签署") {
                    ReadConfirmSectionContent(draft, readConfirmed, onSediment, onVersions, onComplete)
                    // The masked-copy button appears only once a signed record exists.
                    if (signedRecord != null) {
                        Spacer(Modifier.height(8.dp))
                        GhostButton("脱敏副本") { selectEncounter(onMaskedClick, visit) }
                    }
                }
            }
            // Only one message is shown, in this order: error, then status, then the save stamp.
            // After a successful sign, the status replaces an earlier "draft saved" line.
            val msg = error.value ?: status.value ?: savedAt.value?.let { "已保存草稿 $it" }
            if (msg != null) {
                item { Text(msg, color = if (error.value != null) DoctorPalette.risk else DoctorPalette.jade, style = MaterialTheme.typography.bodySmall) }
            }
        }
        Row(
            Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(Modifier.weight(1f)) {
                // Signed records offer "back to home"; unsigned ones offer a manual draft save
                // that also stamps the time.
                if (signed) GhostButton("返回首页", onClick = onHome)
                else GhostButton("保存草稿") { saveDraftAndStamp(model, visit, draft, savedAt, error) }
            }
            Box(Modifier.weight(1.4f)) {
                // The primary button has three states: start a correction, submit the correction,
                // or sign.
                when {
                    // Starting a correction shows the reason field and switches the header notice
                    // to correction wording.
                    signed && !correcting.value -> PrimaryButton("发起更正") { correcting.value = true }
                    // Submitting needs a non-blank reason and no submit in progress. It only opens
                    // the confirm dialog.
                    signed -> PrimaryButton("提交更正", enabled = !isBusy(busy) && correctionReason.value.isNotBlank()) { setCorrectOpen(correctOpen, true) }
                    else -> PrimaryButton("签署", enabled = editable && !isBusy(busy) && isReadConfirmed(readConfirmed)) { setVerifyOpen(verifyOpen, true) }
                }
            }
        }
    }
    // A successful sign in this dialog calls onComplete through SignConfirmButton's onSigned.
    if (verifyOpen.value) {
        SecureAlertDialog(
            onDismissRequest = { setVerifyOpen(verifyOpen, false) },
            confirmButton = { SignConfirmButton(scope, model, visit, draft, haptic, onComplete, days, tasks, busy, verifyOpen, status, error, msgOk) },
            dismissButton = { TextButton(onClick = { setVerifyOpen(verifyOpen, false) }, content = PostVisitScreenSingletons.backToEditButtonText) },
            title = PostVisitScreenSingletons.preSignCheckText,
            text = PostVisitScreenSingletons.checklistColumn,
        )
    }
    // The correction dialog also needs the signed record, which CorrectConfirmButton passes on as
    // the record to amend.
    if (correctOpen.value && signedRecord != null) {
        SecureAlertDialog(
            onDismissRequest = { setCorrectOpen(correctOpen, false) },
            confirmButton = { CorrectConfirmButton(scope, model, signedRecord, draft, correctionReason, busy, correctOpen, status, error, msgOk) },
            dismissButton = { TextButton(onClick = { setCorrectOpen(correctOpen, false) }, content = PostVisitScreenSingletons.backToEditButtonTextSecond) },
            title = PostVisitScreenSingletons.preCorrectCheckText,
            text = { Text("更正原因：${correctionReason.value}") },
        )
    }
    // This dialog appears after a correction succeeds. Closing it clears msgOk and correction
    // mode, so the screen returns to the "start correction" state while the status text stays.
    if (msgOk.value && status.value == "已提交更正申请") {
        SecureAlertDialog(
            onDismissRequest = { msgOk.value = false; correcting.value = false },
            confirmButton = { TextButton(onClick = { msgOk.value = false; correcting.value = false }, content = PostVisitScreenSingletons.doneButtonText) },
            title = PostVisitScreenSingletons.correctedVersionText,
            text = { Text("原版本保留，可在版本对比中查看。") },
        )
    }
}
