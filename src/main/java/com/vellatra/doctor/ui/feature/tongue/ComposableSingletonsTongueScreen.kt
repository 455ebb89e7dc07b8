/*
 * Holds fixed pieces of tongue-screen UI as composable lambdas stored in vals, so each piece is
 * built once and the same instance is handed to whoever calls it. Two lambdas extend RowScope and
 * show one neutral StatusPill each, for use where a row of actions is expected. The other two
 * extend ColumnScope and fill a card body with styled text. The shooting guide turns a list of
 * label and hint pairs into rows, then adds one more line below them. No state is kept, and each
 * lambda must be invoked inside a composition that provides its receiver scope.
 */
package com.vellatra.doctor.ui.feature.tongue

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * As an object, its properties are set up once when the object is first used, so every caller
 * shares the same lambda instances.
 */
internal object ComposableSingletonsTongueScreenKt {

    // Top bar action: camera not connected
    val cameraNotConnectedPill: @Composable RowScope.() -> Unit = {
        StatusPill("\u76f8\u673a\u672a\u63a5\u5165", PillTone.Neutral)
    }

    // Section card action: three views
    val threeViewsPill: @Composable RowScope.() -> Unit = {
        StatusPill("\u4e09\u89c6\u89d2", PillTone.Neutral)
    }

    // Capture views with their hints, followed by the shooting advice
    val shootingGuide: @Composable ColumnScope.() -> Unit = {
        for ((label, hint) in listOf(
            "\u6b63\u9762\u820c\u8c61" to "\u81ea\u7136\u4f38\u820c\uff0c\u820c\u4f53\u5145\u5206\u66b4\u9732\uff0c\u907f\u514d\u8fc7\u5ea6\u7528\u529b",
            "\u820c\u4e0b\u7edc\u8109" to "\u820c\u5c16\u4e0a\u5377\uff0c\u66b4\u9732\u820c\u4e0b\u9759\u8109",
            "\u4fa7\u9762" to "\u4fa7\u9762\u62cd\u6444\u820c\u4f53\u539a\u5ea6\u4e0e\u5f62\u6001",
        )) {
            // Each pair in the list gets its own Row, so three pairs give three rows; the 4.dp
            // vertical padding on both sides leaves 8.dp between neighbouring rows.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The box has a fixed 64 by 32.dp size whatever the label, so all hints start at
                // the same x position in every row.
                Box(
                    modifier = Modifier.size(64.dp, 32.dp).background(DoctorPalette.inkWash),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Adds an 8.dp gap between the label box and its hint.
                Spacer(Modifier.size(8.dp))
                // The hint uses inkFaint rather than the label's inkSoft, so it reads as secondary
                // text next to the label.
                Text(
                    hint,
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "\u81ea\u7136\u5149\u3001\u4e0d\u67d3\u82d4\u3001\u4e0d\u4f7f\u7528\u6ee4\u955c\uff1b\u8fdb\u98df\u6709\u8272\u98df\u7269\u540e\u5efa\u8bae\u95f4\u9694 30 \u5206\u949f\u3002",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // Notice that the tongue model is not connected
    val modelNotConnectedNotice: @Composable ColumnScope.() -> Unit = {
        Text(
            "\u820c\u8bca\u6a21\u578b\u672a\u63a5\u5165\uff0c\u672c\u9875\u4e0d\u8f93\u51fa\u820c\u8d28\u3001\u820c\u82d4\u4e0e\u6da6\u71e5\u5224\u65ad\u3002",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "\u820c\u8c61\u987b\u7531\u533b\u5e08\u5728\u56db\u8bca\u4e2d\u8bb0\u5f55\uff1b\u4e0d\u5f97\u5f15\u7528\u672c\u9875\u4f5c\u4e3a\u8fa8\u8bc1\u4f9d\u636e\u3002",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
