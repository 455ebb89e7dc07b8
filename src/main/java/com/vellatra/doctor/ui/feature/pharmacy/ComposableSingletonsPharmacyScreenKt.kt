/*
 * Holds pharmacy-screen composable content as stored lambdas, so callers can pass it straight into
 * slot parameters. The four ColumnScope entries show empty-queue messages, all in small body type
 * with the faint ink colour. The two RowScope entries supply a cancel button label and a gold
 * status pill.
 */
package com.vellatra.doctor.ui.feature.pharmacy

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Each member is a val, so every use reuses one lambda instance rather than creating a new one.
 */
internal object ComposableSingletonsPharmacyScreen {
    /**
     * The ColumnScope receiver means these bodies only fit column slots, such as a card's content
     * area.
     */
    internal val emptyReviewQueue: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "当前没有待审处方。处方在医师签署后自动进入本队列。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkFaint
        )
    }

    internal val emptyPricingQueue: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "当前没有待核价处方。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkFaint
        )
    }

    internal val emptyTeaJobQueue: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "当前没有待处理凉茶工单。用户在大湾区提交定制或付款后自动进入本队列。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkFaint
        )
    }

    internal val emptyPurchaseOrders: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "暂无购药订单。用户申请购药后会出现在这里。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkFaint
        )
    }

    /**
     * The RowScope receiver suits row slots, such as a button's content.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * The gold tone marks prescriptions that are still awaiting pricing.
     */
    internal val awaitingPricingPill: @Composable RowScope.() -> Unit = {
        StatusPill(
            text = "待核价",
            tone = PillTone.Gold
        )
    }
}
