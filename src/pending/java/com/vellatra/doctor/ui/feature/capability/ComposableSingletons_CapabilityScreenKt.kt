/*
 * Provides two prebuilt lazy-list item lambdas for the capability screen: an information banner
 * and a footer note. Each is stored once as a JVM field so the list reuses the same instance.
 */
package com.vellatra.doctor.ui.feature.capability

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.InfoBanner

internal object ComposableSingletons_CapabilityScreenKt {

	/**
	 * The LazyItemScope receiver means it is meant to be passed as item content inside a lazy
	 * list.
	 */
	@JvmField
	val capabilityBanner: @Composable LazyItemScope.() -> Unit = {
		InfoBanner(text = "本页是能力状态的唯一口径：页面顶栏徽标与这里一致。预览与未接入能力不会产生真实诊疗结果，涉及患者安全的关键动作仍须医师本人确认。")
	}

	/**
	 * Renders faint small label text inset 4dp horizontally, then a 12dp spacer below it.
	 */
	@JvmField
	val capabilityFooter: @Composable LazyItemScope.() -> Unit = {
		Text(
			modifier = Modifier.padding(horizontal = 4.dp),
			text = "未接入项仅用于能力预览，不进入主工作流；预览项可在本机体验界面，但不得据此出具真实结论。",
			color = DoctorPalette.inkFaint,
			style = MaterialTheme.typography.labelSmall,
		)
		Spacer(modifier = Modifier.height(12.dp))
	}
}
