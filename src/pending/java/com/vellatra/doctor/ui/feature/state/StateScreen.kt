package com.vellatra.doctor.ui.feature.state

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.OpsDomain
import com.vellatra.doctor.data.OpsProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun FourExamStats(done: Int, encounter: Encounter, profile: OpsProfile?) {
    // Each tile takes weight 1, so the three split the row evenly.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        StatTile("$done/${encounter.fourExam.size}", "四诊已采", Modifier.weight(1f))
        // A missing profile shows "—" in neutral; otherwise Jade needs all four domains ready, so
        // 3 ready shows "3/4" in Gold.
        StatTile(
            value = if (profile == null) "—" else "${profile.readyDomainCount}/4",
            label = if (profile == null) "四域未建立" else "四域就绪",
            modifier = Modifier.weight(1f),
            tone = if (profile == null) PillTone.Neutral
            else if (profile.readyDomainCount >= 4) PillTone.Jade else PillTone.Gold,
        )
        // Any gap at all turns the tile to Risk; only zero gaps shows Jade.
        StatTile(
            value = if (profile == null) "—" else profile.gapDomains.size.toString(),
            label = "证据缺口",
            modifier = Modifier.weight(1f),
            tone = if (profile == null) PillTone.Neutral
            else if (profile.gapDomains.isEmpty()) PillTone.Jade else PillTone.Risk,
        )
    }
    Spacer(Modifier.height(6.dp))
    // 显式声明：本页不显示评分，只陈述证据边界
    Text(
        "三层结论只由服务端按批准路径生成；本页不显示未经证据支持的评分。",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
    )
}

@Composable
private fun RowScope.FourExamStatus(done: Int, encounter: Encounter) {
    // Jade only when every entry is usable; 3 of 4 stays Gold.
    StatusPill("$done/${encounter.fourExam.size} 可用",
        if (done == encounter.fourExam.size) PillTone.Jade else PillTone.Gold)
}

/** 补采单发送按钮；发送中禁用 */
@Composable
private fun SupplementSubmitButton(
    selected: MutableState<Set<String>>,
    scope: CoroutineScope,
    model: DoctorViewModel,
    encounterId: String,
    sending: MutableState<Boolean>,
    warning: MutableState<String>,
    resultState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    TextButton(
        onClick = remember(selected, scope, model, encounterId) { {
            sendSupplement(scope, selected, warning, sending, model, encounterId, resultState, errorState)
        } },
        enabled = !readSending(sending),
    ) { Text(if (readSending(sending)) "发送中…" else "发送补采单") }
}

/** 领域集非空才发送；否则提示选择 */
private fun sendSupplement(
    scope: CoroutineScope,
    selected: MutableState<Set<String>>,
    warning: MutableState<String>,
    sending: MutableState<Boolean>,
    model: DoctorViewModel,
    encounterId: String,
    resultState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    // An empty selection only sets the warning and returns, so sending is never set and nothing is
    // launched.
    if (selected.value.isEmpty()) {
        // 本端拒绝：点发送却不选域，界面必须说出来
        warning.value = "请至少选择一项需要补采的证据"
        return
    }
    // Set before the coroutine starts so the button turns disabled on this frame and a quick
    // second tap cannot send the form twice.
    sending.value = true
    scope.launch {
        submitSupplement(model, encounterId, selected, resultState, sending, errorState, warning)
    }
}

private fun readWarning(state: MutableState<String>): String = state.value

private fun readSending(state: MutableState<Boolean>): Boolean = state.value

private fun writeSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** 标记已展开，再执行点击回调 */
private fun markAndRun(onClick: () -> Unit, state: MutableState<Boolean>) {
    // Expanded is written first so the callback already sees the expanded state.
    writeExpanded(state, true)
    onClick()
}

/** 补采切换单个域：已选则移除，未选则加入 */
private fun toggleDomain(
    checked: Boolean,
    domain: OpsDomain,
    selected: MutableState<Set<String>>,
) {
    // checked means the domain is already selected, so a check removes it and a second tap adds it
    // back; a new set is assigned each time so the state sees the change, and adding the same name
    // twice leaves one entry.
    selected.value = if (checked) selected.value - domain.name
    else selected.value + domain.name
}

private fun readDraft(state: MutableState<String>): String = state.value
private fun readShowAdvanced(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowAdvanced(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSelectedDomains(state: MutableState<Set<String>>): Set<String> = state.value
