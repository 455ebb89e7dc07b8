/*
 * Function object that hands each new value, with the recentIds state, to setRecentIds.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.runtime.MutableState

internal class RecentIdSetter4(private val recentIds: MutableState<String>) : (String) -> Unit {
override fun invoke(it: String) {
return setRecentIds(this.recentIds, it)
}
}
