/*
 * Bundles the workbench's daily queue counts and sums six of them into a single to-do total.
 */
package com.vellatra.doctor.data

/** 工作台概览数据。 */
data class OpsOverview(
    val date: String,
    val intel: List<OpsIntel>,
    val waiting: Int,
    val consulting: Int,
    val signed: Int,
    val followUps: Int,
    val pendingRx: Int,
    val consults: Int,
    val stageCounts: Map<OpsStage, Int>,
) {
    /**
     * stageCounts and intel are not part of this sum.
     */
    val todoTotal: Int get() = waiting + consulting + signed + followUps + pendingRx + consults
}
