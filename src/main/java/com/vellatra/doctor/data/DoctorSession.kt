package com.vellatra.doctor.data

/**
 * 医生端登录会话：姓名、手机号、执业机构、角色、执照号及是否已认证。
 */
data class DoctorSession(
    val name: String,
    val phone: String,
    val org: String,
    val role: DoctorRole,
    val certNo: String,
    val verified: Boolean
)
