/*
 * Immutable referral record between tiers, with status and timestamp as plain strings.
 */
package com.vellatra.doctor.data

data class OpsReferral(
    val id: String,
    val fromTier: String,
    val toTier: String,
    val reason: String,
    val status: String,
    val createdAt: String,
)
