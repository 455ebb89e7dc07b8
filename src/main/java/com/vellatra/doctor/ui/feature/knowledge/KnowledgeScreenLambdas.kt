/*
 * Holds the fixed composable slot contents that the knowledge screen passes into rows, lazy list
 * items and cards: "只读" status pills, info banners with usage caveats, and two section cards. Each
 * value's receiver type (RowScope, ColumnScope or LazyItemScope) limits it to slots that supply
 * that scope. The two card values nest other values from this object as their content, so editing
 * a banner or the sources list also changes the card that shows it.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill

/** 将 KnowledgeScreen 的 composable lambda 提取为 object 持有的常量。 */
internal object KnowledgeScreenLambdas {
    /**
     * Identical to readOnlyPill2 and readOnlyPill3; the three are separate values, so restyling
     * one leaves the others unchanged.
     */
    internal val readOnlyPill1: @Composable RowScope.() -> Unit = {
        StatusPill(text = "只读", tone = PillTone.Jade)
    }

    internal val infoBannerNoRewrite: @Composable LazyItemScope.() -> Unit = {
        InfoBanner(text = "不改写、不补全、不生成医案；引用前请核对通行本，不作为诊疗建议。")
    }

    internal val readOnlyPill2: @Composable RowScope.() -> Unit = {
        StatusPill(text = "只读", tone = PillTone.Jade)
    }

    internal val infoBannerCitation: @Composable LazyItemScope.() -> Unit = {
        InfoBanner(text = "托名之作如实标注（如《中藏经》旧题华佗，多认为成书于宋）；引用前请核对通行本。")
    }

    /**
     * Takes ColumnScope because it serves as SectionCard content. It is the only banner here with
     * an explicit Gold tone; the others use InfoBanner's default tone.
     */
    internal val infoBannerRealWorld: @Composable ColumnScope.() -> Unit = {
        InfoBanner(
            text = "真实世界数据尚未接入：需由服务端回传已签医案与随访结局后方可展示统计。",
            tone = PillTone.Gold,
        )
    }

    /**
     * Passes no title, unlike sectionCardSources, so the card shows only the banner.
     */
    internal val sectionCardRealWorld: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            content = infoBannerRealWorld,
        )
    }

    internal val readOnlyPill3: @Composable RowScope.() -> Unit = {
        StatusPill(text = "只读", tone = PillTone.Jade)
    }

    /**
     * Gold rather than Jade, which sets this caveat apart from the read-only pills.
     */
    internal val correlationPill: @Composable RowScope.() -> Unit = {
        StatusPill(text = "关联 ≠ 因果", tone = PillTone.Gold)
    }

    /**
     * The four lines are rebuilt on each composition and stack in the card's column. Each gets a
     * "· " bullet prefix, bodySmall style and 2.dp vertical padding.
     */
    internal val sourcesList: @Composable ColumnScope.() -> Unit = {
        listOf(
            "来源：已签医案、随访结局、设备观察与患者自报，分别标记",
            "未签草稿、教学副本与私人记忆不进入统计",
            "可按授权范围下钻到单案；跨机构数据默认不可见",
            "资料更新后，受影响结论标记为待复核",
        ).forEach { line ->
            Text(
                "· $line",
                color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 2.dp),
            )
        }
    }

    internal val sectionCardSources: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "数据来源与边界", content = sourcesList)
    }

    internal val techniquesPill: @Composable RowScope.() -> Unit = {
        StatusPill(text = "观摩 / 解析 / 陪练 / 档案", tone = PillTone.Neutral)
    }
}
