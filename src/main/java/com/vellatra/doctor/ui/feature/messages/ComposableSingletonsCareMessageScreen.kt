/*
 * Holds fixed Compose lambdas for two items in the care message list: one card sets out what
 * doctor and care-assistant messages may contain, and the other marks the care message service as
 * not yet available. Each item lambda fills SectionCard's title, trailing and content slots with
 * the smaller lambdas declared beside it. Because they are vals in a single object, each lambda
 * instance is created once and reused on every recomposition.
 */
package com.vellatra.doctor.ui.feature.messages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill

// Static composable content of the care message screen's list items.
internal object ComposableSingletonsCareMessageScreen {
    /**
     * Info-tone pill shown in the boundary card's trailing slot.
     */
    val permissionBoundaryPill: @Composable RowScope.() -> Unit = {
        StatusPill("权限边界", PillTone.Info)
    }

    /**
     * Two small-type lines with a 6dp gap: the fainter first line limits the care assistant to
     * reminders about records, appointments, obstacles to following care, and deliveries, and the
     * softer second line lists sample phrases that the text says the server rejects.
     */
    val permissionBoundaryContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "医师消息与照护助手消息分开标注身份。照护助手只能提醒资料、预约、执行障碍与到货咨询；不能判断适宜性、确诊、开方、改药或代签。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "越界内容会被服务端拒绝，例如：「确诊为…」「给你开方…」「把二甲双胍改成…」「我替医生签了」。",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Lazy-list item that reads the pill and content lambdas above only when it composes.
     */
    val permissionBoundaryItem: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            title = "医师与照护助手的权限边界",
            trailing = permissionBoundaryPill,
            content = permissionBoundaryContent
        )
    }

    /**
     * Its text promises that no conversations or read state are faked while the service is
     * missing.
     */
    val careServiceUnavailableContent: @Composable ColumnScope.() -> Unit = {
        EmptyState(Icons.Default.Email, "该能力尚未部署到当前服务", "升级完成后会自动出现；当前不会伪造会话或已读状态。")
    }

    val careServiceUnavailableItem: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            title = "照护消息服务暂未开通",
            content = careServiceUnavailableContent
        )
    }
}
