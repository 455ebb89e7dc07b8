/*
 * Holds a family member's identity and two alert counts, one enabled and one total.
 */
package com.vellatra.doctor.data

data class OpsFamilyMember(val memberId: String, val name: String, val alertsEnabled: Int, val alertsTotal: Int)
