/*
 * Groups items under a domain with its available and total counts.
 */
package com.vellatra.doctor.data

data class HdebDomain(
    val domain: String,
    val label: String,
    val available: Int,
    val total: Int,
    val items: List<HdebItem>
)
