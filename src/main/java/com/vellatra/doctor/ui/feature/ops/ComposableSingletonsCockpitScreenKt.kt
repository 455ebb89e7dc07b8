/*
 * Holds fixed Compose UI fragments as vals, with a receiver that matches where each is placed.
 * LazyItemScope lambdas are list items, RowScope lambdas are button content, and lambdas with no
 * receiver fill dialog title or text field label slots. None of them reads state, so each val is
 * one instance reused on every recomposition.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

// Shared, capture-free composable lambdas used by the cockpit screen.
object ComposableSingletonsCockpitScreenKt {
    /**
     * The Gold-toned banner tells the user that offline only cached data is shown, and that
     * signing, plan changes and prescription checks need a connection.
     */
    internal val offlineBanner: @Composable LazyItemScope.() -> Unit = {
        InfoBanner(
            "离线模式：仅显示缓存数据；签署、方案调整与处方核验须在线完成。",
            PillTone.Gold
        )
    }

    internal val layerOrderPill: @Composable RowScope.() -> Unit = {
            StatusPill("总神 → 轴神 → 藏神", PillTone.Neutral)
        }

    /**
     * The read-only note says no overall health score is derived and AI never advances a stage;
     * faint ink and labelSmall keep it secondary.
     */
    internal val readOnlyNotice: @Composable LazyItemScope.() -> Unit = {
            Text(
                "本页为只读视图：三层、四域、五法与阶段均来自既有记录；不合成健康总分，不由 AI 自动推进阶段。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall
            )
        }

    internal val gotItLabel: @Composable RowScope.() -> Unit = {
            Text("知道了")
        }

    internal val noticeTitle: @Composable () -> Unit = {
            Text("提示")
        }

    internal val copySummaryLabel: @Composable RowScope.() -> Unit = {
            Text("复制摘要")
        }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
            Text("关闭")
        }

    internal val stageReviewSummaryTitle: @Composable () -> Unit = {
            Text("阶段复盘摘要")
        }

    /**
     * The referral and adjust dialogs have identical submit and cancel labels but keep separate
     * vals, so editing one leaves the other unchanged.
     */
    internal val referralSubmitLabel: @Composable RowScope.() -> Unit = {
            Text("提交")
        }

    internal val referralCancelLabel: @Composable RowScope.() -> Unit = {
            Text("取消")
        }

    internal val referralTitle: @Composable () -> Unit = {
            Text("发起会诊 / 转诊")
        }

    /**
     * With no receiver, the lambda fits a text field label slot; the label marks the reason as
     * required.
     */
    internal val referralReasonLabel: @Composable () -> Unit = {
            Text("转诊原因（必填）")
        }

    internal val adjustSubmitLabel: @Composable RowScope.() -> Unit = {
            Text("提交")
        }

    internal val adjustCancelLabel: @Composable RowScope.() -> Unit = {
            Text("取消")
        }

    internal val adjustPlanTitle: @Composable () -> Unit = {
            Text("调整方案")
        }

    internal val adjustReasonLabel: @Composable () -> Unit = {
            Text("调整原因（必填）")
        }
}
