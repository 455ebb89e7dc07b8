/*
 * Holds fixed composable lambdas for the follow-up screen: caution and disclaimer texts, a syncing
 * indicator, a copy hint pill, and the bulk-mark confirmation's title and button labels. Each is a
 * val on a singleton, so every caller reuses one lambda instance instead of building a new one.
 * The receiver type decides the slot: LazyItemScope lambdas are lazy-list items, RowScope ones
 * fill row-scoped content slots, and the receiverless one fits a plain slot.
 */
package com.vellatra.doctor.ui.feature.followup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/** Static composable content shared by the follow-up screen. */
object ComposableSingletonsFollowUpScreen {

    /**
     * Warns that bulk marking should follow phone confirmation, since a missing check-in is not
     * counted as completion.
     */
    internal val bulkMarkCaution: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "仅在已电话确认患者完成随访时批量标记；系统不会把“未打卡”自动判为完成。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val tapToCopyPill: @Composable RowScope.() -> Unit = {
        StatusPill("点击复制", PillTone.Neutral)
    }

    /**
     * Says conclusions show observed changes and gaps, not cause from timing, and that none appear
     * below sample size.
     */
    internal val conclusionDisclaimer: @Composable LazyItemScope.() -> Unit = {
        Text(
            modifier = Modifier.padding(horizontal = 4.dp),
            text = "随访结论只呈现观察变化与缺失，不把时间先后当作疗效因果；未达样本量时不出结论。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val syncingState: @Composable LazyItemScope.() -> Unit = {
        LoadingState("正在同步随访…")
    }

    /**
     * Rounded jade panel stating follow-up tasks share data with the patient's daily tasks.
     */
    internal val sharedTasksNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(DoctorPalette.jadeSoft)
                .padding(12.dp),
            text = "随访任务与患者端「今日任务」同一份数据；患者完成情况同步后反映。未打卡不等于无效，须结合患者反馈判断。",
            color = DoctorPalette.jade,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Label for the confirming action of the bulk-mark prompt.
     */
    internal val confirmMarkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "确认标记")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * Takes no receiver, unlike the others, so it fits a plain composable slot.
     */
    internal val bulkMarkTitle: @Composable () -> Unit = {
        Text(text = "批量标记随访完成？")
    }
}
