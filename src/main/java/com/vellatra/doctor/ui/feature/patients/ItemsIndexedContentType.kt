package com.vellatra.doctor.ui.feature.patients

import kotlin.jvm.functions.Function1

class ItemsIndexedContentType(
  private val items: List<Any>,
) : Function1<Int, Any?> {
  // Every item shares the same (null) content type.
  public override fun invoke(index: Int): Any? {
    // The unused lookup still throws for an out-of-range index.
    items[index]
    return null
  }
}
