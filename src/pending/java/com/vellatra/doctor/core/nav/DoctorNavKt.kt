package com.vellatra.doctor.core.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import com.vellatra.doctor.core.design.DoctorPalette

// Screen shown when the remote service cannot be reached.
@Composable
private fun RemoteUnavailableScreen(
    message: String,
    onRetry: () -> Unit,
    onRelogin: () -> Unit,
    onBrowse: (() -> Unit)? = null,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("无法连接诊疗服务", color = DoctorPalette.ink, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        // The caller's message is shown as given, under the fixed heading.
        Text(
            message,
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "患者、处方与就诊记录已隐藏；公版知识库仍可离线浏览。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(16.dp))
        // Clip comes before background so the jade fill gets the rounded corners. Clickable sits
        // outside padding, so the whole padded area takes taps.
        Text(
            "重试",
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(DoctorPalette.jade)
                .clickable { onRetry() }
                .padding(horizontal = 28.dp, vertical = 12.dp),
            color = androidx.compose.ui.graphics.Color.White,
            style = MaterialTheme.typography.labelLarge,
        )
        // The browse action shows only when the caller passes a callback; with the default null,
        // the button and its spacer are left out.
        if (onBrowse != null) {
            Spacer(Modifier.height(12.dp))
            // Even without a background, the clip keeps the press ripple inside the rounded shape.
            Text(
                "浏览公版知识库",
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onBrowse() }
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                color = DoctorPalette.jade,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Re-login uses softer colour and a smaller style than retry, so retry stays the main
        // action.
        Text(
            "退出登录并重新登录",
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable { onRelogin() }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
