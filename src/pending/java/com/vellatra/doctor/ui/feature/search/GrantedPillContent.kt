package com.vellatra.doctor.ui.feature.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.KnowledgeItem

/** Header pill of a knowledge result card showing whether the item is licensed. */
@Composable
internal fun RowScope.GrantedPillContent(item: KnowledgeItem) {
    // Label and tone both follow granted: licensed items show Jade, unlicensed ones Gold.
    StatusPill(
        text = if (item.granted) "授权内" else "未授权",
        tone = if (item.granted) PillTone.Jade else PillTone.Gold,
    )
}
