/*
 * Packs the values that a column content block needs into a Function3 object. It can then be
 * passed where a ColumnScope content lambda is expected. Each call forwards all six captured
 * values, then the scope, composer and change flags, to classicTextsPaneLambda23Body.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.platform.ClipboardManager
import com.vellatra.doctor.data.ClassicText

/** `ClassicTextsPane` 中 `ColumnScope` 内容 lambda：`Function3<ColumnScope, Composer, Int, Unit>`。 */
class ClassicTextsPaneLambda23(
    private val enabled: Boolean,
    private val title: String,
    private val text: ClassicText,
    private val selectedIndex: MutableIntState,
    private val expandedIndex: MutableIntState,
    private val clipboard: ClipboardManager,
) :
    Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        column: ColumnScope,
        composer: Composer,
        changed: Int,
    ): Unit = classicTextsPaneLambda23Body(enabled, title, text, selectedIndex, expandedIndex, clipboard, column, composer, changed)
}
