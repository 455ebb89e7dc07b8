package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.KnowledgeItem
import com.vellatra.doctor.data.VisitRecord
import kotlin.collections.IndexedValue

/** 边接诊边查半屏面板：按关键词在本面板展示知识条目与历史医案。 */
@Composable
private fun ColumnScope.VisitSearchSheet(
    query: String,
    queryState: MutableState<String>,
    knowledgeHits: List<IndexedValue<KnowledgeItem>>,
    recordHits: List<VisitRecord>,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 28.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("边接诊边查", modifier = Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
            StatusPill("不离开侍诊", PillTone.Jade)
        }
        Text("半屏查阅；计时、已确认事实与草稿继续保存。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(10.dp))
        DoctorField(
            "检索知识 / 医案",
            queryState.value,
            placeholder = "证型 / 症状 / 方剂 / 药味 / 就诊号",
        ) { queryState.value = it }
        Spacer(Modifier.height(8.dp))
        // The blank check reads `query`, not `queryState.value`, so the field's text and this
        // branch come from separate inputs. A query of only spaces counts as blank and shows the
        // hint even when hit lists are non-empty.
        if (query.isBlank()) {
            Text("输入关键词后在本面板查看，不跳转页面；知识正文仍按授权范围展示。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
        } else {
            // The results area grows up to 420dp, then scrolls inside itself. Without the cap, a
            // long hit list could push the sheet past half a screen.
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This message appears only when both lists are empty. If either list has entries,
                // no message is shown.
                if (knowledgeHits.isEmpty() && recordHits.isEmpty()) {
                    Text("没有匹配内容；未授权知识仅按标题与出处命中。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                }
                // The index in each IndexedValue is discarded. Cards follow the order of
                // `knowledgeHits` as given.
                for ((_, item) in knowledgeHits) {
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.jadeSoft)
                            .padding(12.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(item.title, modifier = Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
                            StatusPill(if (item.granted) "授权内" else "未授权", if (item.granted) PillTone.Jade else PillTone.Gold)
                        }
                        Spacer(Modifier.height(4.dp))
                        // 未授权条目只显示标题与出处，正文隐藏
                        Text(
                            if (item.granted) item.body else "未授权：正文已隐藏，检索不绕过授权。",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 4,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The source line is shown for granted and ungranted items alike. Only the
                        // body text depends on `granted`.
                        Text(item.source, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Record cards always follow all knowledge cards, whatever their relevance.
                for (record in recordHits) {
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.card)
                            .padding(12.dp),
                    ) {
                        Text("${record.patientName} · ${record.syndrome}", color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "治法：${record.treatment}；方药：${record.formula}",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 3,
                        )
                        Spacer(Modifier.height(4.dp))
                        // takeLast(6) shows at most the last six characters, so "AB1234567"
                        // becomes "234567". An id shorter than six characters is shown whole.
                        Text(
                            "就诊尾号 ${record.encounterId.takeLast(6)} · 历史医案，仅作参考",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
