/*
 * Lets a doctor record a structured four-examination entry for one encounter: single-choice chips
 * for tongue body, tongue coating, sublingual veins, pulse position, rate and shape, and
 * complexion, free-text answers for sleep, emotion and diet, a "not collected" toggle and a
 * consistency note. On entry a LaunchedEffect loads any existing entry through
 * vm.structuredFourExam on Dispatchers.IO and overwrites the local state with it. The save button
 * packs that state into RemoteClinicalApi.StructuredFourExam and sends it through
 * vm.saveStructuredFourExam. All edit state is remember'd inside this composable, so it lasts only
 * while the screen stays in composition.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorToggle
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 结构化四诊编辑面板：快速打勾为主。
// 四诊仅作证候统计与跟师研究信息，不替代医师辨证。
@Composable
fun StructuredFourExamScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
) {
    // The order of each list is the order its chips are shown in.
    val tongueBodies = listOf("淡红", "淡白", "红", "绛", "紫暗", "胖大", "瘦薄", "齿痕", "裂纹")
    val tongueCoatings = listOf("薄白", "白腻", "黄腻", "剥落", "少苔", "灰黑")
    val sublingualOptions = listOf("正常", "迂曲", "瘀点")
    val pulsePositions = listOf("浮", "沉", "中")
    val pulseRates = listOf("迟", "数", "平")
    val pulseShapes = listOf("弦", "滑", "涩", "细", "濡", "紧", "结代")
    val complexions = listOf("红润", "萎黄", "苍白", "晦暗", "潮红")
    // Each section title is also the key in selected, in the map built from a loaded entry and in
    // the lookups at save time. Renaming a title in one place but not the others makes that field
    // load or save as an empty string.
    val sections = listOf(
        "舌质" to tongueBodies,
        "舌苔" to tongueCoatings,
        "舌下络脉" to sublingualOptions,
        "脉位" to pulsePositions,
        "脉率" to pulseRates,
        "脉形" to pulseShapes,
        "面色" to complexions,
    )

    // 各分区标题 -> 已选项
    var selected by remember { mutableStateOf<Map<String, String>>(mutableMapOf()) }

    // These feed tenQuestions under the keys sleep, emotion and diet. A blank value is left out of
    // the saved map.
    var sleep by remember { mutableStateOf("") }
    var emotion by remember { mutableStateOf("") }
    var diet by remember { mutableStateOf("") }

    // The toggle lets the doctor mark an entry as deliberately not collected, so an empty form is
    // not mistaken for one that was simply skipped.
    var unevaluated by remember { mutableStateOf(false) }
    var consistencyNote by remember { mutableStateOf("") }

    // A null message hides the status line. While saving is true the button is disabled and shows
    // the in-progress label.
    var message by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 尝试回显已有结构化四诊
    LaunchedEffect(encounterId) {
        // The effect restarts if encounterId changes. A null result means there is no prior entry,
        // and the defaults above stay in place.
        val existing = withContext(Dispatchers.IO) { vm.structuredFourExam(encounterId) }
        if (existing != null) {
            // The whole map is replaced, not merged. A stored value that matches no chip
            // highlights nothing but stays in the map, so it is saved again unchanged unless the
            // doctor taps a chip in that section.
            selected = mutableMapOf(
                "舌质" to existing.tongueBody,
                "舌苔" to existing.tongueCoating,
                "舌下络脉" to existing.sublingual,
                "脉位" to existing.pulsePosition,
                "脉率" to existing.pulseRate,
                "脉形" to existing.pulseShape,
                "面色" to existing.complexion,
            )
            // A missing key becomes an empty string, the same as a field that was never filled in.
            sleep = existing.tenQuestions["sleep"].orEmpty()
            emotion = existing.tenQuestions["emotion"].orEmpty()
            diet = existing.tenQuestions["diet"].orEmpty()
            unevaluated = existing.unevaluated
            consistencyNote = existing.consistencyNote
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(title = "结构化四诊", onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InfoBanner("四诊字段用于证候统计与跟师研究，不替代医师辨证。脉象由医师录入，系统不做机器脉诊。", PillTone.Info)

            // Each (title, options) pair becomes its own card, and the title keys that card's
            // single selection.
            for ((title, options) in sections) {
                SectionCard(title = title) {
                    Column {
                        // 每行最多 4 个选项；再次点击已选项即取消
                        for (row in options.chunked(4)) {
                            // chunked(4) makes one Row per group. For example, the nine
                            // tongue-body options give rows of 4, 4 and 1.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                for (option in row) {
                                    // A section holds at most one value because selected maps each
                                    // title to a single string.
                                    val isSelected = selected[title] == option
                                    Text(
                                        option,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(999.dp))
                                            .background(if (isSelected) DoctorPalette.jade else DoctorPalette.paper)
                                            .border(
                                                1.dp,
                                                if (isSelected) DoctorPalette.jade else DoctorPalette.inkFaint,
                                                RoundedCornerShape(999.dp),
                                            )
                                            .clickable {
                                                // A fresh map is built and assigned so the state
                                                // object changes and the UI recomposes. Mutating the
                                                // current map in place would not notify Compose.
                                                // Tapping the selected chip removes the key, and
                                                // tapping another chip replaces it.
                                                val updated = selected.toMutableMap()
                                                if (isSelected) updated.remove(title) else updated[title] = option
                                                selected = updated
                                            }
                                            .padding(horizontal = 10.dp, vertical = 6.dp),
                                        color = if (isSelected) DoctorPalette.paper else DoctorPalette.ink,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            }
                            // The gap is added after every row, including the last one in a card.
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
            }

            SectionCard(title = "问诊关键项") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each field writes straight into its state variable, and no trimming is
                    // applied here or at save time.
                    DoctorField(label = "睡眠", value = sleep, onValueChange = { sleep = it }, placeholder = "入睡、夜醒、早醒")
                    DoctorField(label = "情志", value = emotion, onValueChange = { emotion = it }, placeholder = "易怒、焦虑、低落")
                    DoctorField(label = "饮食", value = diet, onValueChange = { diet = it }, placeholder = "食欲、口味、口干口苦")
                }
            }

            // 采集说明
            SectionCard(title = "采集说明") {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DoctorToggle(checked = unevaluated, onCheckedChange = { unevaluated = it })
                        Spacer(Modifier.height(0.dp))
                        // The gap between toggle and label comes from this start padding, not from
                        // the zero-height Spacer before it.
                        Text(
                            text = "本次未采集四诊（需明确标注，不得留白）",
                            modifier = Modifier.padding(start = 8.dp),
                            color = DoctorPalette.ink,
                        )
                    }
                    DoctorField(
                        label = "一致性备注",
                        value = consistencyNote,
                        onValueChange = { consistencyNote = it },
                        placeholder = "理法方药一致性备注（可选）",
                    )
                }
            }

            // Text starting with the failure prefix set on save failure is shown in the risk
            // color. Any other text is shown in jade.
            message?.let { msg ->
                Text(
                    msg,
                    color = if (msg.startsWith("保存失败")) DoctorPalette.risk else DoctorPalette.jade,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Disabling the button while a save is running prevents a second submission.
            PrimaryButton(
                text = if (saving) "保存中…" else "保存四诊",
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                onClick = {
                    val fourExam = RemoteClinicalApi.StructuredFourExam(
                        tongueBody = selected["舌质"].orEmpty(),
                        tongueCoating = selected["舌苔"].orEmpty(),
                        sublingual = selected["舌下络脉"].orEmpty(),
                        pulsePosition = selected["脉位"].orEmpty(),
                        pulseRate = selected["脉率"].orEmpty(),
                        pulseShape = selected["脉形"].orEmpty(),
                        complexion = selected["面色"].orEmpty(),
                        tenQuestions = buildMap {
                            // isNotBlank also drops answers made only of whitespace. A kept answer
                            // is sent with its spaces intact.
                            if (sleep.isNotBlank()) put("sleep", sleep)
                            if (emotion.isNotBlank()) put("emotion", emotion)
                            if (diet.isNotBlank()) put("diet", diet)
                        },
                        unevaluated = unevaluated,
                        consistencyNote = consistencyNote,
                    )
                    saving = true
                    scope.launch {
                        // The payload was built before the coroutine started, so edits made during
                        // the save do not change what is sent. A null err means the save
                        // succeeded, and any other value is shown after the failure prefix.
                        val err = withContext(Dispatchers.IO) {
                            vm.saveStructuredFourExam(encounterId, fourExam)
                        }
                        // The coroutine runs in the composition's scope, so these writes happen
                        // back on the main thread. If the screen leaves composition, the scope is
                        // cancelled and these lines do not run.
                        saving = false
                        message = if (err == null) "已保存" else "保存失败：$err"
                    }
                },
            )
        }
    }
}
