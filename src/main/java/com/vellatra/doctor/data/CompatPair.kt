/*
 * Holds a type label together with two string values a and b.
 */
package com.vellatra.doctor.data

data class CompatPair(val type: String, val a: String, val b: String)
