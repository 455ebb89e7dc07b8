/*
 * Lists knowledge item kinds, each with its Chinese display label.
 */
package com.vellatra.doctor.data

enum class KnowledgeKind(val label: String) {
    CLASSIC("经典"),
    FORMULA("经验方"),
    TEACHING("教学")
}
