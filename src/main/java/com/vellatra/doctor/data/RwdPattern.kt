/*
 * Describes a named pattern with its case count, response and method.
 */
package com.vellatra.doctor.data

data class RwdPattern(val name: String, val cases: Int, val response: String, val method: String)
