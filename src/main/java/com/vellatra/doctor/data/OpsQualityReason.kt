/*
 * Holds one quality reason string together with its integer count.
 */
package com.vellatra.doctor.data

data class OpsQualityReason(val reason: String, val count: Int)
