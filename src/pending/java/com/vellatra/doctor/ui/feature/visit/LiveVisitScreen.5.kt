/*
 * Shows a live visit timer that counts elapsed seconds while running and displays them as mm:ss,
 * with status chips, explanatory notes, and pause/resume and end buttons. The running, finished
 * and elapsed states live in this composable. A LaunchedEffect keyed on running drives the
 * counting loop. When the end button sets finished, the screen calls the context's end-visit
 * prefill once and hands over to EndVisitScreen instead of drawing the timer card.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton

import kotlinx.coroutines.delay

@Composable
fun LiveVisitScreen(
    paddingValues: PaddingValues,
    context: UiContext,
    onOpenEnd: () -> Unit,
) {
    // These remembered states survive recomposition but reset if this composable leaves the
    // composition. The timer starts running as soon as the screen appears.
    var running by remember { mutableStateOf(true) }
    var finished by remember { mutableStateOf(false) }
    var elapsed by remember { mutableIntStateOf(0) }

    // Because the effect is keyed on running, each toggle cancels the current loop and starts a
    // new one. A fresh loop with running false exits at once. Cancelling during delay drops the
    // partly elapsed second.
    LaunchedEffect(running) {
        // 仅 running 时推进计时；暂停或结束后不再计时。
        while (running && !finished) {
            delay(1_000)
            // elapsed counts loop iterations, so it tracks wall time only as closely as delay
            // does.
            elapsed += 1
        }
    }

    if (finished) {
        // Keyed on Unit, so the prefill runs once when this branch enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { context.prefillEndVisitSummary() }
        // The early return skips the timer card entirely. No shown code sets finished back to
        // false.
        EndVisitScreen(paddingValues = paddingValues, context = context, onOpenRx = context.onOpenRx)
        return
    }

    // With elapsed = 125 this gives "02" and "05", shown as 02:05. Minutes are not capped, so 6000
    // seconds shows as 100:00, because padStart only pads up to two characters.
    val minutes = (elapsed / 60).toString().padStart(2, '0')
    val seconds = (elapsed % 60).toString().padStart(2, '0')

    ModuleScaffold(
        paddingValues = paddingValues,
        eyebrow = "临床",
        title = "接诊",
        sub = "围绕当前问诊建议诊断与处方",
    ) {
        // 计时状态卡：侍诊指示与计时、各项接入状态，以及暂停/继续与结束侍诊操作。
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(DoctorPalette.jade)
                    .padding(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The small dot switches colour with running and mirrors the pause state
                    // beside the label text.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (running) DoctorPalette.risk else DoctorPalette.onDarkMuted),
                    )
                    Spacer(Modifier.size(6.dp))
                    Text(
                        if (running) "正在静默侍诊…" else "已暂停侍诊",
                        color = DoctorPalette.onDarkStrong,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The weighted spacer takes the leftover width, which pushes the mm:ss text to
                    // the row's end.
                    Spacer(Modifier.weight(1f))
                    Text(
                        minutes + ":" + seconds,
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "本机计时与手动记录；录音、转写与自动结构化未接入，不会自动生成医案。",
                    color = DoctorPalette.onDarkSoft,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(10.dp))
                // 状态芯片：仅「计时」在侍诊中时亮起。
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each pair becomes an equal-width chip through weight(1f). Only the timing
                    // chip's value changes with running; the other two are fixed labels.
                    listOf(
                        "计时" to if (running) "中" else "已暂停",
                        "录音" to "未接入",
                        "转写" to "未接入",
                    ).forEach { (label, value) ->
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(DoctorPalette.onDarkWash)
                                .padding(vertical = 6.dp),
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (label == "计时" && running) DoctorPalette.jadeOnDark
                                        else DoctorPalette.onDarkGhost,
                                    ),
                            )
                            Spacer(Modifier.size(4.dp))
                            Text(
                                label + value,
                                color = DoctorPalette.onDarkStrong,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "未接入录音与 ASR 时不会留存音频；记录由医师手动确认后进入医案。",
                    color = DoctorPalette.onDarkSoft,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(10.dp))
                // 底部动作：暂停/继续 + 结束侍诊。
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Flipping running recomposes the texts and restarts or stops the timing
                        // loop through the LaunchedEffect key. elapsed keeps its value across
                        // pauses.
                        GhostButton(text = if (running) "暂停" else "继续", onClick = { running = !running })
                    }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Setting finished leaves elapsed as it is. The next recomposition takes
                        // the finished branch above.
                        GhostButton(text = "结束侍诊", onClick = { finished = true })
                    }
                }
            }
        }
    }
}
