/*
 * Packs the instrument screen's view model, subject and eight callbacks into a Composer-taking
 * function object that calls instrumentContent.
 */
package com.vellatra.doctor.ui.feature.instrument

import androidx.compose.runtime.Composer
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.InstrumentHypothesis

internal class InstrumentContentLambda(private val model: DoctorViewModel, private val subjectId: String, private val onRefresh: () -> Unit, private val onSelect: (String) -> Unit, private val onToggle: (String) -> Unit, private val onEdit: (InstrumentHypothesis) -> Unit, private val onSave: (InstrumentHypothesis) -> Unit, private val onRun: (String) -> Unit, private val onBack: () -> Unit, private val onFilter: (String) -> Unit, private val parentChanged: Int) : Function2<Composer, Int, Unit> {
    /**
     * Two change values reach instrumentContent: parentChanged, fixed at construction, and
     * changed, supplied by the caller on each invocation, in that order.
     */
    override fun invoke(composer: Composer, changed: Int) = instrumentContent(model, subjectId, onRefresh, onSelect, onToggle, onEdit, onSave, onRun, onBack, onFilter, parentChanged, composer, changed)
}
