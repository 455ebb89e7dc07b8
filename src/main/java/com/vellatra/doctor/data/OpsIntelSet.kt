/*
 * Groups three figures, all kept as strings: total, axis and local.
 */
package com.vellatra.doctor.data

data class OpsIntelSet(val total: String, val axis: String, val local: String)
