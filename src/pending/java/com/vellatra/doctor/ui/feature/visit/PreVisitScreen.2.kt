package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.CoroutineScope

@Composable
private fun PreDecisionSection(
    encounter: Encounter,
    onReviewRisk: () -> Unit,
    onFillEvidence: () -> Unit,
    onViewEvidence: () -> Unit,
    onMissing: (String) -> Unit,
    onFiveLaw: () -> Unit,
    scope: CoroutineScope,
    model: DoctorViewModel,
    state: MutableState<*>,
) {
    val missingFour = encounter.fourExam.count { it.qualityTone == "missing" }
    val weakHdeb = encounter.hdeb.count { it.available < it.total }
    // Only the first risk drives the tone, prompt and pill; an absent or unrecognised level maps
    // to Neutral.
    val risk = encounter.risks.firstOrNull()
    val level = risk?.level
    val riskTone = when (level) {
        "高" -> PillTone.Risk
        "中" -> PillTone.Gold
        "低" -> PillTone.Info
        else -> PillTone.Neutral
    }
    val riskPrompt = risk?.let { "先处理风险：${it.text.take(40)}" }
        ?: "确认本次主诉与目标：${encounter.chiefComplaint.take(40)}"
    val candidate = encounter.candidates.firstOrNull()?.name
    // The counts are never negative, so this branch means both gap counts are zero.
    val evidencePrompt = if (missingFour <= 0 && weakHdeb <= 0) {
        "确认辨证候选：${candidate ?: "待诊中结合四诊确认"}"
    } else {
        "补齐证据：四诊缺 $missingFour 项 · 四域缺口 $weakHdeb 项；不足时不硬判"
    }
    val evidenceActionLabel = if (missingFour <= 0 && weakHdeb <= 0) "看证据" else "去补证据"
    val missingPrompt = if (encounter.missing.isNotEmpty()) {
        "确认缺失资料：${encounter.missing.take(2).joinToString("、")}"
    } else {
        "确认方案与随访：签署后下发五法任务与复诊计划"
    }
    val missingActionLabel = if (encounter.missing.isNotEmpty()) "看资料" else "看方案"
    val missingClickAction = if (encounter.missing.isNotEmpty()) {
        // Kept across recompositions until onMissing or encounter changes, so the click lambda
        // passed down keeps the same identity.
        remember(onMissing, encounter) { { onMissing(encounter.patient.id) } }
    } else {
        onFiveLaw
    }

    val decisions = listOf(
        PreDecision(riskPrompt, if (encounter.risks.isNotEmpty()) "看风险" else "看主诉", onReviewRisk),
        PreDecision(
            evidencePrompt,
            evidenceActionLabel,
            if (missingFour <= 0 && weakHdeb <= 0) onViewEvidence else onFillEvidence,
        ),
        PreDecision(missingPrompt, missingActionLabel, missingClickAction),
    )
    val missingDomain = encounter.fourExam.firstOrNull { it.qualityTone == "missing" }?.kind
    val weakDomain = encounter.hdeb.firstOrNull { it.available < it.total }
        ?.let { "${it.label} ${it.available}/${it.total}" }
    // Priority: first listed missing item, then first four-exam domain marked "missing", then
    // first HDEB domain with a gap, then a fixed fallback.
    val nextAction = encounter.missing.firstOrNull()
        ?: missingDomain?.let { "$it 四诊未采" }
        ?: weakDomain?.let { "HDEB $it" }
        ?: "未记录缺口，待医师确认"
    // Items that still need a manual check before deciding
    val evidenceList = buildList {
        // At most two missing items plus one per domain, so the list holds at most four entries.
        addAll(encounter.missing.take(2))
        if (missingDomain != null) add("$missingDomain 四诊资料")
        if (weakDomain != null) add("HDEB $weakDomain")
    }
    // With no risk level, the pill shows the count of the three decisions in Gold.
    SectionCard(
        title = "本次先决定",
        trailing = {
            StatusPill(
                level?.let { "风险 $it · 非诊断" } ?: "3 项 · 非诊断",
                if (level == null) PillTone.Gold else riskTone,
                null,
            )
        },
    ) {
        evidenceColumnContent(decisions, evidenceList, scope, model, encounter, onViewEvidence, nextAction, state, this)
    }
}
