/*
 * Binds one visit record, its encounter, a list and two callbacks into a three-argument function
 * object. This lets column content that depends on that record be passed where a plain Function3
 * is expected. Each call casts its untyped arguments and forwards them, with the stored values, to
 * sedimentScreenLambda.
 */
package com.vellatra.doctor.ui.feature.sediment

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.VisitRecord

/**
 * Column content bound to a visit record; forwards its captured state to [sedimentScreenLambda].
 */
class SedimentScreenExternalSyntheticLambda2(
    val record: VisitRecord,
    val firstAction: () -> Unit,
    val encounter: Encounter,
    val items: List<*>,
    val secondAction: () -> Unit,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * The casts require a ColumnScope, a Composer and an Int, in that order. Any other argument
     * type throws ClassCastException, and a null changed value throws as well.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? =
        sedimentScreenLambda(
            record,
            firstAction,
            encounter,
            items,
            secondAction,
            scope as ColumnScope,
            composer as Composer,
            changed as Int,
        )
}
