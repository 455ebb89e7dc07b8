/*
 * Maps a prescription line to its name, for use as a joinToString transform.
 */
package com.vellatra.doctor.ui.feature.prescriptions

import com.vellatra.doctor.data.RxLine

object RxLineNameLabel : (RxLine) -> CharSequence {
    override operator fun invoke(it: RxLine): CharSequence {
        return it.name
    }
}
