/*
 * Doctor-side encounter states, each carrying a Chinese display label.
 */
package com.vellatra.doctor.data

enum class EncounterStatus(val label: String) {
    WAITING("待接诊"),
    IN_CONSULT("接诊中"),
    COMPLETED("已完成"),
    REFERRED("已转诊"),
    CANCELLED("已取消"),
    UNKNOWN("待处理"),
}
