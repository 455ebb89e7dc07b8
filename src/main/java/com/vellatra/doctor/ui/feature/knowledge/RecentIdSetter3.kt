/*
 * Function object that forwards a new value and the recentIds state to setRecentIds.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.runtime.MutableState

internal class RecentIdSetter3(private val recentIds: MutableState<String>) : (String) -> Unit {
override fun invoke(it: String) {
return setRecentIds(this.recentIds, it)
}
}
