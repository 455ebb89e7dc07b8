package com.vellatra.doctor.ui.feature.p1

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.data.P1DemoStores

@RequiresApi(Build.VERSION_CODES.KITKAT)
@Composable
fun RefillTodoSection(context: Context) {
    var selected by remember { mutableStateOf<P1DemoStores.RefillRequest?>(null) }
    val versionTick = remember(selected) { mutableStateOf(0) }
    // Read from the local store only when versionTick.value changes. Other recompositions reuse
    // the cached list.
    val requests = remember(versionTick.value) { P1DemoStores.loadOpenAsDoctorList(context) }
    var decisionNote by remember { mutableStateOf("") }
    var approveFlag by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    Card(shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("待办：续方与退药申请（Demo）", style = MaterialTheme.typography.titleMedium)
            Text("患者端提交后写入本机；点此处处理 → 同意/拒绝 → 记录变更。无远程推送。", style = P1DemoUi.explainStyle())
            if (requests.isEmpty()) {
                Text("暂无待处理。（可在患者端「续方 / 退药申请」提交测试）", style = P1DemoUi.explainStyle())
            }
            for (req in requests) {
                // Any type other than "REFILL" is labelled as a return request.
                val label = if (req.type == "REFILL") "续方" else "退药"
                // Only the first 8 characters are shown. Shorter text is shown whole.
                Text("$label · ${req.medicineOrReason.take(8)}")
                // Selecting a request pre-sets the decision and clears any previous note
                Button(
                    onClick = { selected = req; approveFlag = false; decisionNote = "" },
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("拒绝 (Demo)") }
                Button(
                    onClick = { selected = req; approveFlag = true; decisionNote = "" },
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("同意 (Demo)") }
            }
            // Copied into a local val because a delegated var cannot be smart-cast. This lets sel
            // be used as non-null inside the block.
            val sel = selected
            if (sel != null) {
                Text("处理：${if (sel.type == "REFILL") "续方" else "退药"} · ${sel.id}", style = P1DemoUi.explainStyle())
                Text("药/原因: ${sel.medicineOrReason}", style = P1DemoUi.explainStyle())
                OutlinedTextField(
                    value = decisionNote,
                    onValueChange = { decisionNote = it },
                    label = { Text("备注（可选）") },
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(10.dp)
                )
                // approveFlag was fixed by the button used to select the request. This panel does
                // not change it.
                Text("同意续方/退药？（同意=是）", style = P1DemoUi.explainStyle())
                TextButton(
                    onClick = {
                        val err = P1DemoStores.decideRefill(context, sel.id, approveFlag, decisionNote)
                        if (err != null) message = err
                        else {
                            message = if (approveFlag) "已同意（本机记录）：请新建就诊或同路径续签，再审方。" else "已拒绝（仅本机记录）。"
                            // Clearing the selection hides the panel but keeps the result message
                            // on screen.
                            selected = null
                        }
                    }
                ) { Text("执行（写入本机记录）") }
                // Unlike a successful decision, closing also clears the message.
                Button(onClick = { selected = null; message = "" }, modifier = Modifier.fillMaxSize(), shape = RoundedCornerShape(10.dp)) { Text("关闭") }
            }
            if (message.isNotEmpty()) {
                Text(message, style = P1DemoUi.explainStyle(), modifier = Modifier.fillMaxSize())
            }
        }
    }
}

@RequiresApi(Build.VERSION_CODES.KITKAT)
@Composable
fun AppealTodoSection(context: Context) {
}
