/*
 * Defines three capability states, each pairing a short display label with a hint about how far
 * the feature really works.
 */
package com.vellatra.doctor.core.capability

/** 能力状态标签。 */
enum class CapabilityStatus(val label: String, val hint: String) {
    AVAILABLE(
        label = "可用",
        hint = "本机流程可操作，状态会真实变化",
    ),
    DEMO(
        label = "预览",
        hint = "界面与本地样例可用，未接入真实后端 / 模型 / 设备",
    ),
    NOT_CONNECTED(
        label = "未接入",
        hint = "仅能力预览，需机构接入后才能用于真实诊疗",
    ),
}
