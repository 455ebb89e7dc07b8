/*
 * Holds the live visit screen's fixed composable lambdas: the no-permission notice, the search
 * icon, status pills, the planned voice command chips, button labels and the end/leave dialog
 * titles and bodies. They are properties of an internal object, so each lambda is built once and
 * the same instance is passed to the host on every recomposition. None of them takes parameters or
 * reads state, so what they show never changes. The receiver type of each (ColumnScope, RowScope
 * or none) matches the slot it fills: RowScope for button content and pills, and no receiver for
 * icons and dialog titles and bodies.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.NoPermissionState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * 文件说明：保存 LiveVisitScreen 中不随宿主重组变化的静态 Composable 内容。
 */
internal object ComposableSingletonsLiveVisitScreen {

	/** 无诊中权限提示内容。 */
	val noPermissionContent: @Composable ColumnScope.() -> Unit = {
		NoPermissionState(
			"学徒不可进入诊中会话",
			"诊中录音与大师口述仅对本次接诊医师开放；学徒可在诊前完成采集与核对，或由大师下发补采任务。",
		)
	}

	/** 边接诊边查图标。 */
	val askIcon: @Composable () -> Unit = {
		Icon(
			Icons.Default.Search,
			contentDescription = "边接诊边查",
			modifier = Modifier.size(20.dp),
			tint = DoctorPalette.ink
		)
	}

	/** 不打断问诊状态提示。 */
	val interruptPill: @Composable RowScope.() -> Unit = {
		StatusPill("不打断问诊", PillTone.Neutral)
	}

	/** 不打断问诊状态提示（另一处卡片）。 */
	val interruptHintPill: @Composable RowScope.() -> Unit = {
		StatusPill("不打断问诊", PillTone.Neutral)
	}

	/** 语音转写未接入状态提示。 */
	val asrPill: @Composable RowScope.() -> Unit = {
		StatusPill("ASR 未接入", PillTone.Neutral)
	}

	/** 未接入状态提示。 */
	val notConnectedPill: @Composable RowScope.() -> Unit = {
		StatusPill("未接入", PillTone.Neutral)
	}

	/** 规划中的语音指令示例与说明。 */
	val voiceCommandsContent: @Composable ColumnScope.() -> Unit = {
		Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
			// Each planned command is drawn as a quoted chip. The clip comes before the background
			// so the wash fills only the rounded tag shape. The padding comes after the background
			// so the wash also covers the space around the text. The Row puts 6dp between chips
			// and does not wrap, so the three commands stay on one line.
			listOf("记录辨证思路", "调出上次舌象", "再取一段脉波").forEach { command ->
				Text(
					"“$command”",
					modifier = Modifier
						.clip(RoundedCornerShape(DoctorShape.tag))
						.background(DoctorPalette.inkWashStrong)
						.padding(horizontal = 10.dp, vertical = 6.dp),
					color = DoctorPalette.inkSoft,
					style = MaterialTheme.typography.labelSmall,
				)
			}
		}
		Text(
			"上述为规划指令，当前未接入语音执行；签名与处方无法凭单一语音命令完成，须二次身份核验。",
			modifier = Modifier.padding(top = 8.dp),
			color = DoctorPalette.inkFaint,
			style = MaterialTheme.typography.labelSmall,
		)
	}

	/** 加入记录按钮文字。 */
	val addRecordLabel: @Composable RowScope.() -> Unit = { Text("加入记录") }

	/** 取消按钮文字。 */
	val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

	/** 手动补记按钮文字。 */
	val manualRecordLabel: @Composable () -> Unit = { Text("手动补记") }

	/** 结束并保存草稿按钮文字。 */
	val endAndSaveDraftLabel: @Composable RowScope.() -> Unit = { Text("结束并保存草稿") }

	/** 继续侍诊按钮文字。 */
	val continueLabel: @Composable RowScope.() -> Unit = { Text("继续侍诊") }

	/** 结束侍诊确认弹框标题。 */
	val endVisitQuestion: @Composable () -> Unit = { Text("结束侍诊？") }

	/** 结束侍诊确认弹框正文。 */
	val endVisitBody: @Composable () -> Unit = {
		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			// The Column's Top arrangement and Start alignment are the same as Column's defaults.
			// The first paragraph uses bodySmall and the default text color, which marks it as the
			// main statement of what ending the visit does.
			Text(
				"将停止本机计时与手动记录，并把已确认事实保存为医案草稿（本机）。录音与转写未接入。",
				style = MaterialTheme.typography.bodySmall,
			)
			// The 6dp gap separates the main statement from the secondary note below it.
			Spacer(Modifier.height(6.dp))
			// The note uses the faint ink color and the smaller labelSmall style, so it reads as
			// secondary to the paragraph above.
			Text(
				"未确认事实不会进入草稿；结束后仍可在诊后页补充与修改。",
				color = DoctorPalette.inkFaint,
				style = MaterialTheme.typography.labelSmall,
			)
		}
	}

	/** 保存草稿离开确认按钮文字。 */
	val leaveDraftLabel: @Composable RowScope.() -> Unit = { Text("保存草稿离开") }

	/** 离开静默侍诊确认弹框中的继续侍诊按钮文字。 */
	val continueDiagnosisLabel: @Composable RowScope.() -> Unit = { Text("继续侍诊") }

	/** 离开静默侍诊确认弹框标题。 */
	val leaveSilentQuestion: @Composable () -> Unit = { Text("离开静默侍诊？") }
}
