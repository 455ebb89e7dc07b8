/*
 * Packages 28 captured values, f$0 through f$27, with each call's Modifier, Composer and changed
 * int into a single call of followUpScreenLambda23, and returns whatever that call returns. The
 * fields are passed by position, so their constructor order must match that function's parameter
 * order.
 */
package com.vellatra.doctor.ui.feature.followup

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by the follow-up screen content lambda and forwards them with the
// Compose arguments to the lambda body.
class FollowUpScreenExternalSyntheticLambda23(
    val `f$0`: State<*>,
    val `f$1`: DoctorViewModel,
    val `f$2`: Int,
    val `f$3`: Int,
    val `f$4`: Int,
    val `f$5`: Int,
    val `f$6`: Int,
    val `f$7`: CoroutineScope,
    val `f$8`: Context,
    val `f$9`: Int,
    val `f$10`: MutableIntState,
    val `f$11`: MutableState<*>,
    val `f$12`: List<*>,
    val `f$13`: () -> Unit,
    val `f$14`: MutableIntState,
    val `f$15`: (String) -> Unit,
    val `f$16`: (String) -> Unit,
    val `f$17`: (String) -> Unit,
    val `f$18`: MutableState<*>,
    val `f$19`: MutableState<*>,
    val `f$20`: MutableIntState,
    val `f$21`: MutableState<*>,
    val `f$22`: MutableState<*>,
    val `f$23`: MutableState<*>,
    val `f$24`: MutableState<*>,
    val `f$25`: MutableState<*>,
    val `f$26`: MutableState<*>,
    val `f$27`: MutableState<*>,
) : (Modifier, Composer, Int) -> Any? {

    /**
     * Each invocation reuses the same stored captures, and only the modifier, composer and changed
     * arguments vary between calls.
     */
    override fun invoke(modifier: Modifier, composer: Composer, changed: Int): Any? {
        // The three call arguments come after all captured fields, so a new field must be added
        // before modifier in this list.
        return followUpScreenLambda23(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`,
            `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, modifier, composer, changed)
    }
}
