/*
 * Patient profile record whose computed properties are re-derived from the stored lists and fields
 * on every read, with nothing cached.
 */
package com.vellatra.doctor.data

// —— 患者全息档案 ——
data class OpsProfile(
    val patientId: String,
    val name: String,
    val age: Int,
    val gender: String,
    val conditions: List<String>,
    val stage: OpsStage,
    val day: Int,
    val risk: OpsRisk,
    /** 档案正在服务的 encounter；可为 null。 */
    val encounterId: String?,
    val intel: OpsIntelSet,
    val domains: List<OpsDomain>,
    val methods: List<OpsMethod>,
    val packageName: String,
    val packageTier: String,
    val reversal: OpsReversal? = null,
    val orgTier: OpsTier,
    val orgName: String,
    val familyOwner: String,
    val familyDone: Int,
    val familyTotal: Int,
    val familyNote: String,
    val autonomy: OpsAutonomy = OpsAutonomy.Reminded,
    val device: String,
    val adherence: Int,
    val nextReview: String,
    /** 所属 Plan 的 id；可为 null。 */
    val planId: String? = null,
    val planVersion: Int = 1,
    /** 门控状态，默认 unknown。 */
    val gateStatus: String = "unknown",
    val gateReason: String = "",
    /** 家庭成员，默认空列表。 */
    val familyMembers: List<OpsFamilyMember> = emptyList(),
    /** 家庭任务，默认空列表。 */
    val familyTasks: List<OpsFamilyTask> = emptyList(),
    /** 家属交班摘要；可为 null。 */
    val familyHandover: OpsHandover? = null,
) {
    /**
     * An empty conditions list gives an empty string.
     */
    val conditionText: String get() = conditions.joinToString(" · ")
    /**
     * Position of stage in the enum's declaration order, the same as its ordinal, so reordering
     * OpsStage constants shifts this value.
     */
    val stageIndex: Int get() = OpsStage.values().indexOf(stage)
    // 只保留已确立的手段
    val activeMethods: List<OpsMethod> get() = methods.filter { it.established }
    /**
     * Exact string match on role, covering established and unestablished methods alike; roles
     * other than these two strings are counted in neither count.
     */
    val primaryCount: Int get() = methods.count { it.role == "主法" }
    val supportingCount: Int get() = methods.count { it.role == "协同" }
    /**
     * Together with readyDomainCount this splits domains by isGap, so the two sizes sum to
     * domains.size.
     */
    val gapDomains: List<OpsDomain> get() = domains.filter { it.isGap }
    val readyDomainCount: Int get() = domains.count { !it.isGap }
    /**
     * A blank gender is dropped: gender "" and age 30 give "30岁", while gender "女" and age 30 give
     * "女 · 30岁".
     */
    val metaLine: String get() = listOf(gender, "${age}岁").filter { it.isNotBlank() }.joinToString(" · ")
}
