/*
 * Defines three plan intensities, with review windows of 1, 2 and 4 weeks and matching monitoring
 * frequency and rationale.
 */
package com.vellatra.doctor.data

/** 诊疗强度。 */
enum class PlanIntensity(val label: String, val reviewWeeks: Int, val monitoring: String, val rationale: String) {
    INTENSIVE("强化", 1, "每周", "风险升级或证据缺口 ≥ 2，需缩短复盘窗口"),
    STANDARD("标准", 2, "每 2 周", "风险平稳但仍有缺口或待验证假设"),
    MAINTAIN("维持", 4, "每月", "阶段进入维持/完成且关键缺口已补"),
}
