/*
 * Computes scored questionnaires and numeric calculators as pure functions, each returning a
 * ToolEvaluation with display text, raw value, band and alerts, or an error. evaluateScale sums
 * weighted option scores and bands only a fully answered scale. evaluateCalculator validates
 * inputs in order, stops at the first bad number, runs the named formula once every input passes,
 * then adds plausibility notes and formats the result. Both use bandFor, and no state survives
 * between calls.
 */
package com.vellatra.doctor.data

import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 内置评分量表与计算器的纯函数计算层，不依赖网络或存储。
 *
 * 只输出评分、公式结果、分层与提示，不给出处方、用法、用量或个体化治疗决策。
 */
object ClinicalToolsEngine {

    // ---------- 评分量表 ----------
    // 全部条目作答后才计总分并分层；危急条目达到阈值时追加提示。
    fun evaluateScale(scale: ScaleSpec, selections: Map<String, Int>): ToolEvaluation {
        var score = 0
        var answeredCount = 0
        val alerts = mutableListOf<String>()
        for (item in scale.items) {
            // A missing selection becomes -1, so getOrNull returns null for it or for any
            // out-of-range index, and the item is skipped as unanswered instead of failing.
            val idx = selections[item.id] ?: -1
            val chosen = item.options.getOrNull(idx) ?: continue
            answeredCount++
            score += chosen.score * item.weight
            // Thresholds compare the unweighted option score, so alerts can appear even while the
            // scale is incomplete, and each matching critical entry adds its own message.
            val hits = scale.criticalItems.filter { it.itemId == item.id && chosen.score >= it.threshold }
            hits.forEach { alerts += it.message }
        }
        // An empty item list never counts as complete, so it shows a dash with no band.
        val completed = scale.items.isNotEmpty() && answeredCount == scale.items.size
        val band = if (completed) bandFor(scale.bands, score.toDouble()) else null
        return ToolEvaluation(
            display = if (completed) score.toString() else "—",
            rawValue = if (completed) score.toDouble() else null,
            band = band,
            alerts = alerts,
            error = null,
            answered = answeredCount,
            total = scale.items.size,
            complete = completed,
        )
    }

