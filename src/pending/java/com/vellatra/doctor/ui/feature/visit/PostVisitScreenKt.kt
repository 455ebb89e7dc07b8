package com.vellatra.doctor.ui.feature.visit

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.TemplateChipRow
import com.vellatra.doctor.data.ClinicalTemplates
import com.vellatra.doctor.data.PharmaWhitelist
import com.vellatra.doctor.data.PrescriptionRules
import com.vellatra.doctor.data.RecordDraft
import com.vellatra.doctor.data.RxLine

/**
 * Every edit replaces the whole draft through copy so that state observers recompose.
 * templateVersion is shared by the advice and nursing template lists.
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
    // Picking a chip appends its text as a new line and never replaces what is already written.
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
    // Whitelist references are written into the advice text only.
    TemplateChipRow(
        labels = PharmaWhitelist.all.map { "引用：${PharmaWhitelist.labelLine(it)}" },
        onPick = { line -> state.value = state.value.copy(advice = appendLine(state.value.advice, line)) },
        label = "白名单规格",
    )

    Spacer(Modifier.height(8.dp))
    // Keyed on templateVersion so that saving a template, which bumps the counter, re-reads the
    // stored lists. Without the key the new template would not appear until the screen left
    // composition.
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
    // The save link shows only for non-blank advice whose trimmed text is not already a stored
    // advice template. This keeps exact repeats from being offered again.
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
                // Must follow the save. The increment is what invalidates both remembered template
                // lists above.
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

@Composable
private fun RowScope.RxRuleStatus(
    lines: List<RxLine>,
    applicableRules: MutableState<PrescriptionRules?>,
) {
    // Only drug names are passed to the rule check; doses and other line fields play no part.
    val hits = applicableRules.value?.check(lines.map { it.name }) ?: emptyList()
    // Pregnancy contraindications are reported separately from the other rule hits.
    val matchHits = hits.count { h -> h.type != "妊娠禁忌" }
    // Branch order matters. Null rules must be tested first, because null also yields empty hits
    // and would otherwise read as "no contraindication". Non-pregnancy hits outrank pregnancy
    // ones. For example, 3 hits with 1 pregnancy hit show "2 项需复核" in Risk tone.
    StatusPill(
        text = when {
            applicableRules.value == null -> "规则库加载中"
            matchHits > 0 -> "$matchHits 项需复核"
            // Reached only when every hit is a pregnancy contraindication.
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
