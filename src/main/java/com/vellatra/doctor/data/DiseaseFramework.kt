/*
 * Holds one disease's treatment framework, where the tier picks the cycle length and the stages
 * are a fixed six-step sequence.
 */
package com.vellatra.doctor.data

/** 疾病辨证论治框架——周期由分级决定：A 12 周，B 8 周，其余 4 周。 */
data class DiseaseFramework(
    val id: String,
    val name: String,
    val tier: String,              // 分级
    val overall: String,
    val patterns: List<String>,
    val metrics: List<String>,     // 关键效果指标名
    val primary: String,
    val secondary: String,
    val focus: String,
) {
    /**
     * Matching is exact and case-sensitive, so tier "a" gets 4 weeks.
     */
    val weeks: Int get() = when (tier) { "A" -> 12; "B" -> 8; else -> 4 }

    /** 阶段顺流 */
    val stages: List<String>
        get() = listOf("1 选目标", "2 建基线", "3 首版方案", "4 按周复盘", "5 稳住降负担", "6 阶段总结")
}
