/*
 * Three risk levels, each carrying a Chinese display label for the UI.
 */
package com.vellatra.doctor.data

enum class OpsRisk(val label: String) {
    STABLE("平稳"), WATCH("关注"), ESCALATE("升级"),
}
