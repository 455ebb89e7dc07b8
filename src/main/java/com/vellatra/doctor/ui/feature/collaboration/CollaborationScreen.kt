/*
 * Builds the collaboration dashboard from DoctorViewModel state. It counts invited consults, due
 * follow-ups and pending prescriptions from that state, and loads the unread care count separately
 * in the background. The sum of all four counts drives the top-bar pill. The session role decides
 * which hint text appears, whether the entry section is shown at all, and whether the
 * pharmacy-review row is included. Each entry row forwards its click to one of the navigation
 * callbacks, so the screen keeps no navigation logic of its own.
 */
package com.vellatra.doctor.ui.feature.collaboration

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsultStatus
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.RxStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 服务协同总览：
 * - 今日概况 SectionCard：3 个 StatTile + 按角色的提示
 * - 协同入口 SectionCard：会诊 / 随访 / 照护 / 药师审方 / 带教 / 协作网络（仅临床角色）
 * - 服务边界 SectionCard
 */
@Composable
fun CollaborationScreen(
    vm: DoctorViewModel,
    onOpenConsult: () -> Unit,
    onOpenFollowUp: () -> Unit,
    onOpenCare: () -> Unit,
    onOpenPharmacy: () -> Unit,
    onOpenTeaching: () -> Unit,
    onOpenNetwork: () -> Unit,
) {
    // collectAsState recomposes the screen on each state emission; with no session, both session
    // and role are null.
    val state by vm.state.collectAsState()
    val session = state.session
    val role = session?.role

    // These counts are recomputed on every recomposition straight from the current lists, so they
    // stay in step with the view model.
    val invitedCount = state.consults.count { it.status == ConsultStatus.INVITED }
    // Uses <= 0, so both items due today and overdue items count; for example, remainDays of 0 and
    // -3 both add one.
    val followUpDue  = state.followUps.count { it.remainDays <= 0 }
    val rxPending    = state.prescriptions.count { it.status == RxStatus.PENDING }
    // Kept as local state starting at 0, so the tile and the total show 0 until the background
    // load below finishes.
    var careUnread   by remember { mutableIntStateOf(0) }
    // Keyed on the session phone, so the load restarts when the phone changes and is cancelled if
    // the screen leaves composition.
    LaunchedEffect(session?.phone) {
        if (session != null) {
            // loadCareUnread runs on the IO dispatcher; the result is written back after
            // withContext returns to the effect's coroutine.
            careUnread = withContext(Dispatchers.IO) { vm.loadCareUnread() }
        }
    }

    // A null role differs from both excluded roles, so with no session the entry section is still
    // shown, while canReviewRx is false.
    val showCareInbox   = role != DoctorRole.PHARMACIST && role != DoctorRole.APPRENTICE
    val canReviewRx     = role == DoctorRole.MASTER || role == DoctorRole.ADMIN

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // Example total: 2 invites + 1 due + 0 prescriptions + 3 unread gives "5 项待协同" in gold; a
        // total of 0 gives the jade "暂无待协同". rxPending is included even for roles whose pharmacy
        // row is hidden.
        DoctorTopBar(
            title = "服务协同",
            subtitle = "会诊 · 随访 · 照护 · 审方 · 带教",
            trailing = {
                val total = invitedCount + followUpDue + rxPending + careUnread
                StatusPill(
                    text = if (total > 0) "$total 项待协同" else "暂无待协同",
                    tone = if (total > 0) PillTone.Gold else PillTone.Jade,
                )
            },
        )

        // weight(1f) gives this column the height left below the top bar, and the scroll applies
        // only inside it.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── 今日概况 ───────────────────────────────────
            SectionCard(
                title = "今日协同概况",
                leading = { Sigil("合") },
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights split the row into three same-width tiles.
                    StatTile(invitedCount.toString(), "会诊邀请", Modifier.weight(1f))
                    StatTile(followUpDue.toString(),  "随访到期", Modifier.weight(1f))
                    StatTile(careUnread.toString(),   "照护未读", Modifier.weight(1f))
                }
                Spacer(Modifier.size(8.dp))
                // Branches are checked in order; any role other than MASTER, ADMIN or APPRENTICE,
                // including a null role, falls through to the last text.
                Text(
                    when {
                        canReviewRx -> "另有 $rxPending 张处方待药师审方；审方与调配由药师完成，医师只处理退回与疑问。"
                        role == DoctorRole.APPRENTICE ->
                            "学徒仅做采集与交接；会诊、审方与签署由大师完成。"
                        else -> "药师从审方与处方进入；会诊与照护协同仅对临床角色开放。"
                    },
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // ── 协同入口 ───────────────────────────────────
            if (showCareInbox) {
                // Teaching and network rows pass a badge of 0, so they always show the neutral
                // "查看" pill.
                SectionCard(title = "协同入口") {
                    CollabRow(Icons.Filled.Groups,        "会诊协同",  "查看邀请、参与讨论与回执",     invitedCount, onOpenConsult)
                    CollabRow(Icons.Filled.Notifications, "随访闭环",  "到期、升级与复盘责任到人",     followUpDue,  onOpenFollowUp)
                    CollabRow(Icons.Filled.LocalHospital, "照护消息",  "患者结构化留言与回复",         careUnread,   onOpenCare)
                    // The pharmacy row appears only for MASTER and ADMIN, matching canReviewRx.
                    if (canReviewRx) {
                        CollabRow(Icons.Filled.Medication, "药师审方协同", "待审、退回与调配疑问",    rxPending,    onOpenPharmacy)
                    }
                    CollabRow(Icons.Filled.School,        "带教与师承", "教学副本、师承记录与授权范围", 0,            onOpenTeaching)
                    CollabRow(Icons.Filled.Description,   "协作网络",  "机构、转诊与多点执业关系",     0,            onOpenNetwork)
                }
            }

            // ── 服务边界 ───────────────────────────────────
            SectionCard(title = "服务边界") {
                CollaborationCard(
                    title = "异常升级",
                    body = "闭环超期、照护积压或会诊无响应可升级至管理员与主任医师复盘。",
                    hint = "升级记录写入协同审计，与复盘、绩效共用入口。",
                    meta = "闭环 / 审计",
                )
            }
        }
    }
}

