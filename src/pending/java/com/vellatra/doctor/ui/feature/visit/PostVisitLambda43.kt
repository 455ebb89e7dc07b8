/*
 * Binds a view model, a text value, nine callbacks and the index, count and limit ints into one
 * object. When that object is called with a Composer and an Int, it passes all of them to
 * postVisitLambda43.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.Composer

import com.vellatra.doctor.core.session.DoctorViewModel

internal class PostVisitLambda43(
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
    // The fields go in constructor order, and the Composer and Int are appended as received.
    postVisitLambda43(model, text, onBack, onSave, onSubmit, onCancel, onDelete, onRetry, onEdit, onDismiss, onSelect, index, count, limit, p1, p2)
  }
}
