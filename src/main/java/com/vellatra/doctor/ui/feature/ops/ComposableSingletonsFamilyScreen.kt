/*
 * Builds fixed Compose content once as property values (status pills, bulleted boundary rules, a
 * disclaimer and short labels), so callers can pass the same lambda instance rather than a new one
 * on each recomposition. Each lambda's receiver type limits where it fits: RowScope for pills and
 * labels, ColumnScope for card bodies, LazyItemScope for list items, and no receiver for the
 * titles.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill

// Shared composable lambdas used by the family screen.
object ComposableSingletonsFamilyScreenKt {
    internal val registeredOnlyPill: @Composable RowScope.() -> Unit = {
        StatusPill("只展示已登记", PillTone.Neutral)
    }

    internal val fromFollowUpTasksPill: @Composable RowScope.() -> Unit = {
        StatusPill("来自随访任务", PillTone.Neutral)
    }

    /**
     * Of the four pills, only this one uses PillTone.Gold; the other three are Neutral.
     */
    internal val unmetNotHandedOverPill: @Composable RowScope.() -> Unit = {
        StatusPill("未满足不可宣称已移交", PillTone.Gold)
    }

    internal val checkInsNotOutcomesPill: @Composable RowScope.() -> Unit = {
        StatusPill("不以打卡替代结果", PillTone.Neutral)
    }

    internal val familyBoundaryRules: @Composable ColumnScope.() -> Unit = {
        for (line in listOf(
            "家庭任务不创建、不更改处方、穴位、药味、剂量",
            "医疗指示单独记录，由医师签署",
            "未登记成员不代填、不推断家庭关系",
            "急性期、红旗与未复盘阶段不宣称已转家庭日常"
        )) {
            Text(
                text = "· $line",
                modifier = Modifier.padding(vertical = 2.dp),
                color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * The card takes familyBoundaryRules itself as its content, so changing that lambda's
     * ColumnScope receiver would break this call.
     */
    internal val familyBoundaryCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "家庭边界", content = familyBoundaryRules)
    }

    internal val handoverDisclaimer: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "家庭移交只表示干预主体下沉，不等于疾病好转或可以停用药物。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * This label and cancelLabel need a RowScope receiver, unlike the receiverless titles, so each
     * fits only a slot that expects that receiver.
     */
    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val noticeTitle: @Composable () -> Unit = {
        Text("提示")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val sendFamilyReminderTitle: @Composable () -> Unit = {
        Text("发送家庭提醒")
    }
}
