/*
 * Stores a screen's state, scope, view model and encounter id as fields. It can be invoked as a
 * function of a Composer and an Int, and each call passes those fields on to hdebScreenContent.
 */
package com.vellatra.doctor.ui.feature.hdeb

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.CoroutineScope

// Captures the screen state and forwards composition to the screen's content body.
class HdebContentLambda(
    @JvmField val firstState: MutableState<*>,
    @JvmField val scope: CoroutineScope,
    @JvmField val viewModel: DoctorViewModel,
    @JvmField val encounterId: String,
    @JvmField val secondState: MutableState<*>,
    @JvmField val thirdState: MutableState<*>,
    @JvmField val fourthState: MutableState<*>,
    @JvmField val fifthState: MutableState<*>,
) : Function2<Composer, Int, Any?> {

    /**
     * Passes the fields in a fixed order, then the composer and changed flags, and returns
     * whatever hdebScreenContent returns. The five states share the type MutableState<*>, so an
     * argument swapped here would still compile.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return hdebScreenContent(
            firstState,
            scope,
            viewModel,
            encounterId,
            secondState,
            thirdState,
            fourthState,
            fifthState,
            composer,
            changed,
        )
    }
}
