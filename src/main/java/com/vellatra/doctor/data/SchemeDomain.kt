/*
 * Immutable value holding one domain's code, name, requirements, metrics, target, frequency and
 * actions.
 */
package com.vellatra.doctor.data

data class SchemeDomain(
    val code: String,
    val name: String,
    val required: List<String>,
    val metrics: List<String>,
    val target: String,
    val frequency: String,
    val actions: List<String>
)
