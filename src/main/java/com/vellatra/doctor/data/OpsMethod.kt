/*
 * Holds one method's progress counts and derives its completion state from them.
 */
package com.vellatra.doctor.data

/** 一种方法的积累状态。 */
data class OpsMethod(
    val code: String,
    val name: String,
    val role: String,
    val done: Int,
    val total: Int,
    val action: String,
) {
    /**
     * A total of zero or less gives 0; done 7 over total 5 clamps to 1.
     */
    val ratio: Float get() = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    val established: Boolean get() = role != "未建立"
}
