/*
 * Builds the role-filtered navigation menu and decides which routes a role may open. A fixed list
 * of entries, each tagged with a group, a tier and a role set, is filtered by role and then by
 * tier or group. A missing role is treated as MASTER when listing entries, but as unrestricted
 * when checking a route. Route checks are separate from the entry list and match route strings by
 * prefix or by exact name.
 */
package com.vellatra.doctor.core.nav

import com.vellatra.doctor.core.capability.CapabilityCatalog
import com.vellatra.doctor.data.DoctorRole

/** Navigation surface: grouped entries, per-role filtering and route visibility. */
object DoctorSurface {
    /**
     * Shared role set for clinician entries; PHARMACIST is left out, so no clinician entry reaches
     * a pharmacist.
     */
    private val CLINICAL_ROLES = setOf(DoctorRole.ADMIN, DoctorRole.MASTER, DoctorRole.APPRENTICE)

    /**
     * The route "prescriptions" appears twice with disjoint role sets, so each role sees only one
     * of the two.
     */
    val entries = listOf(
        // clinician areas
        SurfaceEntry("clinic", "门诊与排班", "今日产出", SurfaceTier.PRIMARY, CLINICAL_ROLES),
        SurfaceEntry("records", "医案库", "今日产出", SurfaceTier.PRIMARY, CLINICAL_ROLES),
        SurfaceEntry("prescriptions", "处方与审方", "今日产出", SurfaceTier.PRIMARY, CLINICAL_ROLES),
        SurfaceEntry("followup", "随访闭环", "今日产出", SurfaceTier.PRIMARY, CLINICAL_ROLES),
        SurfaceEntry("patients", "在管患者", "患者作战", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        SurfaceEntry("packages?subject_id={subjectId}", "一人一方套餐", "患者作战", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        SurfaceEntry("network", "专业干预网络", "患者作战", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        SurfaceEntry("selection?subject_id={subjectId}", "医养选品", "患者作战", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        SurfaceEntry("devices", "设备与数据", "患者作战", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        // collaboration and tools
        SurfaceEntry("clinical-tools", "临床工具", "协作与工具", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        SurfaceEntry("consult", "多机构会诊", "协作与工具", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        SurfaceEntry("teaching", "教学与传承", "协作与工具", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        SurfaceEntry("register", "新建患者", "协作与工具", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        SurfaceEntry("journey", "诊疗旅程", "协作与工具", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        SurfaceEntry("spaces", "知识授权", "协作与工具", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        SurfaceEntry("hub", "物理 AI 中枢", "协作与工具", SurfaceTier.SECONDARY, CLINICAL_ROLES),
        // pharmacist surface
        SurfaceEntry("pharmacy", "药师审方", "审方", SurfaceTier.PRIMARY, setOf(DoctorRole.PHARMACIST)),
        SurfaceEntry("prescriptions", "处方库", "审方", SurfaceTier.PRIMARY, setOf(DoctorRole.PHARMACIST)),
        // account, all roles
        SurfaceEntry("me", "我的", "账号", SurfaceTier.PRIMARY,
            setOf(DoctorRole.ADMIN, DoctorRole.MASTER, DoctorRole.APPRENTICE, DoctorRole.PHARMACIST)),
    )

    /**
     * Matched by exact string, so a route carrying a query or path suffix does not match.
     */
    private val PHARMACIST_ALLOWED = setOf(
        "pharmacy", "prescriptions", "me", "settings", "privacy", "audit", "capabilities", "login",
    )

    fun entriesFor(role: DoctorRole?): List<SurfaceEntry> {
        // A null role lists as MASTER and gets the 16 clinician entries plus "me", 17 in all;
        // PHARMACIST gets 3.
        val r = role ?: DoctorRole.MASTER
        return entries.filter { r in it.roles }
    }

    /**
     * Clinicians get 5 primary entries (clinic, records, prescriptions, followup, me); pharmacists
     * get 3.
     */
    fun primaryFor(role: DoctorRole?): List<SurfaceEntry> =
        entriesFor(role).filter { it.tier == SurfaceTier.PRIMARY }

    fun entriesIn(group: String, role: DoctorRole?): List<SurfaceEntry> =
        entriesFor(role).filter { it.group == group }

    /**
     * Lists only the three clinician groups; the pharmacist and account groups are left out,
     * though entriesIn still accepts their names.
     */
    val groups = listOf("今日产出", "患者作战", "协作与工具")

    /** Number of advanced capabilities shown; pharmacists get none. */
    fun advancedCount(role: DoctorRole?): Int =
        if (role == DoctorRole.PHARMACIST) 0 else CapabilityCatalog.preview().size

    /**
     * Route visibility by role. A null role, a blank route and unknown routes are allowed.
     * Pharmacists are blocked from clinician routes and otherwise limited to an allow-list;
     * apprentices are blocked from the pharmacy route.
     */
    fun isVisible(role: DoctorRole?, route: String?): Boolean {
        if (role == null || route.isNullOrBlank()) return true
        // Runs before the pharmacist branch, so every role may open clinical-tools routes. It also
        // runs before the "clinic" prefix test, which would otherwise block them.
        if (route.startsWith("clinical-tools")) return true
        if (role == DoctorRole.PHARMACIST) {
            // The "pre" test blocks every route starting with "pre" except those starting with
            // "prescriptions". "patient" also covers "patients".
            val clinical = route.startsWith("schemes") || route.startsWith("knowledge") ||
                route.startsWith("famous-cases") || route.startsWith("patient") ||
                route.startsWith("cockpit") || route.startsWith("instrument") ||
                route.startsWith("records") || route.startsWith("followup") ||
                route.startsWith("clinic") || route.startsWith("network") ||
                route.startsWith("packages") || route.startsWith("selection") ||
                route.startsWith("devices") || route.startsWith("post") ||
                route.startsWith("live") ||
                (route.startsWith("pre") && !route.startsWith("prescriptions"))
            if (clinical) return false
            // Example: "prescriptions" passes, but "prescriptions?id=1" clears the prefix test and
            // then fails here.
            return route in PHARMACIST_ALLOWED
        }
        // Exact match only, so a route such as "pharmacy/x" stays visible to apprentices.
        if (role == DoctorRole.APPRENTICE && route == "pharmacy") return false
        return true
    }
}
