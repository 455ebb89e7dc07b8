/*
 * Supplies fixed pieces of the global search UI: two faint info lines for lazy list items, a close
 * label, and a voice-command label and microphone icon. Receiver types limit where each can be
 * called: LazyItemScope values only inside a lazy list item, the RowScope one only in Row content,
 * and the last two anywhere.
 */
package com.vellatra.doctor.ui.feature.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette

// Composable lambdas of the global search screen kept as singletons.
object ComposableSingletonsGlobalSearchScreenKt {
    /**
     * Shown while the knowledge base search is running.
     */
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "正在检索知识库（医案 / 典籍 / 方药 / 教学）…",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    /**
     * States that results do not copy record text and that opening one still applies access rules.
     */
    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "搜索结果不复制病历正文；打开后仍按患者、医案与知识授权范围展示。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }
    internal val `lambda-4`: @Composable () -> Unit = {
        Text("语音指令")
    }
    /**
     * The content description repeats the label text, so screen readers announce the icon; it is
     * sized at 20 dp with a jade tint.
     */
    internal val `lambda-5`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Mic,
            "语音指令",
            Modifier.size(20.dp),
            tint = DoctorPalette.jade,
        )
    }
}
