/*
 * Turns a per-prescription content-type function into a lookup by list index.
 */
package com.vellatra.doctor.ui.feature.prescriptions

import com.vellatra.doctor.data.Prescription

// 处方列表项内容类型，可为 null。
private class PrescriptionsItemContentType(
    private val contentType: (Prescription) -> Any?,
    private val items: List<Prescription>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the list access.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
