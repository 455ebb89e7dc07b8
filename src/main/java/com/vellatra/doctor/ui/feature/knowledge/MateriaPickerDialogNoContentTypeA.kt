/*
 * Returns null for any argument, so all items share one content type.
 */
package com.vellatra.doctor.ui.feature.knowledge

// Default content type for list items: none.
object MateriaPickerDialogNoContentTypeA : (Any?) -> Nothing? {
override fun invoke(it: Any?): Nothing? {
return null
}
}
