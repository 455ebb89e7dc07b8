/*
 * Keeps four prebuilt composable content blocks as fields of one object. Two are row slots that
 * each show a single StatusPill with a fixed label and tone, and two are column slots that hold
 * explanatory text. Each block is wrapped by composableLambdaInstance with a fixed integer key and
 * a false flag. It is then cast to a Function3 taking the scope, the Composer and an Int. Because
 * each block is a val on an object, every read returns the same stored instance, and callers can
 * hand that instance to any matching scoped slot.
 */
package com.vellatra.doctor.ui.feature.consult

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

internal object `ComposableSingletons$ConsultDetailScreenKt` {

	/**
	 * This pill uses the Jade tone, the same tone the next block gives to rows carrying the first
	 * status literal, so the header pill and those rows look alike.
	 */
	internal val `lambda$-532246191`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
		-532246191,
		false
	) @Composable { _: RowScope -> StatusPill(
		text = "\u6700\u5c0f\u5171\u4eab",
		tone = PillTone.Jade,
	) } as Function3<RowScope, Composer, Int, Unit>

	internal val `lambda$-1240465478`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
		-1240465478,
		false
	) @Composable { _: ColumnScope ->
		for ((scope, status) in listOf<Pair<String, String>>(
			"\u533b\u6848\u6458\u8981" to "\u5171\u4eab",
			"\u56db\u8bca\u7ed3\u8bba" to "\u5171\u4eab",
			"\u68c0\u9a8c\u62a5\u544a" to "\u5171\u4eab",
			"\u820c\u9762\u5f71\u50cf" to "\u4e0d\u5171\u4eab",
			"\u539f\u59cb\u5f55\u97f3" to "\u4e0d\u5171\u4eab"
		)) {
			Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
				// weight(1f) gives the label all the width the pill leaves free, which pushes each
				// pill against the row's right edge.
				Text(text = scope, modifier = Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
				// The tone comes from exact string equality with the first status literal. The
				// first three rows therefore get Jade and the last two get Neutral. Any status
				// spelled even slightly differently would fall to Neutral.
				StatusPill(status, if (status == "\u5171\u4eab") PillTone.Jade else PillTone.Neutral)
			}
		}
		// The note sits after the loop, so it renders once, below all five rows.
		Text(
			text = "\u4ee5\u4e0a\u4e3a\u672c\u6b21\u540c\u610f\u7684\u5171\u4eab\u8303\u56f4\uff1b\u5b9e\u9645\u4f20\u8f93\u72b6\u6001\u5c1a\u672a\u63a5\u5165\u67e5\u8be2\u3002\u53d7\u9080\u65b9\u4ec5\u80fd\u67e5\u770b\uff0c\u4e0d\u5f97\u5bfc\u51fa\u539f\u4ef6\uff1b\u5982\u9700\u6269\u5c55\u987b\u91cd\u65b0\u53d6\u5f97\u60a3\u8005\u540c\u610f\u3002",
			color = DoctorPalette.inkFaint,
			style = MaterialTheme.typography.labelSmall,
		)
	} as Function3<ColumnScope, Composer, Int, Unit>

	/**
	 * Unlike the Jade header pill above, this one uses the Neutral tone.
	 */
	internal val `lambda$638962480`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
		638962480,
		false
	) @Composable { _: RowScope -> StatusPill(
		text = "\u901a\u9053\u672a\u63a5\u5165",
		tone = PillTone.Neutral,
	) } as Function3<RowScope, Composer, Int, Unit>

	internal val `lambda$-69256807`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
		-69256807,
		false
	) @Composable { _: ColumnScope ->
		Text(
			text = "\u591a\u673a\u6784\u5373\u65f6\u8ba8\u8bba\u901a\u9053\u5c1a\u672a\u63a5\u5165\uff1b\u5f53\u524d\u4ec5\u652f\u6301\u901a\u8fc7\u300c\u610f\u89c1\u300d\u9875\u63d0\u4ea4\u7f72\u540d\u610f\u89c1\u3002",
			color = DoctorPalette.inkSoft,
			style = MaterialTheme.typography.bodySmall,
		)
		// No spacer is added between the two texts. The fainter ink and the smaller label style
		// set this second line apart as a note under the first.
		Text(
			text = "\u610f\u89c1\u6309\u63d0\u4ea4\u65f6\u95f4\u7559\u75d5\uff0c\u53ef\u8ffd\u6eaf\u4f5c\u8005\u4e0e\u673a\u6784\u3002",
			color = DoctorPalette.inkFaint,
			style = MaterialTheme.typography.labelSmall,
		)
	} as Function3<ColumnScope, Composer, Int, Unit>

}
