/*
 * Shows one knowledge entry, chosen by its position in the view model's state, and hides its
 * source and body until the entry is granted. The screen collects vm.state, looks up the item by
 * index, and draws a top bar, a scrolling column of cards and, for restricted entries, a footer
 * that stays in place. The granted and restricted flags decide the text, the pill tone and which
 * cards appear. The footer button calls vm.toggleKnowledgeGrant and keeps the message it returns
 * in local state, which is shown at the end of the scroll area. The screen leaves through the
 * onBack and onApply callbacks.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.KnowledgeKind

@Composable
fun KnowledgeDetailScreen(
    vm: DoctorViewModel,
    index: Int,
    onBack: () -> Unit,
    onApply: () -> Unit = {},
) {
    // collectAsState recomposes on each new state, so a grant toggled in the footer shows up here
    // without reloading the screen.
    val state by vm.state.collectAsState()
    // getOrNull returns null for an index out of range, such as 5 with three entries, or any
    // negative index. An index that no longer fits the list therefore shows the empty view instead
    // of throwing.
    val item = state.knowledge.getOrNull(index)
    // Holds the last value returned by toggleKnowledgeGrant. remember keeps it across
    // recompositions. Only the footer button sets it, and each tap replaces the old value,
    // including with null.
    var toggleError by remember { mutableStateOf<String?>(null) }

    if (item == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("知识详情", onBack = onBack)
            Text("条目不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        // Returning here skips every detail card, so the code below can treat item as non-null.
        return
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "知识详情",
            subtitle = item.kind.label,
            onBack = onBack,
            trailing = {
                StatusPill(
                    text = if (item.granted) "可用" else "未授权",
                    tone = if (item.granted) PillTone.Jade else PillTone.Gold,
                )
            },
        )

        // weight(1f) gives the scroll area the leftover height, so the restricted footer stays
        // pinned below it instead of scrolling away.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Text(item.title, style = MaterialTheme.typography.titleLarge, color = DoctorPalette.ink)
                // The real source is shown only when granted; otherwise a fixed placeholder takes
                // its place.
                Text(
                    "出处：${if (item.granted) item.source else "未授权（申请后可见）"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
                Spacer(Modifier.height(6.dp))
                Text(item.scope, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.gold)
            }

            SectionCard(title = "原文 / 内容") {
                if (item.granted) {
                    Text(item.body, style = MaterialTheme.typography.bodyLarge, color = DoctorPalette.ink)
                } else {
                    Text(
                        "未授权：正文已隐藏。请先在「学术知识三空间」申请授权，授权后可在此查看并引用。",
                        style = MaterialTheme.typography.bodyMedium,
                        color = DoctorPalette.inkSoft,
                    )
                }
            }

            SectionCard(title = "使用边界") {
                if (item.granted) {
                    Text(item.note, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                    Spacer(Modifier.height(4.dp))
                }
                // The when has no else branch, so it compiles only while it covers every
                // KnowledgeKind value. A new kind needs its own line here.
                Text(
                    when (item.kind) {
                        KnowledgeKind.CLASSIC -> "经典原文须逐条核验版本；不得断章取义作为诊断依据。"
                        KnowledgeKind.FORMULA -> "方剂仅供医师辨证参考；剂量与炮制须按真实药典与个体调整。"
                        KnowledgeKind.TEACHING -> "教学副本须脱敏并人工复核；再识别风险未评估前不得分享。"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
            }

            SectionCard(title = "可追溯引用") {
                // Each pair is a label and its value. The fixed 64dp label width lines the values
                // up in one column.
                listOf(
                    "引文版本" to "待接出版社/教材授权",
                    "引用范围" to if (item.granted) "当前账号可用" else "仅本人可见，未授权外发",
                    "知识空间" to if (item.restricted) "私人经验" else "公共 / 师承",
                    "最近核验" to "未接入核验记录",
                ).forEach { (k, v) ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(k, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint, modifier = Modifier.width(64.dp))
                        Text(v, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                    }
                }
            }

            // The apply card needs both flags false. Restricted entries are managed in the footer
            // instead, so an ungranted restricted entry gets no apply button.
            if (!item.granted && !item.restricted) {
                SectionCard(title = "授权") {
                    Text(
                        "该条目不在当前账号授权范围内。申请后由大师或机构管理员审批，审批与使用均留痕。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkSoft,
                    )
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton("前往学术知识三空间申请", onClick = onApply)
                }
            }

            if (item.restricted) {
                InfoBanner(
                    "私人经验默认不进入共享教学、科研或模型训练；授权与撤销均须大师本人操作并留痕。",
                    tone = PillTone.Gold,
                )
            }

            // The error text appears only while toggleError is non-null. A successful toggle that
            // returns null clears it.
            toggleError?.let {
                Text(it, color = DoctorPalette.risk, style = MaterialTheme.typography.labelMedium)
            }
        }

        // This column sits outside the scrolling column, so the grant controls stay visible at any
        // scroll position.
        if (item.restricted) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(DoctorPalette.card)
                    .padding(16.dp),
            ) {
                val session = state.session
                // The safe calls make a missing session or role count as false, so with no session
                // the apprentice notice is shown.
                if (session?.role?.canActAsMaster == true) {
                    val grant = item.granted
                    // The click passes index, not item, so the view model acts on whichever entry
                    // is at that position when the tap happens. The label flips after the new
                    // state is collected.
                    PrimaryButton(
                        if (grant) "撤销授权" else "授权教学使用",
                        onClick = { toggleError = vm.toggleKnowledgeGrant(index) },
                    )
                } else {
                    Text(
                        "学徒无权授权私人经验，仅可查看已发布内容。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }
        }
    }
}
