package com.vellatra.doctor.ui.feature.transcript

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Jetpack Compose internal class for lambda memoization.
 */
@Suppress("unused", "UNUSED_PARAMETER")
internal object ComposableSingletonsTranscriptScreen {
  /**
   * Neutral tone marks speech recognition as absent, not as failed.
   */
  internal val asrUnavailablePill: @Composable (RowScope.() -> Unit) = { StatusPill("ASR 未接入", PillTone.Neutral) }

  /**
   * Same two-line layout as the tracking notice. It states that nothing is auto-linked and that
   * the doctor must confirm each entry before it goes into the record.
   */
  internal val transcriptNotice: @Composable (ColumnScope.() -> Unit) = {
    Text(
      text = "关键信息提取与证据自动匹配未接入，本页不做自动关联。",
      color = DoctorPalette.inkSoft,
      style = MaterialTheme.typography.bodySmall,
    )
    Spacer(modifier = Modifier.height(4.dp))
    Text(
      text = "转写内容须医师逐条确认后才可写入医案。",
      color = DoctorPalette.inkFaint,
      style = MaterialTheme.typography.labelSmall,
    )
  }

}
