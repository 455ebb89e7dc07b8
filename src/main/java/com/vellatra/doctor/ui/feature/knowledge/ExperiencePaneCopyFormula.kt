/*
 * When invoked, writes a four-line plain-text summary of one formula to the clipboard: title with
 * form, then source, composition and usage.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.vellatra.doctor.data.ClassicFormula

/** `onCopy` 闭包：把方名（剂型）/ 出处 / 组成 / 用法拼进剪贴板。 */
internal class ExperiencePaneCopyFormula(
    private val clipboard: ClipboardManager,
    private val formula: ClassicFormula,
) : () -> Unit {
    override fun invoke() {
        // Fields are inserted as they are, so an empty field still produces its labelled line. The
        // AnnotatedString carries no styling spans.
        clipboard.setText(
            AnnotatedString(
                "${formula.title}（${formula.form}）\n"
                    + "出处：${formula.source}\n"
                    + "组成：${formula.composition}\n"
                    + "用法：${formula.usage}",
            ),
        )
    }
}
