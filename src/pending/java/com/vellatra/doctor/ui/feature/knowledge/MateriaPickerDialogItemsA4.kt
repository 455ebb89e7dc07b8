/*
 * Draws one herb row of the lazy list. It reads the herb at the index, builds a subtitle and a
 * remembered click handler, and shows them through PickRow. The scope and index change flags
 * decide whether the row can be skipped.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.vellatra.doctor.data.Herb

class MateriaPickerDialogItemsA4(private val items: List<Any?>, private val onPickHerb: (Herb) -> Unit) : (LazyItemScope, Int, Composer, Int) -> Unit {
override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
// Mark whether the scope (bits 0x6) and the index (bits 0x30) changed since the last composition.
var dirty = changed
if (changed and 6 == 0) {
dirty = changed or (if (composer.changed(scope)) 4 else 2)
}
if (changed and 0x30 == 0) {
dirty = dirty or (if (composer.changed(index)) 32 else 16)
}
// Masked with 0x93, the value 146 (0x92) means the scope bits read 2 and the index bits read 16,
// so neither changed, with bit 0x80 set and bit 0x01 clear. Only then, and only while the composer
// is skipping, is the row left as last drawn.
if (dirty and 0x93 == 146 && composer.skipping) {
composer.skipToGroupEnd()
} else {
if (isTraceInProgress()) {
traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
}
// Every element of items must be a Herb; any other element makes this cast throw.
val herb = items.get(index) as Herb
composer.startReplaceGroup(-1604310191)
// Blank fields are dropped and the rest joined with an ideographic space; for example, nature
// "warm" with blank indications gives just "warm".
val subtitle = listOf(herb.nature, herb.indications).filter { !it.isBlank() }.joinToString("\u3000")
val invalid = composer.changed(onPickHerb) or composer.changedInstance(herb)
var onClick = composer.rememberedValue()
// The handler is rebuilt only when onPickHerb or the herb instance changed, or when nothing was
// remembered yet; otherwise the stored PickHerbAction is reused.
if (invalid || onClick === Composer.Empty) {
onClick = PickHerbAction(onPickHerb, herb)
composer.updateRememberedValue(onClick)
}
@Suppress("UNCHECKED_CAST")
PickRow(herb.nameSimp, subtitle, herb.dept, onClick as () -> Unit, composer, 0)
composer.endReplaceGroup()
if (isTraceInProgress()) {
traceEventEnd()
}
}
}
}
