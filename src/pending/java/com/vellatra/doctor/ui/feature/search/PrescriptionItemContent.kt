/*
 * Draws the prescription at position i as a clickable SectionCard whose title joins the patient
 * name with a short form of the id. The click handler, a PrescriptionClickAction built from the
 * callback, the trimmed query, prefs and recentDelegate, does not take the prescription. So every
 * row gets an equal action, and the handler is remembered without the prescription as a key.
 */
package com.vellatra.doctor.ui.feature.search

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.data.Prescription

internal class PrescriptionItemContent(
    private val items: List<Prescription>,
    private val trimmed: String,
    private val prefs: SharedPreferences,
    private val onOpenPrescriptions: () -> Unit,
    private val recentDelegate: MutableState<*>,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val prescription = items[i]
        SectionCard(
            modifier = Modifier.clickable(
                onClick = remember(trimmed, prefs, onOpenPrescriptions) {
                    // onOpenPrescriptions takes no arguments, so a click cannot tell the callback
                    // which row was chosen.
                    PrescriptionClickAction(onOpenPrescriptions, trimmed, prefs, recentDelegate)
                },
            ),
            title = "${prescription.patientName} · 处方尾号 ${prescription.id.takeLast(6)}",
            leading = { PrescriptionCardLeading(prescription) },
            trailing = { PrescriptionCardTrailing(prescription) },
        )
    }
}
