/*
 * Pairs one case brief with shared strings and a same-category flag.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.CaseBrief

internal data class SimilarCase(val case: CaseBrief, val shared: List<String>, val sameCategory: Boolean)
