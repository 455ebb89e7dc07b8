/*
 * Holds a named candidate with supporting text and optional opposing text.
 */
package com.vellatra.doctor.data

data class Candidate(val name: String, val support: String, val against: String? = null)
