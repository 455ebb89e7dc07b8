/*
 * Pairs an item id with an integer threshold and a message.
 */
package com.vellatra.doctor.data

data class CriticalItem(
    val itemId: String,
    val threshold: Int,
    val message: String,
)
