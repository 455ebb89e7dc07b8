/*
 * Records whether a ConsentPurpose is granted, with an optional at value.
 */
package com.vellatra.doctor.data

data class ConsentItem(val purpose: ConsentPurpose, val granted: Boolean, val at: String? = null)
