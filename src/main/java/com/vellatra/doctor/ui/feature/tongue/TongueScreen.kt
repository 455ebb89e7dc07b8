package com.vellatra.doctor.ui.feature.tongue

import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.face.ImageCaptureScreen

/**
 * 舌象采集页。
 * 相机未接入，不输出舌象结论；展示影像授权、A03 采集任务状态、拍摄指引与下一步（问诊）。
 */
@Composable
fun TongueScreen(model: DoctorViewModel, encounterId: String, onBack: () -> Unit, onInterview: () -> Unit) =
    ImageCaptureScreen(
        model, encounterId, onBack, "舌象", "A03", "舌质与舌苔", "下一步：问诊", onInterview,
        ComposableSingletonsTongueScreenKt.cameraNotConnectedPill,
        ComposableSingletonsTongueScreenKt.threeViewsPill,
        ComposableSingletonsTongueScreenKt.shootingGuide,
        ComposableSingletonsTongueScreenKt.modelNotConnectedNotice,
    )
