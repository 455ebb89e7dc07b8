/*
 * Click handler that hands its captured herb to onPickHerb, recording no recent id.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.Herb

internal class PickHerbAction(private val onPickHerb: (Herb) -> Unit, private val item: Herb) : () -> Unit {
override fun invoke() {
return this.onPickHerb.invoke(this.item)
}
}
