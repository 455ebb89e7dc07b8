/*
 * Supplies fixed composable content for the agent screens' section cards: each RowScope lambda
 * draws one neutral StatusPill as a trailing element, and each ColumnScope lambda lays out rows
 * built from a hard-coded list of name and status string pairs. No state is read or kept, so every
 * call draws the same content. Each lambda is a val of the object, created once when the object
 * initializes, so callers reuse one instance on every recomposition. The receiver type decides
 * where a lambda can be passed: pills need a RowScope, lists need a ColumnScope.
 */
package com.vellatra.doctor.ui.feature.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Static section-card contents shared by the agent screens.
 */
object ComposableSingletonsAgentScreensKt {

    /** Trailing pill: tasks are only generated. */
    internal val taskOnlyPill: @Composable RowScope.() -> Unit = {
        StatusPill("\u4ec5\u751f\u6210\u4efb\u52a1", PillTone.Neutral)
    }

    /** Trailing pill: not connected. */
    internal val notConnectedPill: @Composable RowScope.() -> Unit = {
        StatusPill("\u672a\u63a5\u5165", PillTone.Neutral)
    }

    /** Acquisition channels, each listed as not connected, followed by a footnote. */
    internal val acquisitionChannels: @Composable ColumnScope.() -> Unit = {
        listOf(
            "\u9762\u8c61\u91c7\u96c6" to "\u672a\u63a5\u5165 \u00b7 \u4e0d\u663e\u793a\u6e05\u6670\u5ea6\u4e0e\u5149\u7ebf",
            "\u820c\u8c61\u91c7\u96c6" to "\u672a\u63a5\u5165 \u00b7 \u4e0d\u663e\u793a\u989c\u8272\u8bc6\u522b",
            "\u8bed\u97f3\u91c7\u96c6" to "\u672a\u63a5\u5165 \u00b7 \u4e0d\u663e\u793a\u91c7\u6837\u7387\u4e0e\u566a\u58f0",
            "\u8109\u6ce2\u91c7\u96c6\uff08BLE\uff09" to "\u672a\u63a5\u5165 \u00b7 \u4e0d\u663e\u793a\u4fe1\u53f7\u8d28\u91cf",
            "\u53ef\u7a7f\u6234\u8bbe\u5907" to "\u672a\u63a5\u5165 \u00b7 \u4e0d\u663e\u793a\u5fc3\u7387/\u8840\u6c27",
            "\u73af\u5883\u611f\u77e5\uff08\u914d\uff09" to "\u672a\u63a5\u5165 \u00b7 \u4e0d\u663e\u793a\u6e29\u6e7f\u5ea6",
        ).forEach { (name, status) ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 1f weight gives this text column all the width the pill leaves free, which
                // keeps the pill at the right edge; long names wrap instead of pushing the pill
                // out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    // The name line uses the darker ink and bodySmall, while the status line below
                    // uses inkFaint and labelSmall, so each row reads as a title with a caption.
                    Text(name, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                    Text(status, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                }
                // This pill uses a fixed literal rather than the status string, so every row shows
                // the same pill whatever its status text says.
                StatusPill("\u672a\u63a5\u5165", PillTone.Neutral)
            }
        }
        Text(
            "\u76f8\u673a\u3001\u9ea6\u514b\u98ce\u3001BLE \u4e0e\u8bbe\u5907 SDK \u5c1a\u672a\u63a5\u5165\u3002",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /** Trailing pill: six agent kinds, not connected. */
    internal val agentCountPill: @Composable RowScope.() -> Unit = {
        StatusPill("6 \u7c7b \u00b7 \u672a\u63a5\u5165", PillTone.Neutral)
    }

    /** Agent tiles laid out two per row. */
    internal val agentGrid: @Composable ColumnScope.() -> Unit = {
        listOf(
            "\u611f\u77e5\u667a\u80fd\u4f53" to "\u591a\u6a21\u6001\u6570\u636e\u91c7\u96c6",
            "\u8bc1\u636e\u878d\u5408\u667a\u80fd\u4f53" to "\u56db\u8bca + HDEB \u878d\u5408",
            "\u4e34\u5e8a\u63a8\u7406\u667a\u80fd\u4f53" to "\u8fa8\u8bc1\u601d\u8def\u4e0e\u65b9\u6848\u751f\u6210",
            "\u4efb\u52a1\u89c4\u5212\u667a\u80fd\u4f53" to "\u8865\u91c7\u4e0e\u968f\u8bbf\u4efb\u52a1",
            "\u968f\u8bbf\u7ba1\u7406\u667a\u80fd\u4f53" to "\u6267\u884c\u76d1\u63a7\u4e0e\u52a8\u6001\u8bc4\u4f30",
            "\u77e5\u8bc6\u5b66\u4e60\u667a\u80fd\u4f53" to "\u5927\u5e08\u7ecf\u9a8c\u4e0e\u4f20\u627f",
        ).chunked(2).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // chunked(2) gives lists of at most two pairs, so six entries make three full
                // rows; with an odd count the last row would hold one tile, and its 1f weight
                // would stretch it across the full row width instead of half.
                rowItems.forEach { (name, description) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.inkWash)
                            .padding(8.dp),
                    ) {
                        // Name, description and marker stack top to bottom inside a rounded tile
                        // on the inkWash background, with 8 dp of padding inside the clip.
                        Text(name, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                        Text(description, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        // This marker line is the same literal on every tile and does not come
                        // from the pair.
                        Text(
                            "\u25cf \u672a\u63a5\u5165",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // The spacer follows every row, including the last one, so the grid ends with a 6 dp
            // gap below its final row.
            Spacer(Modifier.height(6.dp))
        }
    }

    /** Trailing pill: model and knowledge versions are pinned. */
    internal val versionPinnedPill: @Composable RowScope.() -> Unit = {
        StatusPill("\u6a21\u578b\u4e0e\u77e5\u8bc6\u7248\u672c\u56fa\u5b9a", PillTone.Neutral)
    }
}
