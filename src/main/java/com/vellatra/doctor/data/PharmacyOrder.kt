/*
 * Pharmacy order record tied to a prescription id; note may be null.
 */
package com.vellatra.doctor.data

data class PharmacyOrder(
    val id: String,
    val prescriptionId: String,
    val address: String,
    val status: String,
    val note: String?,
    val updatedAt: String,
)
