/*
 * Bundles a view model, a string, ten no-argument callbacks and three ints into an object callable
 * with a Composer and an Int, so composition can run liveVisitAction49 with those values later.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.Composer
import com.vellatra.doctor.core.session.DoctorViewModel

/**
 * Field order is the argument order: f$0 through f$14 fill liveVisitAction49's first fifteen
 * parameters one to one.
 */
class LiveVisitScreenKtExternalSyntheticLambda49(
    @JvmField val `f$0`: DoctorViewModel,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: () -> Unit,
    @JvmField val `f$3`: () -> Unit,
    @JvmField val `f$4`: () -> Unit,
    @JvmField val `f$5`: () -> Unit,
    @JvmField val `f$6`: () -> Unit,
    @JvmField val `f$7`: () -> Unit,
    @JvmField val `f$8`: () -> Unit,
    @JvmField val `f$9`: () -> Unit,
    @JvmField val `f$10`: () -> Unit,
    @JvmField val `f$11`: () -> Unit,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
) : (Composer, Int) -> Any? {

    /**
     * Appends composer and changed after the fifteen stored values and returns whatever
     * liveVisitAction49 returns.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        liveVisitAction49(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, composer, changed)
}
