/*
 * Holds a total, named count lists per category, and a separate count of unclassified items.
 */
package com.vellatra.doctor.data

data class TheorySummary(
    val total: Int,
    val layers: List<Pair<String, Int>>,
    val organs: List<Pair<String, Int>>,
    val domains: List<Pair<String, Int>>,
    val primaryMethods: List<Pair<String, Int>>,
    val stages: List<Pair<String, Int>>,
    val unclassified: Int,
)
