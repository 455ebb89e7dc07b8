/*
 * Packs a view model, a text value, eight no-argument callbacks, an Int-taking onSelect and the
 * index, count and limit values into an object. When that object is called with a Composer and an
 * Int, it forwards everything to postVisitLambda50.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.Composer

import com.vellatra.doctor.core.session.DoctorViewModel

internal class PostVisitLambda50(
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
    // The arguments keep constructor order, and the received Composer and Int come last,
    // unchanged.
    postVisitLambda50(model, text, onBack, onSave, onSubmit, onCancel, onDelete, onRetry, onEdit, onDismiss, onSelect, index, count, limit, p1, p2)
  }
}
