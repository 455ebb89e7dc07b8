/*
 * Shows a signed visit record with identity fields masked, for citation in teaching or research.
 * The screen reads shared state from DoctorViewModel, picks the latest signed record for the
 * encounter and checks per-purpose consent. The private mask functions turn name, age, ids and
 * dates into partial forms, and both the on-screen lines and the copied text use them. Opening the
 * screen is logged once per encounterId, and each copy is logged too, through vm.recordAudit;
 * copying is offered only when teaching or research consent is granted.
 */
package com.vellatra.doctor.ui.feature.records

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionGroup
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.security.SensitiveClipboard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsentPurpose
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.VisitRecord

/**
 * 脱敏医案副本
 *
 * 将一份已签署医案做脱敏展示，仅限教学 / 科研引用、禁止回传患者。
 *
 * 脱敏规则：
 *  - 姓名        → 首字 + ＊＊（如 张＊＊）
 *  - 就诊号/医案号 → 前三位 + 末两位，中间遮蔽
 *  - 日期        → 仅保留月份，年与日遮蔽
 *  - 手机/住址/原件影像 → 不展示
 *
 * 授权门禁：仅当该患者已对「教学」或「科研」用途授权时，才允许复制脱敏文本；
 * 否则提示先在「分用途知情同意」中取得授权。
 *
 * 查看与复制均记入审计日志（vm.recordAudit）。 */
