/*
 * Orders visit records newest first by signedAt, using compareValues with the arguments swapped.
 */
package com.vellatra.doctor.ui.feature.visit

import com.vellatra.doctor.data.VisitRecord
import kotlin.comparisons.compareValues

class SignedAtDescendingComparator : Comparator<VisitRecord> {
    override fun compare(a: VisitRecord, b: VisitRecord): Int =
        compareValues(b.signedAt, a.signedAt)
}
