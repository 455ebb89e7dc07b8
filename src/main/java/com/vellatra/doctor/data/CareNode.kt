/*
 * Holds one care site at an operations tier, with its capabilities, pay and today's entries as
 * string pairs; the contact, location, organization and role fields default to empty strings.
 */
package com.vellatra.doctor.data

data class CareNode(val tier: OpsTier, val name: String, val area: String, val role: String,
                    val capabilities: List<String>, val pay: String, val today: List<Pair<String, String>>,
                    val contactPhone: String = "", val address: String = "", val mapUri: String = "",
                    val orgId: String = "",
                    val staffRole: String = "",
                    val familyRole: String = "")
