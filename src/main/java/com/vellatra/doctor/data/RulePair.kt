/*
 * Value holder for a typed rule pair, with alias lists keyed by string.
 */
package com.vellatra.doctor.data

data class RulePair(val type: String, val a: String, val b: String, val aliases: Map<String, List<String>>)
