/*
 * Renders the follow-up list from the view model's state. Each follow-up is filtered by a chip
 * index and a case-insensitive query, sorted so risk cases come first, and shown 50 rows at a
 * time. A summary card, a list of server-generated escalations and locally saved message templates
 * sit above the list. A batch mode collects encounter ids, and a confirm dialog turns every undone
 * task of those follow-ups into one `setFollowUpTaskDone` call. A 60-second loop keeps the state
 * refreshing while the screen is shown, and escalations are loaded once on the IO dispatcher.
 */
package com.vellatra.doctor.ui.feature.followup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Checkbox
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.LoadingShadowList
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.PullRefreshContainer
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.TemplateChipRow
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.security.SensitiveClipboard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ClinicalTemplates
import com.vellatra.doctor.data.FollowUp
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FollowUpScreen(
  vm: DoctorViewModel,
  onOpenRecord: (String) -> Unit,
  onOpenPatient: (String) -> Unit = {},
  onOpenEncounter: (String) -> Unit = {},
  onGoToRecords: () -> Unit = {}
) {
  // Each new state from the view model recomposes the screen, and every count and list below is
  // recomputed from it.
  val s by vm.state.collectAsState()
  // Index into `filters` (0 to 4); saved so that a configuration change keeps the chosen chip.
  var filter by rememberSaveable { mutableIntStateOf(0) }
  var query by rememberSaveable { mutableStateOf("") }
  var checkedKeys by remember { mutableStateOf(emptySet<String>()) }
  // Kept as a holder, not only a delegate, so that `handleEscalationResolution` can post the
  // banner text from outside this composable.
  val messageState = remember { mutableStateOf<String?>(null) }
  var message by messageState
  val list = s.followUps
  // Batch mode and the selection use plain `remember`, so they reset if the activity is recreated,
  // unlike `filter` and `query`.
  var batchMode by remember { mutableStateOf(false) }
  var selectedEncounterIds by remember { mutableStateOf(emptySet<String>()) }
  var showConfirmDialog by remember { mutableStateOf(false) }
  // Filled only after a batch submit that had tasks to mark; while it is non-empty the banner adds
  // the "cannot be undone" note.
  var pendingPairs by remember { mutableStateOf(emptyList<Pair<String, String>>()) }

  // Runs for as long as the screen stays in composition and is cancelled when it leaves; the first
  // refresh comes 60 seconds after entry, not at once.
  LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(60_000); vm.refreshAsync() } }
  // 服务端升级待办列表（系统规则生成，医生只关闭待办/留痕）。
  val escalationsState = remember { mutableStateOf(emptyList<RemoteClinicalApi.RemoteEscalation>()) }
  var escalations by escalationsState
  // Keyed on `Unit`, so escalations load once per entry into composition; after that only the
  // resolution handler replaces the list.
  androidx.compose.runtime.LaunchedEffect(Unit) {
    escalations = withContext(Dispatchers.IO, EscalationsLoader(vm))
  }
  // 随访话术模板（本机输入辅助，可自定义保存；不替代个体化随访医嘱）。
  var templateVersion by remember { mutableIntStateOf(0) }
  var copiedText by remember { mutableStateOf<String?>(null) }
  var templateDraft by remember { mutableStateOf("") }
  val ctx = androidx.compose.ui.platform.LocalContext.current
  val scope = androidx.compose.runtime.rememberCoroutineScope()

  // Negative values count as due too. For example, remainDays -3 or 0 is due, 7 is in the week
  // bucket and 8 is in neither.
  val due = list.count { it.remainDays <= 0 }
  val week = list.count { it.remainDays in 1..7 }
  val taskTotal = list.sumOf { it.tasks.size }
  val done = list.sumOf { fu -> fu.tasks.count { it.done } }
  // Integer percent, truncated. For example, 2 of 3 tasks done gives 200 / 3 = 66. The zero check
  // avoids dividing by zero when there are no tasks.
  val rate = if (taskTotal == 0) 0 else done * 100 / taskTotal
  // A null outcomeScore is treated as 99, so it never counts as low; a score of 2 or below does.
  val attentionCount = list.count { it.redFlag || it.adverseReaction || (it.outcomeScore ?: 99) <= 2 }

  // The label order must match the `when (filter)` branches below. The "completed" chip carries no
  // count.
  val filters = listOf("全部 ${list.size}", "已到期 $due", "7 天内 $week", "已完成", "需关注 $attentionCount")
  // Both the chip and the query must match. The query is checked without case against patient
  // name, syndrome and encounter id. Sorting puts red flags first, then adverse reactions, then
  // low scores, then the fewest days left. For example, a red-flag row with 20 days left comes
  // before a plain row already overdue.
  val filtered = list.filter { fu ->
    val byChip = when (filter) {
      1 -> fu.remainDays <= 0
      2 -> fu.remainDays in 1..7
      // A follow-up with no tasks never counts as completed.
      3 -> fu.tasks.isNotEmpty() && fu.tasks.all { it.done }
      4 -> fu.redFlag || fu.adverseReaction || (fu.outcomeScore ?: 99) <= 2
      else -> true
    }
    val byQ = query.isBlank() || fu.patientName.contains(query, true) ||
      fu.syndrome.contains(query, true) || fu.encounterId.contains(query, true)
    byChip && byQ
  }.sortedWith(
    compareByDescending<FollowUp> { it.redFlag }
      .thenByDescending { it.adverseReaction }
      .thenByDescending { (it.outcomeScore ?: 99) <= 2 }
      .thenBy { it.remainDays }
  )

  // Keyed on the filtered count, so a filter or query change that alters the count resets paging
  // to 50; a change that keeps the same count keeps the larger limit.
  var listLimit by remember(filtered.size) { mutableIntStateOf(50) }
  Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
    DoctorTopBar("复诊随访", "与患者端任务同源")
    // Pull to refresh calls `refreshNow`, while the error retry and the timer call `refreshAsync`.
    PullRefreshContainer(Modifier.weight(1f), onRefresh = { vm.refreshNow() }) { modifier ->
      LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {

      if (s.busy) item { LoadingShadowList() }
      // The error card appears only when no follow-ups are loaded, so older data stays on screen
      // after a failed refresh.
      if (s.error != null && s.followUps.isEmpty()) item { ErrorState(title = null, message = s.error!!) { vm.refreshAsync() } }

      item { Text("到期与任务状态与患者端同步；红旗、不良反应与低分结局优先排序。", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall) }

      item {
        SectionCard(title = "随访概览", trailing = {
          StatusPill("${s.followUps.size} 位患者", PillTone.Neutral)
        }) {
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Gold whenever at least one follow-up is due, otherwise jade.
            StatTile((due).toString(), "已到期", Modifier.weight(1f), tone = if (due > 0) PillTone.Gold else PillTone.Jade)
            StatTile((week).toString(), "7 天内", Modifier.weight(1f), tone = PillTone.Info)
            // Shows a dash instead of 0% when there are no tasks, so an empty plan does not look
            // like zero completion.
            StatTile(if (taskTotal == 0) "—" else "$rate%", "任务完成率", Modifier.weight(1f), tone = PillTone.Neutral)
          }
          Spacer(Modifier.height(8.dp))
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("任务打卡 $done/$taskTotal", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
            Text("未打卡不等于无效", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
          }
          Spacer(Modifier.height(4.dp))
          // Fraction from 0 to 1, with the same zero guard as `rate`.
          ThinProgress(if (taskTotal == 0) 0f else done.toFloat() / taskTotal)
        }
      }

      // 升级待办（系统按规则生成；医生关闭待办/留痕）。
      if (escalations.isNotEmpty()) item {
        // The pill counts every escalation, but only the first five are listed below.
        SectionCard(title = "升级待办", trailing = { StatusPill("${escalations.size} 项 · 按系统规则", PillTone.Risk) }) {
          escalations.take(5).forEach { e ->
            val ruleLabel = when (e.ruleKey) {
              "outcome_worsened" -> "结局恶化"; "care_emergency" -> "消息急症"
              "adverse_reaction" -> "不良反应"; "outcome_red_flag" -> "红旗/急症"
              else -> "其他升级"
            }
            // Only the exact string "high" gets the risk colour and the high-priority label; any
            // other severity shows as gold.
            val tone = if (e.severity == "high") DoctorPalette.risk else DoctorPalette.gold
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
              Column(Modifier.weight(1f)) {
                Text("$ruleLabel · ${if (e.severity == "high") "高优" else "关注"}", color = tone, style = MaterialTheme.typography.bodySmall)
                Text(e.detail, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                // Keeps the first 16 characters and swaps the T for a space, which turns an ISO
                // 8601 date-time into a date and hour:minute.
                Text(e.createdAt.take(16).replace("T", " "), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                if (e.overdue) StatusPill("超时未处理", PillTone.Risk)
                if (e.autoEscalatedAt != null) StatusPill("已自动升级", PillTone.Risk)
                if (e.reminderCount > 0) StatusPill("提醒 ${e.reminderCount} 次", PillTone.Gold)
              }
              Text(
                "处理",
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                  // The state holders let the handler post a banner message and replace the whole
                  // escalation list.
                  scope.launch { handleEscalationResolution(ruleLabel, vm, e, escalationsState, messageState) }
                }.padding(horizontal = 8.dp, vertical = 4.dp),
                color = DoctorPalette.jade, style = MaterialTheme.typography.labelMedium
              )
            }
          }
          Text("规则由服务端生成；处理只关闭待办与留痕，不自动改写医案、处方或随访计划。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
      }

      item {
        // Recomputed only when `templateVersion` changes, not on every recomposition.
        val templates = remember(templateVersion) { ClinicalTemplates.all(ctx, "followup") }
        SectionCard(title = "随访话术模板", trailing = { StatusPill("本机", PillTone.Neutral) }) {
          Text("复制后粘贴到随访消息；模板为本机输入辅助，不替代个体化医嘱。", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
          Spacer(Modifier.height(8.dp))
          // Picking a chip copies its text through `SensitiveClipboard` and remembers it for the
          // confirmation line below.
          TemplateChipRow(labels = templates, label = "常用随访模板", onPick = { text ->
            SensitiveClipboard.copy(ctx, "随访消息", text)
            copiedText = text
          })
          copiedText?.let {
            Spacer(Modifier.height(6.dp))
            Text("已复制：$it", color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall)
          }
          Spacer(Modifier.height(6.dp))
          DoctorField("新增随访模板", templateDraft, placeholder = "输入常说的随访话术，保存到本机") { templateDraft = it }
          Spacer(Modifier.height(6.dp))
          GhostButton("保存模板") {
            // Blank drafts are ignored. A save clears the draft, reloads the templates through the
            // version bump and hides the last copied notice.
            if (templateDraft.isNotBlank()) {
              ClinicalTemplates.save(ctx, "followup", templateDraft)
              templateDraft = ""
              templateVersion += 1
              copiedText = null
            }
          }
        }
      }

      item { SegmentedPills(filters, filter, onSelect = { filter = it }) }

      item { DoctorField("检索随访", query, placeholder = "患者 / 证型 / 就诊号") { query = it } }

      item {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text("共 ${filtered.size} 位", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
          Text(
            if (batchMode) "取消批量" else "批量选择",
            color = DoctorPalette.jade,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.clickable {
              // Leaving batch mode drops the selection, so a later batch starts empty.
              batchMode = !batchMode
              if (!batchMode) selectedEncounterIds = emptySet()
            }
          )
        }
      }

      if (batchMode) {
        item {
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
              "已选 ${selectedEncounterIds.size} 位",
              color = DoctorPalette.inkSoft,
              style = MaterialTheme.typography.labelMedium,
              modifier = Modifier.weight(1f)
            )
            Text(
              "全选本页",
              color = DoctorPalette.jade,
              style = MaterialTheme.typography.labelMedium,
              modifier = Modifier.clickable {
                // Selects only the filtered rows shown within the current listLimit.
                selectedEncounterIds = filtered.take(listLimit).map { it.encounterId }.toSet()
              }
            )
          }
        }

        item {
          // Disabled until at least one row is selected; a tap only opens the confirm dialog.
          PrimaryButton(
            "标记随访完成 ${selectedEncounterIds.size} 位",
            enabled = selectedEncounterIds.isNotEmpty()
          ) { showConfirmDialog = true }
        }
        item { Spacer(Modifier.height(4.dp)) }
      }

      message?.let { m ->
        item {
          Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DoctorPalette.jadeSoft).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            Text(m, color = DoctorPalette.jade, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            // The note appears after any batch submit that produced pairs, whether the updates
            // succeeded or not.
            if (pendingPairs.isNotEmpty()) {
              Spacer(Modifier.size(8.dp))
              Text("已提交，不可撤销", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
          }
        }
      }

      // This empty state covers no data at all; the next one covers data hidden by the filter or
      // the query.
      if (s.followUps.isEmpty()) {
        item {
          SectionCard {
            EmptyState(
              Icons.Default.CalendarMonth, "暂无随访条目",
              "签署医案并勾选随访任务后，系统会按复诊计划生成到期提醒。",
              "去医案库", onGoToRecords
            )
          }
        }
      }
      if (s.followUps.isNotEmpty() && filtered.isEmpty()) {
        item {
          SectionCard {
            EmptyState(
              Icons.Default.CalendarMonth, "当前筛选下没有随访条目",
              "切换筛选或查看全部随访。",
              if (filter != 0) "查看全部" else null,
              if (filter != 0) ({ filter = 0 }) else null
            )
          }
        }
      }

      val shown = filtered.take(listLimit)
      // Rows are keyed by encounter id, and LazyColumn needs those keys to be unique within
      // `shown`.
      items(shown, key = { it.encounterId }) { fu ->
        val key = fu.encounterId
        val isChecked = key in selectedEncounterIds
        val stage = followupStageOf(fu)
        // The card body tap and the checkbox both call this toggle, which adds the key to the set
        // or removes it.
        FollowupCard(stage = stage, selectable = batchMode, checked = isChecked, onToggle = { c -> selectedEncounterIds = if (c) selectedEncounterIds + key else selectedEncounterIds - key }, onClick = { onOpenPatient(fu.encounterId) }) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // The first matching case wins: red flag, then due, then 3 days or fewer, then all
            // tasks done. `all` on an empty task list is true, so a follow-up with no tasks and
            // more than 3 days left gets the jade dot.
            Box(Modifier.size(12.dp).clip(RoundedCornerShape(6.dp)).background(
              when {
                fu.redFlag -> DoctorPalette.risk
                fu.remainDays <= 0 -> DoctorPalette.gold
                fu.remainDays <= 3 -> DoctorPalette.gold.copy(alpha = 0.7f)
                fu.tasks.all { it.done } -> DoctorPalette.jade
                else -> DoctorPalette.inkFaint
              }
            ))
            Spacer(Modifier.size(8.dp))
            Text(fu.patientName, color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            StatusPill(if (fu.remainDays <= 0) "已到期" else "剩余 ${fu.remainDays} 天",
              if (fu.remainDays <= 0) PillTone.Gold else PillTone.Info)
          }
          if (fu.redFlag) Text("存在必须识别的急重症提示，等同症状必须去线下门诊。", color = DoctorPalette.risk, style = MaterialTheme.typography.bodySmall)
          if (fu.adverseReaction) Text("随访结局提示不良反应/停药/自诉反晕，请主动追问。", color = DoctorPalette.gold, style = MaterialTheme.typography.bodySmall)
          // Shows the last done task in list order; nothing appears if no task is done.
          fu.tasks.lastOrNull { it.done }?.title?.let { Text("最近随访：$it", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
          Text(fu.encounterId, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
      }

      // Each tap raises the limit by 50. For example, with 120 matches, taps show 100 and then all
      // 120, and the button goes away.
      if (filtered.size > listLimit) {
        item {
          GhostButton("加载更多（已显示 $listLimit / ${filtered.size}）") { listLimit += 50 }
        }
      }
      item { Spacer(Modifier.height(8.dp)) }
    }
    }
  }

  if (showConfirmDialog) {
    // Built from all follow-ups, not only the filtered rows, so the selection counts even if a
    // later filter hides some of them.
    val selectedFollowUps = s.followUps.filter { it.encounterId in selectedEncounterIds }
    val totalUndone = selectedFollowUps.sumOf { fu -> fu.tasks.count { !it.done } }
    SecureAlertDialog(
      onDismissRequest = { showConfirmDialog = false },
      confirmButton = {
        TextButton(onClick = {
          showConfirmDialog = false
          val pairs = selectedFollowUps.flatMap { fu ->
            fu.tasks.filter { !it.done }.map { t -> fu.encounterId to t.id }
          }
          val results = if (pairs.isEmpty()) emptyList() else pairs.map { vm.setFollowUpTaskDone(it.second, true) }
          if (pairs.isNotEmpty()) {
            // One call is made per undone task, run in order on this thread. A non-null result is
            // treated as an error text. For example, 2 patients with 3 and 1 undone tasks make 4
            // calls, and if one fails the banner shows "1 项更新失败" with the first error.
            pendingPairs = pairs
            val errs = results.filterNotNull()
            message = if (errs.isEmpty()) "已将 ${selectedFollowUps.size} 位患者的 ${pairs.size} 项随访任务标记完成"
            else "${errs.size} 项更新失败：${errs.first()}"
          } else {
            // Reached when every selected task was already done. Either way, the selection is then
            // cleared and batch mode ends.
            message = "没有需要标记的任务，可能已由其他入口完成"
          }
          selectedEncounterIds = emptySet()
          batchMode = false
        }) { Text("确认标记") }
      },
      dismissButton = {
        TextButton(onClick = { showConfirmDialog = false }) { Text("取消") }
      },
      title = { Text("批量标记随访完成") },
      text = {
        Text("将为 ${selectedFollowUps.size} 位患者标记 $totalUndone 项未完成任务。仅在已电话确认患者完成后使用；操作会立即同步到患者随访并影响完成率。")
      }
    )
  }
}

/** Where a follow-up stands, as its card badge shows it. */
private enum class FollowupStage(val label: String, val tone: PillTone) {
  /**
   * Each stage carries the label and tone that `FollowupCard` shows in its badge.
   */
  DONE("已完成", PillTone.Jade),
  DUE("已到期", PillTone.Gold),
  SOON("7 天内", PillTone.Info),
  OPEN("随访中", PillTone.Neutral),
}

// Completed needs at least one task and all of them done, as filter 3 does; then due, then within 7 days.
private fun followupStageOf(fu: FollowUp): FollowupStage = when {
  fu.tasks.isNotEmpty() && fu.tasks.all { it.done } -> FollowupStage.DONE
  fu.remainDays <= 0 -> FollowupStage.DUE
  // Worked cases: remainDays 0 gives DUE, 5 gives SOON and 8 gives OPEN. An overdue follow-up with
  // all tasks done still shows DONE.
  fu.remainDays <= 7 -> FollowupStage.SOON
  else -> FollowupStage.OPEN
}

// A follow-up card: in batch mode a tap toggles the check box, otherwise it opens the row.
@Composable
private fun FollowupCard(
  stage: FollowupStage,
  selectable: Boolean,
  checked: Boolean,
  onToggle: (Boolean) -> Unit,
  onClick: () -> Unit,
  content: @Composable ColumnScope.() -> Unit,
) {
  // The whole card is the click target, so in batch mode a body tap never opens the patient.
  SectionCard(modifier = Modifier.clickable { if (selectable) onToggle(!checked) else onClick() }) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The checkbox only shows in batch mode and passes its new value straight to `onToggle`.
      if (selectable) Checkbox(checked = checked, onCheckedChange = onToggle)
      StatusPill(stage.label, stage.tone)
    }
    // The caller's rows are drawn below the badge row, inside the same card.
    content()
  }
}
