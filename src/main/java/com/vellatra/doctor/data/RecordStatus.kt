/*
 * Two record states, draft and signed, each carrying a Chinese display label.
 */
package com.vellatra.doctor.data

/** 病历状态：草稿 / 已签署 */
enum class RecordStatus(val label: String) {
    DRAFT("草稿"), SIGNED("已签署"),
}
