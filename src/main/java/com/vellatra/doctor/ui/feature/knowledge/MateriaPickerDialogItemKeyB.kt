/*
 * Maps a list index to its key by applying key to items[index]; an out-of-range index throws.
 */
package com.vellatra.doctor.ui.feature.knowledge

class MateriaPickerDialogItemKeyB(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
override fun invoke(index: Int): Any? {
return this.key.invoke(this.items.get(index))
}
}
