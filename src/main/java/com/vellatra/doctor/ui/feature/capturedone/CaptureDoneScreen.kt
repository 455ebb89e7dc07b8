/*
 * Renders the post-capture summary for one encounter, reading everything from the view model's
 * state flow and re-deriving all counts and labels on each recomposition. It looks up the
 * encounter by id, works out four-exam counts, HDEB completeness and submission/sync status from
 * the capture session, then lays out a top bar, a scrolling column of a hero band and three
 * section cards, and a pinned bottom action row. The screen changes no state; all navigation goes
 * through the callbacks. The session role decides which actions appear, and apprentices get a
 * return-to-desk action instead of the draft flow.
 */
package com.vellatra.doctor.ui.feature.capturedone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.EncounterStatus

@Composable
fun CaptureDoneScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenDraft: () -> Unit,
    onOpenPre: () -> Unit,
    onReturnToDesk: () -> Unit = {},
) {
    // collectAsState subscribes to the view model's state, so any change to encounters, session or
    // capture data recomposes the screen and recomputes every value below.
    val state by vm.state.collectAsState()
    // Takes the first encounter whose id matches; if none matches, the branch below shows a
    // not-found message instead of the summary.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // A null session compares unequal to APPRENTICE, so a missing session is treated as
    // non-apprentice and gets the doctor actions.
    val isApprentice = state.session?.role == DoctorRole.APPRENTICE
    val captureSession = state.captureFor(encounterId)
    // Comparing with true turns a missing capture session into false instead of null.
    val submitted = captureSession?.submitted == true
    // Sync is judged only by lastSyncAt being set, and it is read independently of submitted, so
    // the screen can show a local-only submission.
    val synced = captureSession?.lastSyncAt != null
    // With no encounter there is nothing to summarize, so only the top bar with back navigation
    // and a message are shown, and the rest of the function is skipped.
    if (encounter == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(DoctorPalette.paper),
        ) {
            DoctorTopBar("采集完成", onBack = onBack)
            Text("就诊记录不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    // Every tone other than "missing" counts as OK, including "warn", so okCount plus missingCount
    // always equals fourExam.size; tones [ok, warn, missing] give 2/3 and 1 missing.
    val okCount = encounter.fourExam.count { it.qualityTone != "missing" }
    val missingCount = encounter.fourExam.count { it.qualityTone == "missing" }
    val hasFourExam = encounter.fourExam.isNotEmpty()
    // True when either source has entries; it drives the "nothing recorded" wording in the hero
    // band and the item card.
    val hasRecord = hasFourExam || encounter.hdeb.isNotEmpty()
    // Needs a non-empty four-exam list with no missing items plus the same HDEB rule as
    // hdebComplete; a "warn" item still counts as done. Four OK exams with one HDEB domain at 2 of
    // 3 available gives false.
    val allDone = hasFourExam && missingCount == 0 && encounter.hdeb.isNotEmpty() && encounter.hdeb.all { it.available >= it.total && it.total > 0 }
    // A HDEB domain counts as complete only when it has items and all of them are available
    val hdebComplete = encounter.hdeb.isNotEmpty() && encounter.hdeb.all { it.available >= it.total && it.total > 0 }
    // An empty HDEB list is pending capture; an incomplete list with any available item is
    // partial; an incomplete list with nothing available needs recapture; otherwise it is
    // complete. Domains at 0/3 and 0/2 therefore give 待补采, and a domain with total 0 keeps the
    // list incomplete.
    val hdebStatus = when {
        encounter.hdeb.isEmpty() -> "待采集"
        !hdebComplete -> if (encounter.hdeb.any { it.available > 0 }) "部分采集" else "待补采"
        else -> "已完成"
    }
    // Builds one name/status pair per four-exam item in list order and always appends an HDEB row,
    // even when hdeb is empty. The status strings must match the cases in the tone mapping below.
    val rows = encounter.fourExam.map { exam ->
        exam.kind to when (exam.qualityTone) {
            "missing" -> "待补采"
            "warn" -> "需复核"
            else -> "已完成"
        }
    } + ("HDEB 四位一体" to hdebStatus)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper),
    ) {
        // The subtitle shows only the last six characters of the id; takeLast returns the whole id
        // if it is shorter.
        DoctorTopBar(
            "采集完成",
            "${encounter.patient.name} · 就诊号尾号 ${encounter.id.takeLast(6)}",
            onBack,
            { Icon(imageVector = Icons.Default.Check, contentDescription = null, tint = DoctorPalette.inkFaint) },
            {
                // submitted is checked first, so a session with a sync time but not submitted
                // still reads as not submitted.
                StatusPill(
                    when { !submitted -> "未提交"; synced -> "已提交并同步"; else -> "本机已提交 · 未同步" },
                    when { !submitted -> PillTone.Neutral; synced -> PillTone.Jade; else -> PillTone.Gold },
                )
            },
        )
        // weight(1f) gives the scrolling column the space between the top bar and the bottom row,
        // which keeps the action row on screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HeroBand {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(DoctorShape.control))
                            .background(DoctorPalette.onDarkWash),
                        contentAlignment = Alignment.Center,
                    ) { Icon(imageVector = Icons.Default.Check, contentDescription = "采集完成", modifier = Modifier.size(20.dp), tint = Color.White) }
                    Spacer(Modifier.size(10.dp))
                    Column {
                        Text("采集完成", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                        // The first case that matches wins: no record, then submitted and synced,
                        // then submitted only, otherwise not submitted. An empty encounter shows
                        // the no-record message even if it was submitted.
                        Text(
                            when {
                                !hasRecord -> "本次尚未记录四诊或 HDEB 资料"
                                submitted && synced -> "本次资料已提交，待医师辨证与开方"
                                submitted -> "本次资料仅本机提交，联网后需重新提交"
                                else -> "本次资料尚未提交"
                            },
                            color = DoctorPalette.onDarkStrong, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Without four-exam entries the tiles show a dash instead of 0/0.
                    StatTile(value = if (hasFourExam) "$okCount/${encounter.fourExam.size}" else "—", label = "四诊完成", modifier = Modifier.weight(1f), dark = true)
                    StatTile(value = if (hasFourExam) "$missingCount" else "—", label = "缺失", modifier = Modifier.weight(1f), dark = true)
                    // This tile and the storage and review pills below are fixed text that no
                    // state changes.
                    StatTile(value = "待审", label = "医案状态", modifier = Modifier.weight(1f), dark = true)
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    StatusPill("原件存储未接入", PillTone.Neutral)
                    // Uses the same three-way split as the count tiles: not recorded is Neutral,
                    // no missing items is Jade, any missing item is Risk.
                    StatusPill(if (!hasFourExam) "四诊未记录" else if (missingCount == 0) "四诊无缺失" else "四诊有缺失", if (!hasFourExam) PillTone.Neutral else if (missingCount == 0) PillTone.Jade else PillTone.Risk)
                    StatusPill("待医师审核", PillTone.Gold)
                }
            }
            // "Has missing" also covers a case where the four exams are complete but HDEB is empty
            // or incomplete, because it falls back whenever allDone is false.
            SectionCard(
                title = "采集项目",
                trailing = {
                    StatusPill(
                        when { !hasRecord -> "未记录"; allDone -> "全部完成"; else -> "有缺失" },
                        when { !hasRecord -> PillTone.Neutral; allDone -> PillTone.Jade; else -> PillTone.Risk },
                    )
                },
                content = {
                    rows.forEach { (name, status) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = name, modifier = Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
                            // 已完成 maps to Jade, 需复核 and 部分采集 map to Gold, and everything else,
                            // such as 待采集 and 待补采, maps to Risk.
                            val tone = when (status) {
                                "已完成" -> PillTone.Jade
                                "需复核", "部分采集" -> PillTone.Gold
                                else -> PillTone.Risk
                            }
                            StatusPill(status, tone)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(text = "原件加密存储尚未接入；未确认的质量问题会写入证据缺口。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                },
            )
            // The draft button in this card is shown only to non-apprentices, so apprentices
            // cannot reach onOpenDraft from here.
            SectionCard(
                title = "医案草稿",
                trailing = {
                    StatusPill("草稿", PillTone.Neutral)
                },
                content = {
                    Text(text = "系统只整理四诊事实与采集来源，不生成辨证结论、治法和方药。请医师在诊后页完成辨证与处方。", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(text = "医案须由具备资质的医师逐项核对并签署；学徒不可签署。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(8.dp))
                    if (!isApprentice) GhostButton("去填写医案", onClick = onOpenDraft)
                },
            )
            // For apprentices the guidance text depends only on synced, not on submitted; a
            // session that has a sync time gets the "submitted" wording.
            SectionCard(
                title = "下一步",
                trailing = {
                    StatusPill(
                        if (isApprentice) "学徒不得签署" else "待医师审核",
                        if (isApprentice) PillTone.Risk else PillTone.Gold,
                    )
                },
                content = {
                    Text(
                        text = if (isApprentice)
                            (if (synced) "采集已提交大师侍诊；学徒不得签署或开方，可返回服务台等待大师下发补采任务。" else "采集仅在本机提交，尚未同步到服务端；学徒不得签署或开方，请联网后重新提交。")
                        else "填写医案草稿并逐项核对，补充四诊后完成签署；未签署前不进入正式病历。",
                        color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall,
                    )
                },
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DoctorPalette.card)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(modifier = Modifier.weight(1f)) { GhostButton("返回采集", onClick = onBack) }
            Box(modifier = Modifier.weight(1.5f)) {
                // Apprentices always get return-to-desk, which does nothing if the caller keeps
                // the default lambda. Others open the signed case through onOpenDraft when the
                // encounter is COMPLETED, and go to onOpenPre for any other status.
                if (isApprentice) PrimaryButton("返回服务台", onClick = onReturnToDesk)
                else if (encounter.status == EncounterStatus.COMPLETED) PrimaryButton("查看已签医案", onClick = onOpenDraft)
                else PrimaryButton("提交大师接诊", onClick = onOpenPre)
            }
        }
    }
}
