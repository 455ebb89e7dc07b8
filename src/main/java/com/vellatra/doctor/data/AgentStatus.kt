package com.vellatra.doctor.data

/** 智能体运行状态，附中文标签。 */
enum class AgentStatus(val label: String) {
    RUNNING("分析中"),
    WAITING("待确认"),
    BLOCKED("需补采"),
    DONE("已生成"),
}
