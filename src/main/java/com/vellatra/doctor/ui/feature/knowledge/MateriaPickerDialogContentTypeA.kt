/*
 * Maps a list index to the content type that contentType gives for items[index]; indexes must lie
 * inside items.
 */
package com.vellatra.doctor.ui.feature.knowledge

class MateriaPickerDialogContentTypeA(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
override fun invoke(index: Int): Any? {
return this.contentType.invoke(this.items.get(index))
}
}
