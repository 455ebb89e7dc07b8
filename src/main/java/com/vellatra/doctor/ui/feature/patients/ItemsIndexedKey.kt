/*
 * Maps a list index to a stable key by passing the index and that item to the key function.
 */
package com.vellatra.doctor.ui.feature.patients

import kotlin.jvm.functions.Function1

class ItemsIndexedKey(
  private val key: (Int, Any) -> Any,
  private val items: List<Any>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(index, items[index])
}
