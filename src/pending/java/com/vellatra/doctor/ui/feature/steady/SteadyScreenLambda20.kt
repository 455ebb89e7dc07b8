/*
 * Stores twelve captured values as a no-argument function object whose invoke passes them, in
 * constructor order, to steadyScreenLambda20Action and returns that call's result.
 */
package com.vellatra.doctor.ui.feature.steady

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import kotlinx.coroutines.CoroutineScope

/**
 * The list and states are star-projected, so this class fixes no element types for them.
 */
class SteadyScreenLambda20(
    val    profile   : OpsProfile,
    val    index   : Int,
    val    changes   : List<*>,
    val    scope   : CoroutineScope,
    val    draft   : MutableState<*>,
    val    submitting   : MutableState<*>,
    val    feedback   : MutableState<*>,
    val    feedbackError   : MutableState<*>,
    val    editing   : MutableState<*>,
    val    vm   : DoctorViewModel,
    val    planId   : String,
    val    dirty: MutableState<*>,
) : Function0<Any?> {
    override fun invoke() = steadyScreenLambda20Action(profile,index,changes,scope,draft,submitting,feedback,feedbackError,editing,vm,planId,dirty,)
}
