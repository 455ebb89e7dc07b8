/*
 * Lists six arrival states, each with a fixed Chinese display label.
 */
package com.vellatra.doctor.data

enum class ArrivalStatus(val label: String) {
    CONFIRMED("已确认"),
    CHECKED_IN("已到诊"),
    LATE("迟到"),
    NO_SHOW("爽约"),
    CANCELLED("已取消"),
    REFERRED("已转诊"),
}
