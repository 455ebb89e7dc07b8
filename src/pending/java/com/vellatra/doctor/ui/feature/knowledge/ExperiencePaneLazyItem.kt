/*
 * Renders one FormulaCard for each lazy-list index. It looks the formula up in formulas and
 * derives the expanded flag by comparing the formula's id with the shared id state. Change bits
 * for the scope and the index are worked out first, so the whole item can be skipped when neither
 * changed. Otherwise the toggle and copy callbacks come from the composer's remembered slots and
 * are rebuilt only when their inputs change.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.ClipboardManager
import com.vellatra.doctor.data.ClassicFormula

/** `ExperiencePane` 中 `items` 的条目内容：为每个方剂渲染 `FormulaCard`，并记住展开与复制回调。 */
class ExperiencePaneLazyItem(
    private val formulas: List<ClassicFormula>,
    private val knowledgeExpandedDelegate: MutableState<String?>,
    private val clipboard: ClipboardManager,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 0x6 describe the scope. When the caller left them unset, the composer is asked
        // directly: 0x4 means changed, 0x2 means unchanged.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // The same check for the index, using bits 0x30: 0x20 means changed, 0x10 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skipping needs the masked bits to equal exactly 0x92 and needs the composer to allow
        // skipping. For example, dirty 0x94 masks to 0x90 because the scope changed, so the card
        // is recomposed.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // index must lie within formulas, or this line throws.
            val formula = formulas[index]
            // Both remembered slots are read in sequence inside this group. Adding or reordering
            // remember reads between start and end would change which slot each read returns.
            composer.startReplaceGroup(-1394845265)
            val expanded = knowledgeExpandedDelegate.value == formula.id
            // The non-short-circuit or makes both changed calls run every time. Each call records
            // its value in the composer, so skipping one would misalign later comparisons.
            val toggleChanged = composer.changed(knowledgeExpandedDelegate) or composer.changed(formula)
            val rememberedValue = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onToggle: () -> Unit = if (toggleChanged || rememberedValue === Composer.Empty) {
                val it = ExperiencePaneFormulaToggle(formula, knowledgeExpandedDelegate)
                composer.updateRememberedValue(it)
                it
            } else {
                rememberedValue as () -> Unit
            }
            // The clipboard is compared by instance, while the formula is compared through
            // changed.
            val copyChanged = composer.changedInstance(clipboard) or composer.changed(formula)
            val rememberedValue1 = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onCopy: () -> Unit = if (copyChanged || rememberedValue1 === Composer.Empty) {
                val it = ExperiencePaneCopyFormula(clipboard, formula)
                composer.updateRememberedValue(it)
                it
            } else {
                rememberedValue1 as () -> Unit
            }
            // Passing 0x0 gives FormulaCard no change information, so it checks its own
            // parameters.
            FormulaCard(formula, expanded, onToggle, onCopy, composer, 0x0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