    // ---------- 计算器 ----------
    // 校验输入（数字、范围、选项），全部填写后按公式计算并分层；计算异常或结果无效时给出 error。
    fun evaluateCalculator(calculator: CalculatorSpec, values: Map<String, String>): ToolEvaluation {
        var answeredCount = 0
        val numeric = mutableMapOf<String, Double>()
        val cat = mutableMapOf<String, String>()
        for (inp in calculator.inputs) {
            // A missing key and a whitespace-only value both count as blank, so the field is left
            // unanswered.
            val raw = values[inp.key]?.trim().orEmpty()
            if (raw.isBlank()) continue
            if (inp.type == "select") {
                // A value that matches no option is skipped like a blank field rather than
                // reported as an error.
                if (inp.options.any { it.value == raw }) cat[inp.key] = raw else continue
            } else {
                // A comma is accepted as the decimal mark, so "1,5" parses as 1.5.
                val n = raw.replace(',', '.').toDoubleOrNull()
                if (n == null) {
                    // The first non-numeric field ends the evaluation, so answered counts only the
                    // inputs before it.
                    return ToolEvaluation(error = "「${inp.label}」请输入有效数字。", total = calculator.inputs.size, answered = answeredCount)
                }
                val lo = inp.min; val hi = inp.max
                if ((lo != null && n < lo) || (hi != null && n > hi)) {
                    // Only the bounds that are set appear in the message, so a field with just a
                    // max shows one number.
                    val rangeTxt = listOfNotNull(lo, hi).joinToString("–")
                    return ToolEvaluation(
                        error = "「${inp.label}」超出可计算范围（$rangeTxt ${inp.unit}）。",
                        total = calculator.inputs.size, answered = answeredCount,
                    )
                }
                numeric[inp.key] = n
            }
            // answeredCount counts fields that passed validation, and completion requires every input to
            // pass.
            answeredCount++
        }
        val completed = answeredCount == calculator.inputs.size
        if (!completed) {
            return ToolEvaluation(total = calculator.inputs.size, answered = answeredCount)
        }
        val notes = mutableListOf<String>()
        // If a formula key is absent, !! throws and becomes the incomplete error below. A guard
        // returning null, or an unknown formula name, becomes the invalid-result error.
        val result = runCatching {
            when (calculator.formula) {
                "map" -> {
                    // For example, 120/80 gives (120 + 160) / 3 = 93.3.
                    val sbp = numeric["sbp"]!!; val dbp = numeric["dbp"]!!
                    if (sbp < dbp) {
                        // This return leaves evaluateCalculator from inside the inline lambda, so
                        // total and answered keep their defaults.
                        return ToolEvaluation(error = "收缩压低于舒张压，请核对血压录入。")
                    }
                    (sbp + 2.0 * dbp) / 3.0
                }
                "bmi" -> {
                    // Height is in cm, so 170 cm and 70 kg give 70 / 1.7² ≈ 24.2.
                    val meters = numeric["height"]!! / 100.0
                    val kg = numeric["weight"]!!
                    if (meters <= 0.0) null else kg / (meters * meters)
                }
                "bsa" -> {
                    val cm = numeric["height"]!!; val kg = numeric["weight"]!!
                    if (cm <= 0.0 || kg <= 0.0) null else sqrt(cm * kg / 3600.0)
                }
                "ibw_devine" -> {
                    // 60 inches (152.4 cm) is the base, and each inch above it adds 2.3 kg. For
                    // example, 170 cm ≈ 66.9 in gives 50 + 2.3 × 6.9 ≈ 65.9 for a male.
                    val inches = (numeric["height"]!! / 2.54)
                    if (inches < 60.0) notes += "身高低于 152.4 cm 时 Devine 公式不适用，结果仅供参考。"
                    (if (cat["sex"] == "female") 45.5 else 50.0) + 2.3 * (inches - 60.0)
                }
                "egfr_ckdepi_2021" -> {
                    // CKD-EPI 2021 肌酐公式，肌酐由 μmol/L 换算为 mg/dL
                    val scrMgDl = numeric["scr"]!! / 88.4
                    val age = numeric["age"]!!
                    val female = cat["sex"] == "female"
                    val kappa = if (female) 0.7 else 0.9
                    val alpha = if (female) -0.241 else -0.302
                    // Below kappa only the min term differs from 1 and uses alpha. Above kappa
                    // only the max term applies, with -1.2.
                    val ratio = scrMgDl / kappa
                    // A ratio below 1 uses ratio^alpha and one above 1 uses ratio^-1.2. Each year
                    // of age multiplies the result by 0.9938.
                    var e = 142.0 * minOf(ratio, 1.0).pow(alpha) * maxOf(ratio, 1.0).pow(-1.2) * 0.9938.pow(age)
                    if (female) e *= 1.012
                    if (age < 18.0) notes += "CKD-EPI 公式适用于成人，18 岁以下请使用儿科公式。"
                    e
                }
                "ldl_friedewald" -> {
                    val tc = numeric["tc"]!!; val hdl = numeric["hdl"]!!; val tg = numeric["tg"]!!
                    if (tg >= 4.5) notes += "甘油三酯 ≥4.5 mmol/L，Friedewald 估算不可靠，建议直接测定 LDL-C。"
                    // Values are in mmol/L, so tc 5, hdl 1.2 and tg 2.2 give 5 − 1.2 − 1 = 2.8.
                    tc - hdl - tg / 2.2
                }
                "crcl_cg" -> {
                    val age = numeric["age"]!!; val kg = numeric["weight"]!!
                    val scrMgDl = numeric["scr"]!! / 88.4   // μmol/L → mg/dL
                    if (scrMgDl <= 0.0) null
                    else {
                        // For example, age 60, 70 kg and 88.4 μmol/L (1 mg/dL) give 80 × 70 / 72 ≈
                        // 77.8, or ≈ 66.1 for a female.
                        var c = ((140.0 - age) * kg) / (72.0 * scrMgDl)
                        if (cat["sex"] == "female") c *= 0.85
                        c
                    }
                }
                "corrected_calcium" -> numeric["calcium"]!! + 0.02 * (40.0 - numeric["albumin"]!!)
                "anion_gap" -> numeric["na"]!! - (numeric["cl"]!! + numeric["hco3"]!!)
                "homa_ir" -> (numeric["insulin"]!! * numeric["glucose"]!!) / 22.5
                "tsat" -> {
                    val iron = numeric["iron"]!!; val tibc = numeric["tibc"]!!
                    if (tibc <= 0.0) null else (iron / tibc) * 100.0
                }
                "fib4" -> {
                    val age = numeric["age"]!!; val ast = numeric["ast"]!!
                    val alt = numeric["alt"]!!; val plt = numeric["plt"]!!
                    // Zero divisors return null, so the invalid-result error follows instead of an
                    // infinite value.
                    if (alt <= 0.0 || plt <= 0.0) null else (age * ast) / (plt * sqrt(alt))
                }
                "apri" -> {
                    val ast = numeric["ast"]!!; val uln = numeric["ast_uln"]!!; val plt = numeric["plt"]!!
                    if (uln <= 0.0 || plt <= 0.0) null else ((ast / uln) * 100.0) / plt
                }
                "osmolality" -> 2.0 * numeric["na"]!! + numeric["glucose"]!! + numeric["urea"]!!
                else -> null
            }
        }
        if (result.isFailure) {
            return ToolEvaluation(error = "计算器输入项不完整，暂不能计算。", total = calculator.inputs.size, answered = answeredCount)
        }
        val raw: Double? = result.getOrNull()
        if (raw == null || raw.isNaN() || raw.isInfinite()) {
            return ToolEvaluation(error = "输入组合无法得到有效结果，请核对数值。", total = calculator.inputs.size, answered = answeredCount)
        }
        // 合理性/单位提示
        when (calculator.formula) {
            "crcl_cg" -> if (kotlin.math.abs(raw) > 300.0) notes += "结果异常偏高，请核对肌酐单位是否为 μmol/L。"
            "bmi" -> if (raw < 0.0) notes += "BMI 为负值，请核对身高体重。"
            "homa_ir" -> if (raw > 30.0) notes += "结果异常偏高，请核对胰岛素单位是否为 μU/mL。"
        }
        // Decimals are clamped to 0–4, and Locale.US keeps a dot as the separator.
        val text = format(raw, calculator.decimals)
        return ToolEvaluation(
            display = text,
            rawValue = raw,
            band = bandFor(calculator.bands, raw),
            alerts = notes,
            answered = answeredCount,
            total = calculator.inputs.size,
            complete = true,
        )
    }

    /**
     * The first band whose contains accepts the value wins, so list order settles any overlap.
     */
    fun bandFor(bands: List<ScoreBand>, value: Double): ScoreBand? = bands.firstOrNull { it.contains(value) }

    private fun format(value: Double, decimals: Int): String =
        String.format(Locale.US, "%." + decimals.coerceIn(0, 4) + "f", value)
}
