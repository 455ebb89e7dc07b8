/*
 * Four consultation states, each with a Chinese display label.
 */
package com.vellatra.doctor.data

/** 会诊状态。 */
enum class ConsultStatus(val label: String) {
    INVITED("待回应"),
    ACCEPTED("已接受"),
    OPINION("已署名"),
    CLOSED("已关闭"),
}
