package com.vellatra.doctor.data

/** 历代经典医案 */
data class FamousCase(
    val id: String,
    val title: String,
    val physician: String,      // 主治医家
    val dynasty: String,        // 朝代
    val source: String,         // 出处 / 收录来源
    val profile: String,        // 病人资料
    val complaint: String,      // 主诉
    val fourExam: String,       // 四诊摘要
    val syndrome: String,       // 辨证
    val treatment: String,      // 治法
    val formula: String,        // 方药
    val outcome: String,        // 疗效与转归
    val commentary: String,     // 医家点评
    val tags: List<String>
)
