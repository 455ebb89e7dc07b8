/*
 * Packages a node and its callbacks as a three-argument function object that forwards a card's
 * column scope and composition arguments to buildCareNetworkColumn.
 */
package com.vellatra.doctor.ui.feature.ops

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.vellatra.doctor.data.CareNode

/**
 * Fields are fixed at construction, so every call passes the same node and callbacks.
 */
internal class CareNetworkScreenLambda8(
    private val node: CareNode,
    private val onEdit: () -> Unit,
    private val onSelect: (List<String>) -> Unit,
    private val context: Context,
    private val onOpen: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * The three call arguments map to `$this$Card`, `$composer` and `$changed` in order.
     */
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int): Unit = buildCareNetworkColumn(
        node = node,
        onEdit = onEdit,
        onSelect = onSelect,
        context = context,
        onOpen = onOpen,
        `$this$Card`= p1,
        `$composer`= p2,
        `$changed` = p3,
    )
}
