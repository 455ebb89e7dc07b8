/*
 * Builds step one of a five-step patient intake flow: a scrollable form for name, gender, age,
 * chief complaint, history tags and two consent toggles, with a pinned bottom bar underneath.
 * Every field lives in saveable local state. The form derives a 0–4 completion count from that
 * state for the top bar. Pressing the primary button runs a local submit function. It checks the
 * four required items, shows inline errors plus a summary banner, and only when all pass calls the
 * view model's registration and hands the returned id to the navigation callback.
 */
package com.vellatra.doctor.ui.feature.register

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.DoctorToggle
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel

/** 既往史标签；「无特殊」与其他标签互斥。 */
private val HISTORY_TAGS = listOf(
    "高血压", "糖尿病", "冠心病", "高血脂", "痛风", "肿瘤史",
    "手术史", "过敏史", "长期用药", "月经/生育史", "家族史", "无特殊",
)

/** 已选标签集合以列表形式保存。 */
private val TagsSaver = listSaver<MutableState<Set<String>>, String>(
    save = { it.value.toList() },
    restore = { mutableStateOf(it.toSet()) },
)

/**
 * 患者登记（第 1/5 步）。
 *
 * - 扫码登记与语音转写尚未接入，点击仅在横幅中提示。
 * - 完成进度由本地态推导（姓名 / 合法年龄 / 主诉非空 / 临床授权）。
 * - 「下一步」调 registerPatient：成功 → onNext(patientId)；失败写入横幅并保留本页。
 */
