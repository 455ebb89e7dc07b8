/*
 * Wraps registerScreenColumnContent as a Function3 over ColumnScope, Composer and an Int, carrying
 * five shared state holders so the column body can go wherever that function type is expected.
 */
package com.vellatra.doctor.ui.feature.register

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class RegisterScreenColumnContent(
    private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // Forwards every argument unchanged: the five state holders first, then scope, composer
        // and changed.
        registerScreenColumnContent(state0, state1, state2, state3, state4, scope, composer, changed)
    }
}
