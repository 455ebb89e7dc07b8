/*
 * Captures a task list, several form and dialog states, a flag, a coroutine scope, the view model
 * and a text value in one object that has the shape of composable column content. invoke forwards
 * every captured value, followed by the column scope, composer and changed flags it receives, to
 * taskListContent in a fixed order.
 */
package com.vellatra.doctor.ui.feature.taskplan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.FollowUpTask

import kotlinx.coroutines.CoroutineScope

internal class TaskListContent(
    private val list: List<FollowUpTask>,
    private val state: MutableState<FollowUpTask?>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<FollowUpTask?>,
    private val state5: MutableState<String>,
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val model: DoctorViewModel,
    private val text: String,
    private val state6: MutableState<String>,
    private val state7: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * The composer and changed arguments arrive at call time and are passed through unchanged,
     * after the captured values.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int): Unit {
        taskListContent(list, state, state1, state2, state3, state4, state5, enabled, scope, model, text, state6, state7, columnScope, composer, changed)
    }
}
