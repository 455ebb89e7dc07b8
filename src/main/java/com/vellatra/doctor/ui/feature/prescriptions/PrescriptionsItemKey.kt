/*
 * Turns a per-prescription key function into a lookup by list index; out-of-range indexes throw.
 */
package com.vellatra.doctor.ui.feature.prescriptions

import com.vellatra.doctor.data.Prescription

// 处方列表项主键。
private class PrescriptionsItemKey(
    private val key: (Prescription) -> Any,
    private val items: List<Prescription>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
