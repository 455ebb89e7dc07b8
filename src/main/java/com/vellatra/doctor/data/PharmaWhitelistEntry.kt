package com.vellatra.doctor.data

/**
 * 药企 × 品类白名单条目。
 */
data class PharmaWhitelistEntry(
    val id: String,
    val genericName: String,
    val brandName: String,
    val manufacturer: String,
    val note: String,
)
