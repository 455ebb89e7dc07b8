/*
 * Plain value holder for one patient, compared by all five fields.
 */
package com.vellatra.doctor.data

data class Patient(
    val id: String,
    val name: String,
    val age: Int,
    val gender: String,
    val tag: String,
)
