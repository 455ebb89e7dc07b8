/*
 * Captures a ring card's ring, title and five callbacks, so calling the object with no arguments
 * runs ringCard with them and no Composer.
 */
package com.vellatra.doctor.ui.feature.instrument

import com.vellatra.doctor.data.InstrumentRing

internal class RingCardLambda(private val ring: InstrumentRing, private val title: String, private val onSelect: (String) -> Unit, private val onEdit: (InstrumentRing) -> Unit, private val onToggle: (InstrumentRing) -> Unit, private val onOpen: (InstrumentRing) -> Unit, private val onDone: () -> Unit) : Function0<Unit> {
    override fun invoke() = ringCard(ring, title, onSelect, onEdit, onToggle, onOpen, onDone)
}
