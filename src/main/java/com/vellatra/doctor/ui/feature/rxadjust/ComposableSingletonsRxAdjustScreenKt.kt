/*
 * Holds fixed composable content for the prescription adjustment screen: three status pills and a
 * block of classical quotations. Each value is a parameterless lambda with a receiver scope, so
 * the pills can only be invoked inside a Row and the quote block only inside a Column. The quote
 * block emits a title, a quote and a spacer for each pair, in list order.
 */
package com.vellatra.doctor.ui.feature.rxadjust

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

// Composable lambdas of the prescription adjustment screen kept as singletons.
object ComposableSingletonsRxAdjustScreenKt {
    /**
     * Gold tone marks a doctor-entered value that still awaits confirmation.
     */
    internal val doctorEnteredPill: @Composable RowScope.() -> Unit = {
        StatusPill("医师录入 · 待确认", PillTone.Gold)
    }
    /**
     * Neutral tone is used because these general texts are not linked to this prescription.
     */
    internal val generalTextsPill: @Composable RowScope.() -> Unit = {
        StatusPill("通用条文 · 未关联本次方药", PillTone.Neutral)
    }
    /**
     * Shares the Gold tone of the doctor-entered pill.
     */
    internal val doseRequiredPill: @Composable RowScope.() -> Unit = {
        StatusPill("须填剂量", PillTone.Gold)
    }
    /**
     * Each pair is source title to quotation, and the list order is the display order.
     */
    internal val classicQuotes: @Composable ColumnScope.() -> Unit = {
        for (q in listOf(
            "《金匮要略·血痹虚劳病脉证并治》" to "“虚劳虚烦不得眠，酸枣仁汤主之。”",
            "《校注妇人良方》" to "“归脾汤治思虑伤脾，健忘怔忡。”",
            "《景岳全书·不寐》" to "“无邪而不寐者，必营气之不足也。”",
        )) {
            // Splits the Pair into its source title and its quotation text.
            val (title, quote) = q
            Text(
                title,
                color = DoctorPalette.ink,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodySmall,
            )
            // Softer ink and a smaller style set the quotation below its title.
            Text(
                quote,
                color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.labelSmall,
            )
            // The 6 dp gap also follows the last pair, so space trails the block.
            Spacer(Modifier.height(6.dp))
        }
    }
}
