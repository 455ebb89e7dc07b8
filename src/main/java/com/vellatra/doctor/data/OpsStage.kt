/*
 * Six stages in declaration order, which also fixes their ordinals, each carrying a display label
 * and a short hint.
 */
package com.vellatra.doctor.data

enum class OpsStage(val label: String, val hint: String) {
    PREPARE("资料准备", "渐进采集 · 固定观察窗口"),
    BASELINE("基线观察", "建立合格基线 · 不填造数据"),
    START("启动执行", "组件独立启动 · 不等齐"),
    ADJUST("调整观察", "验证假设 · 形成新草案"),
    MAINTAIN("维持跟踪", "巩固稳态 · 降低负担"),
    COMPLETE("阶段完成", "复盘确认 · 形成新版本"),
}
