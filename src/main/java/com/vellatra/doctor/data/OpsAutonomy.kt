/*
 * Named levels of family autonomy, each pairing a display label with an explanatory hint.
 */
package com.vellatra.doctor.data

/**
 * Declaration order runs from Reminded to SelfDirected, and ordinals follow it.
 */
enum class OpsAutonomy(val label: String, val hint: String) {
    Reminded("被提醒", "系统每天提醒，先把最小动作做起来；现在不谈自理。"),
    Executing("能执行", "家庭能按生活锚点执行今日必做，但仍需要提醒与复盘。"),
    Judging("能判断", "家人会看今日判定与依据，认识红旗，知道什么时候必须找医生。"),
    SelfDirected("能自理", "家庭自己安排日常，系统退到红旗与复盘节点；这不代表疾病已经好转或可自行停药。")
}
