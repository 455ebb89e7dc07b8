/*
 * Stores a view model, a text value, nine callbacks and three ints (index, count, limit). When the
 * object is invoked with a Composer and an Int, it hands them all to postVisitLambda51.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.Composer

import com.vellatra.doctor.core.session.DoctorViewModel

internal class PostVisitLambda51(
    private val model: DoctorViewModel,
    private val text: String,
    private val onBack: () -> Unit,
    private val onSave: () -> Unit,
    private val onSubmit: () -> Unit,
    private val onCancel: () -> Unit,
    private val onDelete: () -> Unit,
    private val onRetry: () -> Unit,
    private val onEdit: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onSelect: (Int) -> Unit,
    private val index: Int,
    private val count: Int,
    private val limit: Int,
) : Function2<Composer?, Int, Unit> {
  override operator fun invoke(p1: Composer?, p2: Int) {
    // The captured fields follow constructor order, and the Composer and Int are passed through as
    // received.
    postVisitLambda51(model, text, onBack, onSave, onSubmit, onCancel, onDelete, onRetry, onEdit, onDismiss, onSelect, index, count, limit, p1, p2)
  }
}
