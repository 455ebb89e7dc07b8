/*
 * Holds three composable content lambdas, each built once as a JVM field so callers can pass the
 * same instance as a slot. Two of them take a RowScope receiver.
 */
package com.vellatra.doctor.ui.feature.capture

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

internal object ComposableSingletons_CaptureScreenKt {

	@JvmField
	val agentReviewPill: @Composable RowScope.() -> Unit = {
		StatusPill(text = "学徒执行 · 大师复核", tone = PillTone.Neutral)
	}

	@JvmField
	val continueCaptureLabel: @Composable RowScope.() -> Unit = {
		Text(text = "继续采集")
	}

	/**
	 * Has no receiver, so it fits slots that take a plain composable lambda rather than row
	 * content.
	 */
	@JvmField
	val reviewBeforeSubmitLabel: @Composable () -> Unit = {
		Text(text = "提交前核对")
	}
}
