/*
 * Captures what the post-visit sign flow uses in one object that can be called with a Composer and
 * an Int: the coroutine scope, view model and encounter, the draft, days, task and amend-reason
 * state, haptics, the completion callback, and the submitting, done and error flags.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RecordDraft

import kotlinx.coroutines.CoroutineScope

internal class PostVisitLambda28(
    private val scope: CoroutineScope,
    private val model: DoctorViewModel,
    private val encounter: Encounter,
    private val draft: MutableState<RecordDraft>,
    private val days: MutableIntState,
    private val haptics: HapticFeedback,
    private val onOpenComplete: () -> Unit,
    private val tasks: MutableState<Set<Int>>,
    private val submitting: MutableState<Boolean>,
    private val done: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val amendReason: MutableState<String?>,
) : Function2<Composer?, Int, Unit> {
  override operator fun invoke(p1: Composer?, p2: Int) {
    // Every captured field is passed in constructor order, then the received Composer and Int are
    // appended unchanged.
    postVisitLambda28(scope, model, encounter, draft, days, haptics, onOpenComplete, tasks, submitting, done, error, amendReason, p1, p2)
  }
}
