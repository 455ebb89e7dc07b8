/*
 * Holds one shared composable block that renders a fixed table of four subject-and-rule text
 * pairs, one row per pair. The block is an extension on ColumnScope, so a caller passes it into a
 * column's content slot and the rows stack vertically.
 */
package com.vellatra.doctor.ui.feature.consult

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette

internal object ComposableSingletonsConsultScreen {

	internal val boundaryRules: @Composable ColumnScope.() -> Unit = {
		for ((subject, rule) in listOf<Pair<String, String>>(
			"\u53d7\u9080\u65b9" to "\u4ec5\u67e5\u770b\u5171\u4eab\u8303\u56f4\uff0c\u4e0d\u5f97\u5bfc\u51fa\u539f\u4ef6",
			"\u53d7\u9080\u610f\u89c1" to "\u4ee5\u672c\u4eba\u540d\u4e49\u7f72\u540d\uff0c\u4e0d\u4ee3\u8868\u673a\u6784\u7ed3\u8bba",
			"\u8986\u76d6\u7b7e\u540d" to "\u4efb\u4f55\u89d2\u8272\u4e0d\u5f97\u8986\u76d6\u4ed6\u4eba\u5df2\u7b7e\u75c5\u5386",
			"\u60a3\u8005\u77e5\u60c5" to "\u8de8\u673a\u6784\u5171\u4eab\u987b\u5728\u540c\u610f\u8303\u56f4\u5185"
		)) {
			// Each row gets 4 dp of vertical padding, so two adjacent rows end up 8 dp apart.
			Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
				// The fixed 68 dp width gives every subject label the same slot, so all four rule
				// texts start at one horizontal offset and line up as a second column; a subject
				// longer than that wraps within the slot.
				Text(text = subject, modifier = Modifier.width(68.dp), color = DoctorPalette.ink, style = MaterialTheme.typography.labelSmall)
				Text(text = rule, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
			}
		}
	}

}
