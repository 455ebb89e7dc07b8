/*
 * Groups the overview, profiles, care network, selection, packages, devices, rwd insights and
 * patterns into one immutable value.
 */
package com.vellatra.doctor.data

data class OpsBundle(
    val overview: OpsOverview?,
    val profiles: List<OpsProfile>,
    val network: List<CareNode>,
    val selection: List<SelectionItem>,
    val packages: List<OpsPackage>,
    val devices: List<AiDevice>,
    val rwdInsights: List<RwdInsight>,
    val rwdPatterns: List<RwdPattern>,
    val deviceQuality: List<OpsDeviceQuality> = emptyList(),
    val cachedAt: String? = null
)
