/*
 * Plain record of one herb's name, dose, status and note.
 */
package com.vellatra.doctor.ui.feature.safety

internal data class HerbCheck(
    val name: String,
    val dose: String,
    val status: String,
    val note: String,
)
