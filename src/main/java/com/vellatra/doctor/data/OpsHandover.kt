/*
 * Records one handover between two OpsTier values, with its role, condition and status.
 */
package com.vellatra.doctor.data

data class OpsHandover(val from: OpsTier, val to: OpsTier, val role: String, val condition: String, val status: String)
