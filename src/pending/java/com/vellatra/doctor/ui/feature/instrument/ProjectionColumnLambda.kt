/*
 * Holds a projection column's inputs and forwards them, with the ColumnScope, Composer and change
 * flags, to projectionColumn.
 */
package com.vellatra.doctor.ui.feature.instrument

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.InstrumentProjection

/**
 * menuOpen and pending are MutableState objects shared with the creator, so changes made inside
 * projectionColumn are visible outside it.
 */
internal class ProjectionColumnLambda(private val projection: InstrumentProjection, private val title: String, private val onClick: (String) -> Unit, private val expanded: Boolean, private val menuOpen: MutableState<Boolean>, private val pending: MutableState<String>) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = projectionColumn(projection, title, onClick, expanded, menuOpen, pending, scope, composer, changed)
}
