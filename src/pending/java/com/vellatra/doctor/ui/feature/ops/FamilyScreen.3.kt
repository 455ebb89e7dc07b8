package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.OpsHandover

// Checklist of the conditions for handing care over to the family, one row per condition.
@Composable
private fun handoverChecks(
    stage: String,
    risk: String,
    nextReview: String,
    familyCount: Int,
    caregiverConfirmed: Boolean,
    handover: OpsHandover?,
) {
    // Needs an exact match on one of these two stages. Any other stage is "未满足", and its name goes
    // in the detail.
    val stageReady = stage == "维持跟踪" || stage == "阶段完成"
    val redFlagStatus = when (risk) {
        "关注" -> "待满足"
        "升级" -> "未满足"
        "平稳" -> "已满足"
        else -> "未评估"
    }
    val redFlagDetail = when (risk) {
        "关注" -> "当前需关注，尚未排除"
        "升级" -> "当前升级，先处理红旗信号"
        "平稳" -> "当前记录平稳"
        else -> "风险未评估"
    }
    // A null handover shows "未评估", while "未满足" is softened to "待满足". Any other status, including
    // an unrecognised one, counts as "已满足".
    val observationStatus = when {
        handover == null -> "未评估"
        handover.status == "未满足" -> "待满足"
        else -> "已满足"
    }
    // No registered family members yields "未评估" even when caregiverConfirmed is true, so the count
    // check must stay first.
    val caregiverStatus = when {
        familyCount == 0 -> "未评估"
        caregiverConfirmed -> "已满足"
        else -> "待满足"
    }
    val checks = listOf(
        Triple("阶段进入维持期", if (stageReady) "已满足" else "未满足", if (stageReady) stage else "当前 $stage，先完成阶段门槛"),
        Triple("关键观察窗口已复盘", observationStatus, "下次复盘 $nextReview"),
        Triple("家庭照护者已确认任务", caregiverStatus, if (familyCount == 0) "尚未登记家庭成员" else "$familyCount 位成员已登记"),
        Triple("红旗与急性期已排除", redFlagStatus, redFlagDetail),
    )
    // Tone is chosen by exact status text, so changing a status string above also changes its
    // colour. "未评估" falls through to Neutral.
    checks.forEach { (title, status, detail) ->
        val tone = when (status) {
            "已满足" -> PillTone.Jade
            "待满足" -> PillTone.Gold
            "未满足" -> PillTone.Risk
            else -> PillTone.Neutral
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(DoctorPalette.inkWash)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatusPill(status, tone)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                Text(detail, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    // This note is always shown, whatever the check results.
    Spacer(Modifier.height(8.dp))
    Text(
        "移交只表示干预主体下沉，不等于疾病好转或可以停用药物；红旗出现时暂停家庭移交。",
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DoctorPalette.goldSoft)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = DoctorPalette.gold,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Only the two listed statuses get Jade or Gold. Every other status, including an unknown one,
 * shows as Risk.
 */
private fun handoverTone(handover: OpsHandover): PillTone = when (handover.status) {
    "可下沉" -> PillTone.Jade
    "观察中" -> PillTone.Gold
    else -> PillTone.Risk
}
