package com.vellatra.doctor.data

/**
 * 医生端「设置」对应的运行时设置。
 */
data class DoctorSettings(
    /** 字号缩放 */
    val fontScale: Float = 1.0f,
    /** 语音播报 */
    val voiceGuide: Boolean = false,
    /** 离线模式 */
    val offlineMode: Boolean = false,
    /** 切后台自动锁定 */
    val lockScreen: Boolean = true,
    /** 高对比度 */
    val highContrast: Boolean = false,
    /** 生成语气 */
    val agentStyle: String = "经典",
    /** 严谨度 */
    val agentRigor: String = "保守",
    /** 自动插入中医术语 */
    val agentTerminology: Boolean = true
)
