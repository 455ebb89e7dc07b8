/*
 * Function object that writes a new value into the shared recentIds state through setRecentIds.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.runtime.MutableState

internal class RecentIdSetter1(private val recentIds: MutableState<String>) : (String) -> Unit {
override fun invoke(it: String) {
return setRecentIds(this.recentIds, it)
}
}
