/*
 * Holds a method's tasks and completion counts.
 */
package com.vellatra.doctor.data

/** 方法及其任务完成进度。 */
data class InstrumentMethod(
    val code: String,
    val name: String,
    val role: String,
    val done: Int,
    val total: Int,
    val tasks: List<InstrumentMethodTask>
) {
    /**
     * A zero or negative total gives 0, and the result is clamped to 0..1, so done 5 of total 4
     * gives 1.
     */
    val ratio: Float
        get() = if (total > 0) (done.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
}
