/*
 * Holds fixed, parameterless Compose content blocks for withdrawing data-use consent, each kept as
 * a value on an object so its lambda is created once and reused. None of the blocks reads or holds
 * state; they only lay out static Chinese copy, colored from DoctorPalette and styled from
 * MaterialTheme typography. The row-scoped blocks suit slots that place children horizontally. The
 * column-scoped block lists what withdrawal does to each data type, and the unscoped block is a
 * two-paragraph message.
 */
package com.vellatra.doctor.ui.feature.consent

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
import androidx.compose.foundation.layout.width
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
 * The lambda_-numbered member names would otherwise trip naming checks.
 */
@Suppress("ClassName", "FunctionName")
internal object ConsentScreenSingletons {
    /**
     * Gold pill reading "independent per purpose".
     */
    val lambda_334872093: @Composable RowScope.() -> Unit = {
        StatusPill("按用途独立", PillTone.Gold)
    }

    // 各类数据撤回授权后的联动说明
    val lambda_91130196: @Composable ColumnScope.() -> Unit = {
        listOf(
            "录音" to "停止转写与事实核对，已产生的未使用片段删除",
            "影像" to "不再生成新的舌面原件；既有原件保留至病历保存期",
            "脉波" to "不再采信脉波证据，四诊质量显示为缺口",
            "教学/科研/训练" to "立即停止新副本生成；已发副本按约定失效",
        ).forEach { (k, v) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The fixed 92.dp label width lines up the explanations in all four rows, even for
                // the longer "教学/科研/训练" key, while Alignment.Top keeps a wrapped explanation level
                // with its label.
                Text(k, Modifier.width(92.dp), color = DoctorPalette.ink, style = MaterialTheme.typography.labelSmall)
                // Softer ink sets the explanation apart from its data-type label.
                Text(v, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "以上联动当前仅改变本机授权状态；转写、影像、脉波与副本的停止或删除，须机构系统接入后生效。",
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(DoctorPalette.goldSoft)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = DoctorPalette.gold,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Reads "confirm withdrawal"; lambda_1683258533 below reads "cancel".
     */
    val lambda_1773318823: @Composable RowScope.() -> Unit = {
        Text("确认撤回")
    }

    val lambda_1683258533: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * With no receiver scope, it fits any plain composable slot.
     */
    val lambda_1123085855: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Says withdrawal takes effect at once, stopping capture and marking collected
            // evidence for re-collection.
            Text(
                text = "撤回即时生效：将停止相关采集，已采证据会被标记为需重采。",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(6.dp))
            // Fainter ink marks the note that the record stays on this device, sync to the
            // institution is not yet connected, and consent can be granted again.
            Text(
                text = "该操作写入本机同意记录；同步至机构同意中心尚未接入，之后仍可重新授权。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

}
