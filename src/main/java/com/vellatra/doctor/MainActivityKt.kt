/*
 * Two Compose screens: a lock screen that asks for the account password again before the app
 * resumes, and a static notice for a build with no production backend. The lock screen keeps the
 * typed password, an error message and a busy flag in remembered state. The verify button runs
 * DoctorViewModel.unlock off the main thread, then either clears the field and calls onUnlocked or
 * shows the returned message.
 */
package com.vellatra.doctor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.security.SensitiveClipboard
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onUnlocked runs both after a successful unlock and after logout; nothing passed to it tells the
 * two paths apart.
 */
@Composable
internal fun SessionLockScreen(
    model: DoctorViewModel,
    onUnlocked: () -> Unit,
) {
    // Held with remember, so the typed text survives recomposition; it is cleared explicitly on
    // success.
    var password by remember { mutableStateOf("") }
    // Null means no message; every edit to the field resets it to null so a stale error does not
    // linger.
    var error by remember { mutableStateOf<String?>(null) }
    // True while unlock runs; it disables the verify button and swaps its label, so repeated taps
    // cannot start a second unlock.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "会话已锁定",
            color = DoctorPalette.ink,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "为保护患者数据，应用退到后台超过 5 分钟需重新核验账号密码；锁屏期间不展示任何患者信息。",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(20.dp))
        OutlinedTextField(
            value = password,
            onValueChange = {
                password = it
                error = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("账号密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        // The message and its spacer are composed only when error is non-null.
        error?.let {
            Text(it, color = DoctorPalette.risk, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
        }
        // A blank password is rejected locally and never reaches the model; for example "  " sets
        // the prompt and returns without setting busy.
        PrimaryButton(
            text = if (busy) "正在核验…" else "重新验证",
            enabled = !busy,
            onClick = {
                if (password.isBlank()) {
                    error = "请输入账号密码"
                    return@PrimaryButton
                }
                busy = true
                scope.launch {
                    // unlock runs on Dispatchers.IO; its result is read as null for success, or as
                    // the error text to show.
                    val message = withContext(Dispatchers.IO) {
                        model.unlock(password)
                    }
                    // After withContext returns, the coroutine is back on the scope's dispatcher,
                    // so state is updated there; busy is reset before either branch.
                    busy = false
                    if (message == null) {
                        // The field is emptied before leaving, so the password does not stay in
                        // remembered state.
                        password = ""
                        onUnlocked()
                    } else {
                        error = message
                    }
                }
            },
        )
        Spacer(Modifier.height(6.dp))
        // The clipboard is cleared with the current context before logout, then onUnlocked
        // dismisses the lock screen.
        GhostButton(
            text = "退出登录",
            onClick = {
                SensitiveClipboard.clear(context)
                model.logout()
                onUnlocked()
            },
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "未签草稿保存在本机加密存储；退出登录会清除本机会话与草稿。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Static notice with no inputs or state; the version line reads name and code from BuildConfig.
 */
@Composable
internal fun ProductionNotConfigured() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "生产模式未接入机构后端",
            color = DoctorPalette.ink,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "当前构建为 doctor.demo=false。请先在 DoctorRepository 接入机构 API、CA 签名与药典校验，再开放登录。",
            modifier = Modifier.padding(top = 10.dp),
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "版本 ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            modifier = Modifier.padding(top = 16.dp),
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
