/*
 * Holds one domain's collection state and derives a display label and a gap flag from it.
 */
package com.vellatra.doctor.data

data class OpsDomain(val code: String, val name: String, val plain: String, val state: String, val value: String, val source: String) {
    val stateLabel: String get() = when (state) { "available" -> "已采集"; "sparse" -> "偏少"; "declined" -> "已拒绝"; else -> "待补" }
    /**
     * Any state other than available counts as a gap, including sparse and declined.
     */
    val isGap: Boolean get() = state != "available"
}