@Composable
fun RecordMaskedScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val encounter = state.encounters.find { it.id == encounterId }
    // Only SIGNED records for this encounter count, and the one with the largest signedAt wins;
    // with none, signedRecord is null and the screen shows only the unsigned notice.
    val signedRecord = state.records.filter { it.encounterId == encounterId && it.status == RecordStatus.SIGNED }
        .maxByOrNull { it.signedAt }
    val segments = state.consents[encounterId].orEmpty()
    // A missing purpose segment compares as null, not true, so absent consent is treated the same
    // as refused.
    val teaching = segments.find { it.purpose == ConsentPurpose.TEACHING }?.granted == true
    val research = segments.find { it.purpose == ConsentPurpose.RESEARCH }?.granted == true
    val authorized = teaching || research
    val context = LocalContext.current

    // Keyed on encounterId, so recomposition does not log again; the authorized value is captured
    // when the effect starts, and a later consent change does not add a second view entry.
    LaunchedEffect(encounterId) {
        vm.recordAudit("查看脱敏副本", encounterId, if (authorized) "教学/科研展示；身份字段已脱敏" else "未获教学/科研授权，仅本机查看")
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // The subtitle masks the signed record id, or the encounter id when no record is signed,
        // so the header never shows a full id.
        DoctorTopBar(
            "脱敏医案副本", maskRecordId(signedRecord?.id ?: encounterId),
            onBack = onBack,
            trailing = {
                StatusPill(if (authorized) "已授权" else "未授权", tone = if (authorized) PillTone.Jade else PillTone.Gold)
            },
        )
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DoctorPalette.goldSoft).padding(12.dp)) {
                Text("脱敏副本 · 仅限教学 / 科研 · 禁止回传患者\n姓名→首字+＊＊；就诊号/医案号→保留首尾；日期→仅保留月日；不展示手机、住址与原件影像。", color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
            }
            if (signedRecord == null) {
                Text("该就诊尚未签署医案，无法生成脱敏副本。", color = DoctorPalette.inkFaint)
                Spacer(Modifier.height(8.dp))
                GhostButton("返回医案", onClick = { onBack() })
            } else {
                SectionGroup("患者（已脱敏）") {
                    // The patient lines need the encounter, but the record lines below do not, so
                    // a record whose encounter is missing still shows its masked id and date.
                    if (encounter != null) {
                        MaskLine("姓名", maskName(encounter.patient.name))
                        MaskLine("年龄 / 性别", maskAgeGender(encounter.patient.age, encounter.patient.gender))
                        MaskLine("就诊号", maskRecordId(encounter.id))
                    }
                    MaskLine("医案号", maskRecordId(signedRecord.id))
                    MaskLine("签署时间", maskDate(signedRecord.signedAt))
                }

                SectionGroup("四诊与病史") {
                    MaskBlock("主诉", signedRecord.chiefComplaint)
                    MaskBlock("现病史", signedRecord.presentIllness)
                    MaskBlock("四诊", signedRecord.fourExam)
                }
                SectionGroup("辨证与治法") {
                    MaskBlock("证型", signedRecord.syndrome)
                    MaskBlock("辨证依据", signedRecord.syndromeAnalysis)
                    MaskBlock("治法", signedRecord.treatment)
                }
                SectionGroup("方药") {
                    MaskBlock("方药", signedRecord.formula)
                    MaskBlock("方义与加减", signedRecord.formulaAnalysis)
                }
                SectionGroup("医嘱与随访") {
                    MaskBlock("医嘱", signedRecord.advice)
                    MaskBlock("调护", signedRecord.nursing)
                    MaskBlock("复诊", signedRecord.followUp)
                    MaskBlock("疗效评价", signedRecord.outcome)
                }
                SectionGroup("签署与版本") {
                    MaskLine("签署医师", signedRecord.doctorName)
                    // The correction reason is appended only when amendReason is non-null, e.g.
                    // version 2 with a reason R reads "v2 · 更正：R".
                    MaskLine("版本", "v${signedRecord.version}${signedRecord.amendReason?.let { " · 更正：$it" } ?: ""}")
                    MaskLine("原医案", "仅可追溯，不在副本中展示")
                }

                if (authorized) {
                    // The name and id fall back to empty strings, which the mask functions turn
                    // into "某患者" and "＊＊＊＊".
                    GhostButton("复制脱敏文本", onClick = {
                        val txt = buildMaskedText(encounter?.patient?.name.orEmpty(), encounter?.id.orEmpty(), signedRecord)
                        SensitiveClipboard.copy(context, "脱敏医案副本", txt)
                        vm.recordAudit("复制脱敏文本", "医案尾号 ${signedRecord.id.takeLast(6)}", "用途：${if (teaching) "教学" else ""}${if (research) "科研" else ""}")
                    })
                } else {
                    Text("该患者未授权脱敏教学 / 科研，仅可本机查看；如需引用，请先在「分用途知情同意」中取得授权。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                }
                Text("提示：脱敏只降低身份暴露风险，不能替代伦理审查；跨机构共享仍须单独授权并留痕。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// ─── 展示辅助 ──────────────────────────────────────────────

@Composable
private fun MaskLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(end = 10.dp))
        Text(value, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun MaskBlock(title: String, text: String) {
    // Blank fields draw nothing, not even their title, so a section can show fewer blocks than it
    // lists.
    if (text.isBlank()) return
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(title, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(2.dp))
        Text(text, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
    }
}

// ─── 脱敏规则（纯函数） ─────────────────────────────────────

/** 姓名：首字 + ＊＊。 */
private fun maskName(name: String): String = when {
    // A blank name gives a fixed placeholder instead of a lone "＊＊".
    name.isBlank() -> "某患者"
    // A one-character name keeps that character, so the result matches the else branch; both give
    // first character plus ＊＊.
    name.length == 1 -> "$name＊＊"
    else -> "${name.first()}＊＊"
}

/** 年龄段 + 性别（不取精确年龄，按十年段披露）。 */
private fun maskAgeGender(age: Int, gender: String): String {
    val g = if (gender.isBlank() || gender == "—") "性别待补" else gender
    // Integer division rounds down to the decade, e.g. 47 becomes "40 余岁"; zero or negative ages
    // give "年龄待补".
    val decade = if (age > 0) "${age / 10 * 10} 余岁" else "年龄待补"
    return "$g · $decade"
}

/** 就诊号 / 医案号：前三位 + 末两位，中间遮蔽；过短时整体遮蔽。 */
private fun maskRecordId(id: String): String {
    // Ids of six characters or fewer are fully hidden, because keeping three plus two would leave
    // at most one character masked; e.g. "ABC12345" becomes "ABC＊＊＊＊45".
    if (id.length <= 6) return "＊＊＊＊"
    return "${id.take(3)}＊＊＊＊${id.takeLast(2)}"
}

/** 日期：仅保留月份，年与日遮蔽。 */
private fun maskDate(at: String): String =
    Regex("(\\d{4})-(\\d{2})-(\\d{2})").replace(at) { m -> "＊＊＊＊-${m.groupValues[2]}-＊＊" }

/** 拼装脱敏后的可贴文本（明确标注副本用途与红线）。 */
private fun buildMaskedText(patientName: String, encounterId: String, amended: VisitRecord): String = buildString {
    appendLine("【脱敏医案副本】仅限教学 / 科研，禁止回传患者")
    appendLine("患者：${maskName(patientName)}")
    appendLine("就诊号：${maskRecordId(encounterId)}｜医案号：${maskRecordId(amended.id)}")
    appendLine("签署时间：${maskDate(amended.signedAt)}｜版本：v${amended.version}")
    appendLine()
    // Chief complaint, present illness, four-exam, syndrome, treatment, formula, advice and
    // follow-up are always written, even when blank; the four guarded fields are written only when
    // non-blank, as on screen.
    appendLine("主诉：${amended.chiefComplaint}")
    appendLine("现病史：${amended.presentIllness}")
    appendLine("四诊：${amended.fourExam}")
    appendLine("证型：${amended.syndrome}")
    if (amended.syndromeAnalysis.isNotBlank()) appendLine("辨证依据：${amended.syndromeAnalysis}")
    appendLine("治法：${amended.treatment}")
    appendLine("方药：${amended.formula}")
    if (amended.formulaAnalysis.isNotBlank()) appendLine("方义与加减：${amended.formulaAnalysis}")
    appendLine("医嘱：${amended.advice}")
    if (amended.nursing.isNotBlank()) appendLine("调护：${amended.nursing}")
    appendLine("复诊：${amended.followUp}")
    if (amended.outcome.isNotBlank()) appendLine("疗效评价：${amended.outcome}")
    appendLine("签署医师：${amended.doctorName}")
}
