/*
 * Maps a list index to its key by applying key to items[index]; an index outside the list throws.
 */
package com.vellatra.doctor.ui.feature.knowledge

class MateriaPickerDialogItemKeyA(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
override fun invoke(index: Int): Any? {
return this.key.invoke(this.items.get(index))
}
}
