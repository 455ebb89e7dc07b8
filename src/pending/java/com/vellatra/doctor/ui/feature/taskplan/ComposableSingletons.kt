/*
 * Holds fixed composable lambdas for the withdraw dialog texts and a "写服务端" status pill. They are
 * kept as vals of nested objects, so each lambda is created once and the same instance is reused
 * on every use.
 */
@file:Suppress("FunctionName")

package com.vellatra.doctor.ui.feature.taskplan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

internal object ComposableSingletons {
    object TaskPlanScreenKt {
        val withdrawTaskTitle: @Composable () -> Unit = {
            Text("撤回随访任务")
        }
        val withdrawReasonLabel: @Composable () -> Unit = {
            Text("撤回原因（必填）")
        }
        /**
         * The RowScope receiver lets these lambdas be passed as row-content slots, such as button
         * content, where plain () -> Unit would not fit.
         */
        val confirmWithdrawText: @Composable RowScope.() -> Unit = {
            Text("确认撤回")
        }
        val cancelText: @Composable RowScope.() -> Unit = {
            Text("取消")
        }
        val writeServerPill: @Composable RowScope.() -> Unit = {
            StatusPill("写服务端", PillTone.Info)
        }
    }
}
