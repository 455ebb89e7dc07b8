/*
 * Holds one task row's fourteen inputs and forwards them, with the Composer and change flags, to
 * taskRow when invoked.
 */
package com.vellatra.doctor.ui.feature.instrument

import androidx.compose.runtime.Composer
import com.vellatra.doctor.data.InstrumentMethodTask
import com.vellatra.doctor.data.InstrumentProjection

/**
 * The four Int values index, total, rowIndex and depth sit at separate positions, so a swapped
 * argument still compiles, and every value stays fixed once the object is built.
 */
internal class TaskRowLambda(private val projection: InstrumentProjection, private val index: Int, private val total: Int, private val task: com.vellatra.doctor.data.InstrumentMethodTask, private val label: String, private val selected: Boolean, private val enabled: Boolean, private val onSelect: (String) -> Unit, private val onToggle: (com.vellatra.doctor.data.InstrumentMethodTask) -> Unit, private val onEdit: (com.vellatra.doctor.data.InstrumentMethodTask) -> Unit, private val onRemove: (String) -> Unit, private val onDone: () -> Unit, private val rowIndex: Int, private val depth: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) = taskRow(projection, index, total, task, label, selected, enabled, onSelect, onToggle, onEdit, onRemove, onDone, rowIndex, depth, composer, changed)
}
