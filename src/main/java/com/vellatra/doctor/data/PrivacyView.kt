package com.vellatra.doctor.data

/**
 * 隐私档案的可展示视图。
 */
data class PrivacyView(
    val id: String,
    val patientName: String,
    val encounterId: String,
    val purpose: String,
    val scope: String,
    val createdAt: String,
    val expiresAt: String,
    val active: Boolean,
    val note: String
)
