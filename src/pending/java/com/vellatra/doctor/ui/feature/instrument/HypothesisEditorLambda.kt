/*
 * Holds a hypothesis editor's inputs so a composable body can be passed as an object that takes a
 * Composer and change flags.
 */
package com.vellatra.doctor.ui.feature.instrument

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.InstrumentHypothesis

internal class HypothesisEditorLambda(private val editing: MutableState<InstrumentHypothesis?>, private val model: DoctorViewModel, private val subjectId: String, private val hypothesis: InstrumentHypothesis, private val encounterId: String, private val name: MutableState<String>, private val note: MutableState<String>, private val status: MutableState<String>) : Function2<Composer, Int, Unit> {
    /**
     * The MutableState fields are passed by reference, so edits made inside hypothesisEditor are
     * seen by whoever created those states.
     */
    override fun invoke(composer: Composer, changed: Int) = hypothesisEditor(editing, model, subjectId, hypothesis, encounterId, name, note, status, composer, changed)
}
