/*
 * Holds fixed composable content for the safety screens: status pills, fine-print notes, an
 * emergency-screening list and button and confirmation text, each stored as a lambda field on one
 * singleton object. Every field is independent and shares no state. The receiver type of each
 * field sets which slot it fits: RowScope for row-shaped slots such as pill or button content,
 * ColumnScope for column slots, and no receiver for plain slots. Pills go through StatusPill with
 * a neutral tone, except the manual-review pill, and the text colours come from DoctorPalette.
 */
package com.vellatra.doctor.ui.feature.safety

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * As an object, its lambdas are created once and reused on every composition instead of being
 * rebuilt at each call site.
 */
object ComposableSingletons {
    /** Pill: 来自本次就诊. */
    @JvmField
    internal val fromThisVisitPill: @Composable() (RowScope.() -> Unit) = @Composable {
        StatusPill(text = "来自本次就诊", tone = PillTone.Neutral)
    }

    /** Pill: 只读. */
    @JvmField
    internal val readOnlyPill: @Composable() (RowScope.() -> Unit) = @Composable {
        StatusPill(text = "只读", tone = PillTone.Neutral)
    }

    /** Pill: 库未接入. */
    @JvmField
    internal val libraryNotConnectedPill: @Composable() (RowScope.() -> Unit) = @Composable {
        StatusPill(text = "库未接入", tone = PillTone.Neutral)
    }

    /** Note column: 库未接入 note. */
    @JvmField
    internal val libraryNotConnectedNote: @Composable() (ColumnScope.() -> Unit) = @Composable {
        Text(
            text = "中西药相互作用库与合理用药库尚未接入，本页不给出自动相互作用结论；请结合说明书与药师意见人工核对。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }

    /** Pill: 须人工评估. */
    @JvmField
    internal val manualReviewPill: @Composable() (RowScope.() -> Unit) = @Composable {
        // Gold is the only non-neutral tone among these pills, which sets the manual-review marker
        // apart from the purely informational ones.
        StatusPill(text = "须人工评估", tone = PillTone.Gold)
    }

    /** Pill: 不生成剂量建议. */
    @JvmField
    internal val noDoseAdvicePill: @Composable() (RowScope.() -> Unit) = @Composable {
        StatusPill(text = "不生成剂量建议", tone = PillTone.Neutral)
    }

    /** Note column: AI 不给剂量 note. */
    @JvmField
    internal val aiNoDoseNote: @Composable() (ColumnScope.() -> Unit) = @Composable {
        Text(
            text = "AI 不提供剂量加减与替代方建议。如需调整，请回到医案修改方药，并重新做配伍核对。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }

    /** Pill: 未接入. */
    @JvmField
    internal val notConnectedPill: @Composable() (RowScope.() -> Unit) = @Composable {
        StatusPill(text = "未接入", tone = PillTone.Neutral)
    }

    /**
     * Marks each listed emergency category as having no automatic screening, then closes with a
     * note that the doctor must judge this by hand. It needs a ColumnScope slot so that the rows
     * and the note stack vertically.
     */
    @JvmField
    internal val emergencySymptomsList: @Composable() (ColumnScope.() -> Unit) = @Composable {
        // The list has four fixed entries, so exactly four rows are drawn, in this order.
        val symptoms = listOf("心脑血管急症", "肝肾功能衰竭", "严重过敏反应", "血糖急剧波动")
        for (s in symptoms) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = s,
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.ink,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "未接入自动筛查",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
            }
        }
        Text(
            text = "急症筛查需医师结合生命体征与检查结果人工判断。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }

    @JvmField
    internal val confirmButtonText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "确认")
    }

    @JvmField
    internal val backButtonText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "返回")
    }

    @JvmField
    internal val confirmedCheckedText: @Composable() (() -> Unit) = @Composable {
        Text("确认已核对")
    }

    @JvmField
    internal val checkedNotesColumn: @Composable() (() -> Unit) = @Composable {
        // The explicit Column is needed because this lambda has no ColumnScope receiver. Without
        // it, the three lines would be laid out by whatever parent the caller supplies, not
        // stacked in a column.
        Column  {
            Text(
                text = "· 已核对本次方药与风险提示",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "· 系统未自动加减药味或剂量",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "· 处方仍须医师签署与药师审方",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

}
