/*
 * Returns null for every argument, giving all list items one shared content type.
 */
package com.vellatra.doctor.ui.feature.knowledge

// Default content type for list items: none.
object MateriaPickerDialogNoContentTypeB : (Any?) -> Nothing? {
override fun invoke(it: Any?): Nothing? {
return null
}
}
