/*
 * A titled group of ReferenceRow entries within a reference table.
 */
package com.vellatra.doctor.data

data class ReferenceSection(val title: String, val rows: List<ReferenceRow>)
