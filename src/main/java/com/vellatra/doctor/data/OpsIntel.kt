/*
 * Holds one item tied to a patient by id and name, with layer, tone and action text.
 */
package com.vellatra.doctor.data

data class OpsIntel(val id: String, val patientId: String, val patientName: String, val layer: String, val title: String, val detail: String, val tone: String, val action: String)