@Composable
fun RegisterScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
    onNext: (String) -> Unit,
) {
    vm.state.collectAsState()
    val scroll = rememberScrollState()

    // 字段态（rememberSaveable 以跨重组与进程重建保留用户已填写内容）。
    var name by rememberSaveable { mutableStateOf("") }
    var ageText by rememberSaveable { mutableStateOf("") }
    var gender by rememberSaveable { mutableStateOf(1) } // 0 女 1 男
    var symptom by rememberSaveable { mutableStateOf("") }
    // A set of strings cannot be saved by rememberSaveable directly, so TagsSaver stores it as a
    // list and rebuilds a set on restore; restoring also drops any duplicate entries.
    var tags by rememberSaveable(saver = TagsSaver) { mutableStateOf(setOf<String>()) }
    // Clinical consent starts on, so a blank form already counts one of the four items and the top
    // bar reads 1/4.
    var clinicalConsent by rememberSaveable { mutableStateOf(true) }
    var teachingConsent by rememberSaveable { mutableStateOf(false) }
    // 提示横幅：校验汇总、未接入提示与登记失败信息。
    var banner by rememberSaveable { mutableStateOf<String?>(null) }
    // 就地校验提示：提交时设置，对应字段改字后清空。
    var nameError by rememberSaveable { mutableStateOf<String?>(null) }
    var ageError by rememberSaveable { mutableStateOf<String?>(null) }
    var symptomError by rememberSaveable { mutableStateOf<String?>(null) }
    var clinicalError by rememberSaveable { mutableStateOf<String?>(null) }

    // Age comes from the digit-only text, which is capped at three characters, so parsing cannot
    // overflow. Empty text gives null. "007" parses to 7 and is valid, while "130" parses but
    // fails the 1..120 range.
    val age = ageText.toIntOrNull()
    val ageValid = age != null && age in 1..120
    val nameFilled = name.isNotBlank()
    val symptomFilled = symptom.isNotBlank()
    // Counts the true flags among the four required checks. For example, a filled name, age "130",
    // a blank complaint and consent on gives 2, shown as "已完成 2/4".
    val completed = listOf(nameFilled, ageValid, symptomFilled, clinicalConsent).count { it }

    // Reads the current field values each time it is called, and recomputes all four inline
    // errors, so errors from an earlier attempt are cleared when their fields are now valid.
    fun submit() {
        nameError = if (name.isBlank()) "请填写患者姓名" else null
        ageError = when {
            // Only digits reach ageText, so a negative age is impossible; this branch catches
            // empty input and zero. Together with the next branch it applies the same 1..120 rule
            // as ageValid.
            age == null || age <= 0 -> "请填写有效年龄"
            age > 120 -> "年龄超出合理范围（1–120 岁）"
            else -> null
        }
        symptomError = if (symptom.isBlank()) "请先填写主诉" else null
        clinicalError = if (!clinicalConsent) "临床诊疗授权为必选，未授权不能继续" else null
        // Only the errors that are set are collected. Two failures, such as a missing name and a
        // missing complaint, produce the banner "还有 2 项未完成：请填写患者姓名；请先填写主诉".
        val list = listOfNotNull(nameError, ageError, symptomError, clinicalError)
        if (list.isNotEmpty()) {
            banner = "还有 ${list.size} 项未完成：${list.joinToString("；")}"
            return
        }
        // The view model is reached only when every inline error is null. A null ageError means
        // age was parsed, so age!! cannot fail here. Gender index 0 maps to "女" and any other
        // index maps to "男".
        val id = try {
            vm.registerPatient(
                name, if (gender == 0) "女" else "男",
                age!!, symptom,
                tags.toList(), teachingConsent,
            )
        } catch (e: Exception) {
            // Any exception from registration keeps the user on this page. Its message is shown in
            // the banner, or a generic network hint when the message is null.
            banner = e.message ?: "登记失败，请检查网络后重试"
            return
        }
        // Navigation happens only on success, with the id returned by registerPatient.
        onNext(id) // 进入第 2 步采集授权
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper),
    ) {
        // The status pill turns jade only when all four required checks pass; otherwise it stays
        // gold.
        DoctorTopBar("患者登记", "跟诊学徒 · 采集前登记与授权", onBack = onBack, trailing = {
            StatusPill("第 1 / 5 步 · 已完成 ${completed}/4",
                if (completed == 4) PillTone.Jade else PillTone.Gold)
        })

        // Giving the scrolling column weight 1 lets it take the height left over after the top bar
        // and bottom row, which keeps the action bar fixed at the bottom while the form scrolls.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 步骤进度条（高亮第 1 步）
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // The five step labels are fixed here. Only index 0 is highlighted, and the
                // circles show i + 1, so the numbers run from 1 to 5.
                listOf("登记", "采集授权", "基本信息", "四诊采集", "完成").forEachIndexed { i, s ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            Modifier
                                .size(22.dp)
                                .clip(RoundedCornerShape(DoctorShape.tag))
                                .background(if (i == 0) DoctorPalette.jade else DoctorPalette.inkWashSoft),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("${i + 1}",
                                color = if (i == 0) Color.White else DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall)
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(s, color = if (i == 0) DoctorPalette.jade else DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // 扫码登记：未接入，点击仅提示。
            SectionCard(
                title = "患者登记", trailing = {
                    Text(
                        "扫码登记",
                        modifier = Modifier
                            .clip(RoundedCornerShape(DoctorShape.tag))
                            .background(DoctorPalette.jadeSoft)
                            .clickable { banner = "扫码未接入" }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = DoctorPalette.jade,
                        style = MaterialTheme.typography.labelSmall,
                    )
                },
            ) {
                Text("为保护患者隐私，请先完成身份核验与知情授权。",
                    color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(8.dp))
                // 姓名
                DoctorField(
                    label = "姓名", value = name, placeholder = "与身份证一致",
                    onValueChange = { name = it; nameError = null },
                    error = nameError,
                )
                Spacer(Modifier.height(8.dp))
                // 性别 + 年龄
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text("性别", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.height(4.dp))
                        // The selected index matches the position in listOf("女","男"). The default
                        // of 1 therefore shows "男", consistent with the mapping used in submit.
                        SegmentedPills(listOf("女","男"), selected = gender, onSelect = { gender = it })
                    }
                    Column(Modifier.weight(1f)) {
                        DoctorField(
                            label = "年龄", value = ageText, placeholder = "岁",
                            numeric = true,
                            // 只保留数字，最多 3 位。
                            onValueChange = { t -> ageText = t.filter { it.isDigit() }.take(3); ageError = null },
                            error = ageError,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("登记后生成患者编号并入队；完整身份信息需二次核验后查看。",
                    color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }

            SectionCard(title = "主诉（患者自述）", trailing = {
                // 语音输入未接入，点击仅提示。
                Text("语音输入",
                    modifier = Modifier
                        .clip(RoundedCornerShape(DoctorShape.tag))
                        .background(DoctorPalette.jadeSoft)
                        .clickable {
                            banner = "语音转写未接入"
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall)
            }) {
                DoctorField(
                    label = "主诉", value = symptom, placeholder = "例如：近 3 个月睡眠差，入睡困难、易醒、多梦，白天乏力。",
                    singleLine = false, minLines = 3,
                    onValueChange = { symptom = it.take(500); symptomError = null },
                    error = symptomError,
                )
                Text("${symptom.length}/500 · 语音转写未接入；可手动输入，医师确认后保存",
                    color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }

            // The twelve history tags are split into rows of four, giving three rows of four chips
            // each.
            SectionCard(title = "既往史（可多选）", trailing = {}) {
                // 4 列网格
                HISTORY_TAGS.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { t ->
                            val selected = t in tags
                            Text(
                                t,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(DoctorShape.tag))
                                    .background(if (selected) DoctorPalette.jade else DoctorPalette.inkWashStrong)
                                    .clickable {
                                        // Tapping "无特殊" always replaces the whole selection with
                                        // that tag alone, and tapping it again does not deselect
                                        // it. Tapping any other tag removes it if it is selected;
                                        // otherwise it adds the tag and removes "无特殊". For
                                        // example, {高血压} → tap 无特殊 → {无特殊} → tap 糖尿病 → {糖尿病}.
                                        tags = if (t == "无特殊") setOf("无特殊")
                                        else if (t in tags) tags - t else (tags - "无特殊") + t
                                    }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                color = if (selected) Color.White else DoctorPalette.inkSoft,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }

            SectionCard(title = "知情授权（必选）", trailing = {}) {
                // 临床诊疗授权（必选、默认开）
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("临床诊疗授权", color = DoctorPalette.ink, fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyMedium)
                        Text("用于本次诊疗及随访，包含影像、语音、脉象等",
                            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                    StatusPill(if (clinicalConsent) "已同意" else "未同意",
                        if (clinicalConsent) PillTone.Jade else PillTone.Risk)
                    Spacer(Modifier.width(8.dp))
                    // Turning consent on clears its error immediately. Turning it off sets no
                    // error; that happens only on the next submit.
                    DoctorToggle(checked = clinicalConsent, onCheckedChange = {
                        clinicalConsent = it
                        if (it) clinicalError = null
                    })
                }
                // The clinical error is drawn below the toggle row, because the toggle has no
                // error slot of its own.
                clinicalError?.let {
                    Text(it, modifier = Modifier.padding(top = 4.dp),
                        color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall)
                }

                Spacer(Modifier.height(8.dp))
                // 教学与传承授权（默认关）
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("教学与传承授权", color = DoctorPalette.ink, fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyMedium)
                        Text("脱敏后用于教学、学术研究（需单独授权）",
                            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                    StatusPill(if (teachingConsent) "已同意" else "不同意",
                        if (teachingConsent) PillTone.Jade else PillTone.Neutral)
                    Spacer(Modifier.width(8.dp))
                    // Teaching consent is optional: it is not validated, does not count toward
                    // completion and is passed to registration as given.
                    DoctorToggle(checked = teachingConsent, onCheckedChange = { teachingConsent = it })
                }

                Spacer(Modifier.height(8.dp))
                Text(
                    "隐私保护承诺：遵循《个人信息保护法》与医疗数据管理规定；登记数据提交至机构诊疗服务用于建案，传输走 HTTPS；本机会话与草稿加密存储，使用范围以分项授权为准。",
                    color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
                )
            }

            // 提示横幅：校验汇总、未接入提示与登记失败信息。
            banner?.let { InfoBanner(it, PillTone.Gold) }

            // The banner above this note is shared by validation summaries, the not-connected
            // hints from the scan and voice chips, and registration failures. Whichever message
            // was set last replaces the earlier one.
            Text("登记须经机构建档与实名核验。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }

        // 底部动作栏（吸底）
        Row(
            Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
        ) {
            // Cancel only invokes onBack. The saveable field state is left as is.
            Box(Modifier.weight(1f)) { GhostButton("取消", onClick = onBack) }
            Box(Modifier.weight(1.6f)) {
                PrimaryButton("下一步：采集授权与说明") {
                    // The form is validated and submitted only when this button is pressed; typing
                    // never triggers registration.
                    submit()
                }
            }
        }
    }
}
