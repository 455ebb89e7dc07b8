package com.vellatra.doctor.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 本地投影：按档案数据算看板的今日全局事实。
 */
object OpsProjection {

    /**
     * Locale.CHINA makes EEEE print the weekday in Chinese, after the ISO-style date.
     */
    private val dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd EEEE", Locale.CHINA)

    /**
     * Every stage gets a key, with 0 when no profile is in it, so lookups never miss.
     */
    fun stageCounts(profiles: List<OpsProfile>): Map<OpsStage, Int> =
        com.vellatra.doctor.data.OpsStage.values().associateWith { s -> profiles.count { it.stage == s } }

    /**
     * The date comes from the device clock and zone at call time. intel is empty when state has no
     * overview.
     */
    fun overview(
        state: DoctorState,
        profiles: List<OpsProfile> = state.opsProfiles,
        intel: List<OpsIntel> = state.opsOverview?.intel ?: emptyList(),
    ): OpsOverview = OpsOverview(
        date = LocalDate.now().format(dateFmt),
        waiting = state.encounters.count { it.status == EncounterStatus.WAITING },
        consulting = state.encounters.count { it.status == EncounterStatus.IN_CONSULT },
        signed = state.signedCount,
        followUps = state.followUps.count { it.remainDays <= 0 },
        pendingRx = state.prescriptions.count { it.status == RxStatus.PENDING },
        consults = state.consults.count { it.status == ConsultStatus.INVITED },
        stageCounts = stageCounts(profiles),
        intel = intel,
    )

    /**
     * The first match wins if a patientId repeats; null when none match.
     */
    fun profile(profiles: List<OpsProfile>, patientId: String): OpsProfile? =
        profiles.firstOrNull { it.patientId == patientId }

    /**
     * A null encounterId returns null without scanning profiles.
     */
    fun profileForEncounter(profiles: List<OpsProfile>, encounterId: String?): OpsProfile? =
        encounterId?.let { id -> profiles.firstOrNull { it.encounterId == id } }

    /** 客户端预判：未到完成阶段且无缺域才可推进。 */
    fun canAdvance(profile: OpsProfile): Boolean =
        profile.stage != com.vellatra.doctor.data.OpsStage.COMPLETE && profile.gapDomains.isEmpty()

    /**
     * 据患者当前缺域、已用方法，把命中缺域的条目置顶，其次是已用方法的条目；无档案时原样返回。
     */
    fun selectionFor(profile: OpsProfile?, catalog: List<SelectionItem>): List<SelectionItem> {
        if (profile == null) return catalog
        val gapDomains = profile.gapDomains.map { it.name }.toSet()
        val activeMethods = profile.activeMethods.map { it.code }.toSet()
        // sortedWith is stable, so ties keep catalog order. A gap-domain hit outranks an
        // active-method hit.
        return catalog.sortedWith(
            compareByDescending<SelectionItem> { it.domain in gapDomains }
                .thenByDescending { methodCodeOf(it.method) in activeMethods },
        )
    }

    /** method 中文标签 → 闭集 code，未识别的归为 yang。 */
    internal fun methodCodeOf(name: String): String = when (name) {
        "定志" -> "ding"
        "安神" -> "an"
        "开窍" -> "kai"
        "解郁" -> "jie"
        else -> "yang"
    }
}
