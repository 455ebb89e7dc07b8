/*
 * Bundles a task and seven mutable states into a no-argument function object. Invoking it passes
 * all of them, in constructor order, to taskItemAction, so it can be used wherever a () -> Unit
 * callback is expected.
 */
package com.vellatra.doctor.ui.feature.taskplan

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.data.FollowUpTask

internal class TaskItemAction(
    private val task: FollowUpTask,
    private val state: MutableState<FollowUpTask?>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<FollowUpTask?>,
    private val state5: MutableState<String>,
    private val state6: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke(): Unit {
        taskItemAction(task, state, state1, state2, state3, state4, state5, state6)
    }
}
