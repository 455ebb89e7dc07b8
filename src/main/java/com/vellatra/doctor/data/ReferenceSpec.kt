/*
 * A full reference specification made of ordered sections plus one overall note.
 */
package com.vellatra.doctor.data

data class ReferenceSpec(val sections: List<ReferenceSection>, val note: String)
