/*
 * Stores twelve captured values as a function object taking a ColumnScope, a Composer and an Int,
 * and forwards all of them to steadyScreenLambda25Action.
 */
package com.vellatra.doctor.ui.feature.steady

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import kotlinx.coroutines.CoroutineScope

class SteadyScreenLambda25(
    val    changes   : List<*>,
    val    draft   : MutableState<*>,
    val    submitting   : MutableState<*>,
    val    feedback   : MutableState<*>,
    val    feedbackError   : MutableState<*>,
    val    profile   : OpsProfile,
    val    index   : Int,
    val    scope   : CoroutineScope,
    val    vm   : DoctorViewModel,
    val    planId   : String,
    val    editing   : MutableState<*>,
    val    dirty: MutableState<*>,
) : Function3<ColumnScope, Composer, Int, Unit>{
    /**
     * The captured values go first, in constructor order, followed by the three call arguments.
     * The Int is passed on unchanged as changed, and nothing is returned.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {steadyScreenLambda25Action(changes,draft,submitting,feedback,feedbackError,profile,index,scope,vm,planId,editing,dirty,columnScope,composer,changed)}
}
