/*
 * Packages the login screen's submit step as a no-argument function object usable wherever a () ->
 * Unit callback is expected. The scope, form states, their error states, agreement and loading
 * flags, view model and role are captured once at construction and handed unchanged to
 * loginScreenAction on every invocation.
 */
package com.vellatra.doctor.ui.feature.auth

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import kotlinx.coroutines.CoroutineScope

// Submit action of the login screen; hands the captured form state to the login action.
internal class LoginScreenSubmitLambda(
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val certNo: MutableState<String>,
    private val code: MutableState<String>,
    private val error: MutableState<String>,
    private val nameError: MutableState<*>,
    private val phoneError: MutableState<*>,
    private val certNoError: MutableState<*>,
    private val codeError: MutableState<*>,
    private val agreed: MutableState<*>,
    private val vm: DoctorViewModel,
    private val role: DoctorRole,
    private val loading: MutableState<*>,
) : () -> Unit {
    /**
     * Passes the state holders themselves rather than their values, so anything read through them
     * is current at call time, not at construction.
     */
    override operator fun invoke() = loginScreenAction(
        scope,
        name,
        phone,
        certNo,
        code,
        error,
        nameError,
        phoneError,
        certNoError,
        codeError,
        agreed,
        vm,
        role,
        loading,
    )

}
