package com.vellatra.doctor.ui.feature.knowledge

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill

/**
 * Preferences are read once per composition with no listener, so the counts refresh only when the
 * card recomposes.
 */
@Composable
private fun FavoriteCard(context: Context, onClick: () -> Unit) {
    // 本机收藏：从 SharedPreferences 读取。
    val prefs = context.getSharedPreferences("doctor_materia", Context.MODE_PRIVATE)
    // getStringSet is declared nullable, so a missing or null set counts as 0.
    val favFormulaCount = prefs.getStringSet("fav_formulas", emptySet())?.size ?: 0
    val favHerbCount = prefs.getStringSet("fav_herbs", emptySet())?.size ?: 0
    val recent = prefs.getString("recent_formulas", "") ?: ""
    // Splitting an empty string yields one empty element, so blank entries are filtered out. For
    // example, "" counts 0 and "a,,b" counts 2.
    val recentCount = recent.split(",").count { !it.isBlank() }
    // Recent entries are left out here, so the pill reads "暂无" even when recent formulas exist.
    val localTotal = favFormulaCount + favHerbCount

    SectionCard(
        title = "我的收藏",
        trailing = {
            StatusPill(
                text = if (localTotal == 0) "暂无" else "本机已存",
                tone = if (localTotal == 0) PillTone.Neutral else PillTone.Jade,
            )
        },
    ) {
        Text(
            text = "方药库中收藏的方剂与中药、最近使用记录，按本机保存，不跨设备同步。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile has weight 1f, so the three tiles split the row width equally.
            StatTile(
                value = favFormulaCount.toString(),
                label = "收藏方剂",
                modifier = Modifier.weight(1f),
            )
            StatTile(
                value = favHerbCount.toString(),
                label = "收藏中药",
                tone = PillTone.Gold,
                modifier = Modifier.weight(1f),
            )
            StatTile(
                value = recentCount.toString(),
                label = "最近用方",
                tone = PillTone.Info,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(10.dp))
        GhostButton(
            text = "查看收藏与最近使用",
            onClick = onClick,
        )
    }
}

@Composable
private fun AcademicCard(
    onMentorship: () -> Unit,
    onMaster: () -> Unit,
    onKnowledge: () -> Unit,
) {
    SectionCard(
        title = "学术协作",
        trailing = { StatusPill("专家 / 智能体", PillTone.Info) },
    ) {
        Text(
            text = "带教、智能体与三空间不占知识检索首屏；进入后按授权范围查看。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft,
        )
        Spacer(Modifier.height(8.dp))
        GhostButton(text = "进入带教与师承", onClick = onMentorship)
        Spacer(Modifier.height(8.dp))
        GhostButton(text = "大师智能体与传承", onClick = onMaster)
        Spacer(Modifier.height(8.dp))
        GhostButton(
            text = "学术知识三空间（私人 / 师承 / 科研）",
            onClick = onKnowledge,
        )
    }
}
