package com.vellatra.doctor.data

/** 医师所在机构 */
data class DoctorOrg(
    val orgId: String,
    val name: String,
    val tier: String,
    val area: String,
    val isPrimary: Boolean,
    val active: Boolean,
)
