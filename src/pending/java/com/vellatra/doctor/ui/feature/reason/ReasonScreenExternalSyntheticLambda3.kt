/*
 * Wraps a ReasonScreen action as a Function0 object. Its inputs (an encounter, the view model, two
 * strings, a function and five state holders) are fixed when the object is built and handed on at
 * each call.
 */
package com.vellatra.doctor.ui.feature.reason

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter

// Captures the arguments of a ReasonScreen lambda and forwards them when invoked.
class `ReasonScreenKt$$ExternalSyntheticLambda3`(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: Function0<*>,
    @JvmField val `f$2`: Encounter,
    @JvmField val `f$3`: DoctorViewModel,
    @JvmField val `f$4`: String,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: State<*>,
    @JvmField val `f$9`: MutableState<*>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Passes the fields in their declared order, so the target's parameter order must match
        // exactly. Whatever the target returns is returned unchanged.
        return `$r8$lambda$ij_kFNUREUJ6V_7ob1C9lqp_YF8`(
            `f$0`,
            `f$1`,
            `f$2`,
            `f$3`,
            `f$4`,
            `f$5`,
            `f$6`,
            `f$7`,
            `f$8`,
            `f$9`
        )
    }
}
