/*
 * Maps a list index to the content type that contentType returns for items[index]; the index must
 * lie inside items.
 */
package com.vellatra.doctor.ui.feature.knowledge

class MateriaPickerDialogContentTypeB(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
override fun invoke(index: Int): Any? {
return this.contentType.invoke(this.items.get(index))
}
}
