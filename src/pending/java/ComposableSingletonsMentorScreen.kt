/*
 * Holds fixed pieces of mentor-screen content as composable lambda fields, each built with a
 * RowScope or ColumnScope receiver so that a caller can pass it into a slot of that layout scope.
 * The RowScope fields each draw one StatusPill with a fixed label and tone. The ColumnScope fields
 * draw static notes, formula-name chips, a numbered process list and a bullet list. None of them
 * takes parameters or keeps state of its own. Colours come from DoctorPalette and text styles from
 * MaterialTheme, so they follow whatever theme is in effect where they are invoked.
 */
package com.vellatra.doctor.ui.feature.mentor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Because the lambdas are fields of an object, each one is created a single time and the same
 * instance is reused on every recomposition.
 */
internal object ComposableSingletonsMentorScreen {
    /**
     * The neutral tone marks an unconnected feature, here the model. The same pattern appears in
     * lambda4 and lambda7.
     */
    val lambda1: @Composable RowScope.() -> Unit = {
        StatusPill("模型未接入", PillTone.Neutral)
    }

    val lambda2: @Composable RowScope.() -> Unit = {
        StatusPill("仅本人可见", PillTone.Gold)
    }

    val lambda3: @Composable RowScope.() -> Unit = {
        StatusPill("近期医案", PillTone.Gold)
    }

    val lambda4: @Composable RowScope.() -> Unit = {
        StatusPill("检索未接入", PillTone.Neutral)
    }

    /**
     * The names are split into two Rows, four Jade chips and then three Gold chips, with 6dp
     * between the Rows.
     */
    val lambda5: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "方药检索尚未接入；以下只为常见方名展示，点击不执行搜索，也不提供处方建议。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The chips have no click handler, which matches the note above saying that a tap runs
            // no search.
            listOf("逍遥散", "六味地黄丸", "补中益气汤", "温胆汤").forEach { name ->
                StatusPill(name, PillTone.Jade)
            }
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf("柴胡疏肝散", "归脾汤", "四君子汤").forEach { name ->
                StatusPill(name, PillTone.Gold)
            }
        }
    }

    val lambda6: @Composable RowScope.() -> Unit = {
        StatusPill("可授权 · 可撤销", PillTone.Info)
    }

    val lambda7: @Composable RowScope.() -> Unit = {
        StatusPill("流程未接入", PillTone.Neutral)
    }

    val lambda8: @Composable ColumnScope.() -> Unit = {
        val steps = listOf(
            "数据归集", "去标识与脱敏", "专家标注",
            "训练/微调", "离线评测", "人工复核发布", "运行监控",
        )
        steps.forEachIndexed { i, s ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The index is zero-based, so the badge shows i + 1: "数据归集" gets 1 and "运行监控" gets
                // 7.
                Text(
                    text = "${i + 1}",
                    modifier = Modifier
                        .clip(RoundedCornerShape(DoctorShape.tag))
                        .background(DoctorPalette.inkFaint)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = androidx.compose.ui.graphics.Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
                // A fixed 8dp square keeps the step label off the badge.
                androidx.compose.foundation.layout.Spacer(Modifier.size(8.dp))
                // weight(1f) gives the label all the width the badge and spacer leave, which
                // pushes the trailing pill to the row's right edge.
                Text(
                    text = s,
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.ink,
                    modifier = Modifier.weight(1f),
                )
                // Every step carries the same neutral pill, so no step shows its own progress.
                StatusPill("未接入", PillTone.Neutral)
            }
        }
        Text(
            text = "流程状态未接入；经验入库须大师本人复核并留痕，未复核的模型输出不得用于临床。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }

    val lambda9: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "学术成果统计未接入；不显示医案数、文章数或学员数。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkFaint
        )
    }

    /**
     * Each entry is drawn as its own Text line prefixed with a middle dot, so adding a string to
     * the list adds a bullet.
     */
    val lambda10: @Composable ColumnScope.() -> Unit = {
        listOf(
            "患者信息脱敏",
            "教学数据独立存储",
            "授权分级管理",
            "操作日志可追溯",
        ).forEach { row ->
            Text(
                text = "· $row",
                style = MaterialTheme.typography.bodySmall,
                color = DoctorPalette.inkSoft,
            )
        }
    }
}
