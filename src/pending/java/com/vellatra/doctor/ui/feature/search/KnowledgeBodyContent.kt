/*
 * Renders a knowledge result card body: the text, capped at three lines, then the source in
 * fainter type below a 4 dp gap.
 */
package com.vellatra.doctor.ui.feature.search

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.data.KnowledgeItem

/** Body of a knowledge result card; unlicensed items hide their text. */
@Composable
internal fun ColumnScope.KnowledgeBodyContent(item: KnowledgeItem) {
    // When granted is false, a fixed notice replaces the body, so item.body is never shown for
    // unlicensed items.
    Text(
        text = if (item.granted) item.body else "未授权：正文已隐藏，仅可按标题与出处检索。",
        style = MaterialTheme.typography.bodySmall,
        color = DoctorPalette.inkSoft,
        maxLines = 3,
    )
    Spacer(modifier = Modifier.height(4.dp))
    // The source is shown whether or not the item is granted, with no line limit.
    Text(
        text = item.source,
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
    )
}
