package com.vellatra.doctor.core.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Person
import com.vellatra.doctor.data.DoctorRole

// 临床角色的底栏 Tab
private val CLINICAL_TABS = listOf(
    Tab("home", "服务台", Icons.Outlined.GridView),
    Tab("patients", "患者", Icons.Outlined.Groups),
    Tab("clinic", "诊疗", Icons.Outlined.MedicalServices),
    Tab("collaboration", "协同", Icons.Outlined.FactCheck),
    Tab("me", "我的", Icons.Outlined.Person),
)

// 药师角色的底栏 Tab
private val PHARMACY_TABS = listOf(
    Tab("pharmacy", "审方", Icons.Outlined.FactCheck),
    Tab("prescriptions", "处方", Icons.Outlined.Description),
    Tab("me", "我的", Icons.Outlined.Person),
)

// 子页归属其父 Tab（子页无主 Tab，按此高亮）。
private val SECTION_TABS = mapOf(
    // 骨架/工作台/入口中枢 归首页
    "workbench" to "home",
    "agent" to "home",
    "journey" to "home",
    "hub" to "home",
    "register" to "home",
    "spaces" to "home",
    "todo" to "home",
    "search" to "home",
    // 诊疗分支
    "clinic" to "clinic",
    "records" to "clinic",
    "prescriptions" to "clinic",
    "followup" to "clinic",
    // 协同/看护/咨询 归协同分支
    "collaboration" to "collaboration",
    "care" to "collaboration",
    "pharmacy" to "collaboration",
    "consult" to "collaboration",
    "teaching" to "collaboration",
    "network" to "collaboration",
    // 我的分支
    "capabilities" to "me",
    "privacy" to "me",
    "audit" to "me",
    "settings" to "me",
    // 患者分支
    "patient/{id}" to "patients",
    "instrument/{subjectId}" to "patients",
    "shared/{subjectId}" to "patients",
    "exam/{id}" to "patients",
    "family/{subjectId}" to "patients",
    "devices" to "home",
    "knowledge" to "me",
    "knowledge/{index}" to "me",
    "mentor" to "me",
    "schemes" to "me",
    "schemes/{diseaseId}" to "me",
    "schemes/{diseaseId}/plan/{subjectId}" to "me",
    "clinical-tools" to "me",
    "clinical-tools/{toolId}" to "me",
    "elder" to "me",
    "knowledge-browse?tab={tab}&sub={sub}&q={q}&fav={fav}" to "me",
    "selection?subject_id={subjectId}" to "home",
    "packages?subject_id={subjectId}" to "home",
)

/** 按角色取底栏 Tab：药师用审方 Tab，其余角色用临床 Tab。 */
private fun tabsFor(role: DoctorRole): List<Tab> = when (role) {
    // Every role other than PHARMACIST gets the clinical tabs.
    DoctorRole.PHARMACIST -> PHARMACY_TABS
    else -> CLINICAL_TABS
}

/** 角色的导航根路由：药师落审方，其余落首页。 */
private fun rootFor(role: DoctorRole): String = when (role) {
    // This must be a route in PHARMACY_TABS so the start page highlights a tab.
    DoctorRole.PHARMACIST -> "pharmacy"
    else -> "home"
}

/** 按当前路由归属 Tab；命中不到返回 null（隐藏底栏）。 */
private fun selectedTabFor(route: String?, tabs: List<Tab>): String? = when {
    // No current route yet means no selected tab, so the bar stays hidden.
    route == null -> null
    // Exact tab match runs first so a role's own tab wins. For the pharmacist, "pharmacy" and
    // "prescriptions" stay selected instead of mapping to "collaboration" and "clinic" through
    // SECTION_TABS.
    tabs.any { it.route == route } -> route
    // Any "records/…" route takes the "records" entry, which is "clinic". The takeIf drops it when
    // this role has no clinic tab, as with the pharmacist, so the bar hides.
    route.startsWith("records/") -> (SECTION_TABS["records"])?.takeIf { r -> tabs.any { it.route == r } }
    // 知识各子页 → 归「我的」
    route.startsWith("knowledge/") || route.startsWith("knowledge-browse") -> tabs.firstOrNull { it.route == "me" }?.route
    // 临床工具库各子页 → 归「我的」
    route.startsWith("clinical-tools") -> tabs.firstOrNull { it.route == "me" }?.route
    // 名家名案各页 → 归「我的」
    route.startsWith("famous-cases") -> tabs.firstOrNull { it.route == "me" }?.route
    // 病种方案各页 → 归「我的」
    route.startsWith("schemes") -> tabs.firstOrNull { it.route == "me" }?.route
    // 医护驾驶舱各子页 → 归患者分支
    route.startsWith("cockpit/") -> tabs.firstOrNull { it.route == "patients" }?.route
    // Prefix match catches every "family/" route, not just the one literal SECTION_TABS key. It
    // returns null when this role's tabs have no "patients".
    route.startsWith("family/") -> tabs.firstOrNull { it.route == "patients" }?.route
    else -> SECTION_TABS[route]?.takeIf { r -> tabs.any { it.route == r } }
}
