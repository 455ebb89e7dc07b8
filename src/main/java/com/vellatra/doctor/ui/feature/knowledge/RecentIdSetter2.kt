/*
 * Function object that passes each new value to setRecentIds along with the shared recentIds
 * state.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.runtime.MutableState

internal class RecentIdSetter2(private val recentIds: MutableState<String>) : (String) -> Unit {
override fun invoke(it: String) {
return setRecentIds(this.recentIds, it)
}
}
