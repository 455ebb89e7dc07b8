/*
 * Packages the register submit call as a no-argument Function0. It stores an optional Int, a
 * DoctorViewModel, a success callback and eleven state holders, and invoking it hands them all to
 * registerScreenSubmit. Because the values sit in fields, the action can be built once and run
 * later.
 */
package com.vellatra.doctor.ui.feature.register

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel

internal class RegisterScreenSubmitAction(
    val waitForRegister: Int?,
    val model: DoctorViewModel,
    val onSuccess: Function1<Any?, Unit>,
    private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>,
    private val state7: MutableState<Any?>,
    private val state8: MutableState<Any?>,
    private val state9: MutableState<Any?>,
    private val state10: MutableState<Any?>,
) : Function0<Unit> {
    override fun invoke() {
        // Arguments follow constructor order, state0 through state10; since all share the type
        // MutableState<Any?>, swapping two would still compile but pass the wrong state.
        registerScreenSubmit(
            waitForRegister,
            model,
            onSuccess,
            state0,
            state1,
            state2,
            state3,
            state4,
            state5,
            state6,
            state7,
            state8,
            state9,
            state10,
        )
    }
}