/**
 * One tappable entry line: the whole row is the click target, padded vertically after clickable so
 * the ripple covers the padding too.
 */
@Composable
private fun CollabRow(
    icon: ImageVector,
    title: String,
    meta: String,
    badge: Int,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null contentDescription leaves the icon decorative; the title text carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp),
            tint = DoctorPalette.jade)
        Spacer(Modifier.size(8.dp))
        // Weight makes the text column fill the gap, pushing the pill to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = DoctorPalette.ink,
                style = MaterialTheme.typography.bodySmall)
            Text(meta, color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall)
        }
        // A positive badge shows the count in gold, for example 4 gives "4 项"; zero shows the
        // neutral "查看".
        if (badge > 0) StatusPill("$badge 项", PillTone.Gold)
        else StatusPill("查看", PillTone.Neutral)
    }
}

/** 印章式标记：玉色方块中一个字。 */
@Composable
private fun Sigil(text: String) {
    // clip comes before background so the jade fill follows the rounded corners; padding after
    // background keeps the text inside the fill.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(DoctorShape.tag)).background(DoctorPalette.jade).padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** 说明卡：标题与归属、正文、提示。 */
@Composable
private fun CollaborationCard(title: String, body: String, hint: String, meta: String) {
    // Title row, then body and a fainter hint stacked below.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted title takes the spare width so the meta pill sits flush right.
            Text(title, Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
            StatusPill(meta, PillTone.Neutral)
        }
        Spacer(Modifier.size(4.dp))
        Text(body, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
        Text(hint, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
    }
}
