/*
 * Renders the clinician sign-in form and drives its submission. Fields and the terms checkbox
 * write into local Compose state, and submit() validates that state. Only when all four checks
 * pass does it launch a coroutine that calls the private signIn helper on the IO dispatcher.
 * signIn passes the form values plus the organisation constant to DoctorViewModel.login and
 * returns its String, which is shown as the login error; null clears it. The submitting flag is
 * raised before the launch and lowered after the call returns, and it disables the primary button
 * in between.
 */
package com.vellatra.doctor.ui.feature.auth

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.BrandLogo
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown under the header and also passed by signIn as the organisation argument of vm.login, so
 * both always use the same value.
 */
private const val ORG = "安和堂中医门诊"

@Composable
fun LoginScreen(vm: DoctorViewModel) {
    // rememberSaveable keeps these values across configuration changes. The password, loginError
    // and submitting further down use plain remember, so they reset when the screen is recreated.
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var cert by rememberSaveable { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var roleIndex by rememberSaveable { mutableStateOf(0) } // 0 大师 1 学徒 2 药师
    var agreed by rememberSaveable { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }
    var nameErr by rememberSaveable { mutableStateOf<String?>(null) }
    var phoneErr by rememberSaveable { mutableStateOf<String?>(null) }
    var pwdErr by rememberSaveable { mutableStateOf<String?>(null) }
    var agreeErr by rememberSaveable { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Derived on every recomposition from roleIndex. 0 maps to MASTER, 1 to APPRENTICE, and any
    // other value, such as 2, falls through to PHARMACIST. ADMIN is never produced here.
    val role = when (roleIndex) {
        0 -> DoctorRole.MASTER
        1 -> DoctorRole.APPRENTICE
        else -> DoctorRole.PHARMACIST
    }

    fun fillDemo(r: DoctorRole) {
        nameErr = null
        phoneErr = null
        pwdErr = null
        agreeErr = null
        roleIndex = when (r) {
            DoctorRole.ADMIN, DoctorRole.MASTER -> 0
            DoctorRole.APPRENTICE -> 1
            DoctorRole.PHARMACIST -> 2
        }
        name = when (r) {
            DoctorRole.ADMIN -> "超级管理员"
            DoctorRole.MASTER -> "沈知远"
            DoctorRole.APPRENTICE -> "陆行舟"
            DoctorRole.PHARMACIST -> "林药香"
        }
        phone = when (r) {
            DoctorRole.ADMIN -> "13800000000"
            DoctorRole.MASTER -> "13800000001"
            DoctorRole.APPRENTICE -> "13800000002"
            DoctorRole.PHARMACIST -> "13800000003"
        }
        cert = when (r) {
            DoctorRole.ADMIN -> "ADMIN-13800000000"
            DoctorRole.MASTER -> "1101XXXX0001"
            DoctorRole.APPRENTICE -> "1101XXXX0002"
            DoctorRole.PHARMACIST -> "PH-XXXX0003"
        }
    }
    fun selectDemoRole(index: Int) {
        roleIndex = index
        fillDemo(
            when (index) {
                0 -> DoctorRole.MASTER
                1 -> DoctorRole.APPRENTICE
                else -> DoctorRole.PHARMACIST
            }
        )
    }

    // Every check runs before any early return, so all failing fields get their messages in one
    // pass instead of one at a time.
    fun submit() {
        loginError = null
        // isBlank rejects whitespace-only input, so a name of three spaces fails while an
        // untrimmed " a " passes.
        nameErr = if (name.isBlank()) "请填写与执业证一致的姓名" else null
        // Both length and digits are checked. For example, "1380000" fails on length 7, and any
        // non-digit character fails even when the length is 11.
        phoneErr = if (phone.length != 11 || phone.any { !it.isDigit() }) "请输入 11 位手机号" else null
        pwdErr = if (pwd.isBlank()) "请输入账号密码" else null
        agreeErr = if (!agreed) "请先阅读并同意医疗服务与隐私条款" else null
        // Returns from submit when any error is non-null, so the coroutine below only starts for
        // fully valid input.
        listOfNotNull(nameErr, phoneErr, pwdErr, agreeErr).takeIf { it.isNotEmpty() }?.let { return }

        // Set synchronously before launching so that the button disables itself on the next frame
        // and a second tap cannot start a parallel sign-in.
        submitting = true
        // The scope belongs to this composition, so the launched work is cancelled if the screen
        // leaves composition. The assignments after withContext run back on the launching context.
        scope.launch {
            val error = withContext(Dispatchers.IO) {
                // A blank certificate number becomes null here, and signIn then turns null into
                // "". Whitespace-only input such as "  " therefore reaches login as "", while a
                // non-blank value is passed untrimmed.
                signIn(vm, role, name, phone, cert.ifBlank { null }, pwd)
            }
            // A null result from a successful login clears any earlier message.
            loginError = error
            submitting = false
        }
    }

    // verticalScroll comes before statusBarsPadding, so the inset padding lies inside the scrolled
    // content and scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
    ) {
        /* 墨玉顶缘 + 金箔眉题 */
        Column(Modifier.fillMaxWidth().background(DoctorPalette.jade)) {
            Box(contentAlignment = Alignment.TopStart) {
                Column(Modifier.padding(horizontal = 22.dp, vertical = 22.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BrandLogo(34)
                        Spacer(Modifier.size(10.dp))
                        Column {
                            Text(
                                "安和堂管理后台",
                                color = DoctorPalette.goldOnDark,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Text(
                                "稳态健康管理后台",
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                    Text(
                        "国医大师 / 跟诊学徒 / 药师", color = Color.White,
                        style = MaterialTheme.typography.displaySmall
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "账号由机构开通并完成执业资质核验，登录后仅进入本人授权范围。",
                        color = DoctorPalette.onDarkStrong,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // A 1dp divider at 18% white that separates the header band from the form.
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.18f)))
        }

        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Verified, null, modifier = Modifier.size(16.dp), tint = DoctorPalette.jade)
                Spacer(Modifier.size(6.dp))
                Text(
                    ORG, color = DoctorPalette.inkSoft,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Editing clears the name error immediately, so the message stays visible only until
            // the user changes the field.
            DoctorField(
                "姓名", name, placeholder = "与执业证一致", error = nameErr,
                onValueChange = {
                    name = it
                    nameErr = null
                })
            // Input is reduced to digits and cut to 11 characters. For example, pasting
            // "138-0000-0000 9" leaves the first 11 digits, "13800000000".
            DoctorField(
                "手机号", phone, placeholder = "11 位手机号", numeric = true, error = phoneErr,
                onValueChange = {
                    phone = it.filter(Char::isDigit).take(11)
                    phoneErr = null
                })
            // No error parameter and no check in submit, so any text, including none, is accepted.
            DoctorField(
                "执业证号（选填）", cert, placeholder = "管理员可留空",
                onValueChange = { cert = it })
            Text(
                "账号资质以机构备案为准，此处不校验执业证号。",
                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall
            )
            // password = true is forwarded to DoctorField. As with the name field, typing clears
            // its error.
            DoctorField(
                "账号密码", pwd, placeholder = "机构分配的医生账号密码", password = true, error = pwdErr,
                onValueChange = {
                    pwd = it
                    pwdErr = null
                })

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checking the box clears agreeErr, while unchecking leaves it unset until the
                // next submit re-evaluates agreement.
                Checkbox(
                    checked = agreed,
                    onCheckedChange = {
                        agreed = it
                        if (it) agreeErr = null
                    },
                    colors = CheckboxDefaults.colors(checkedColor = DoctorPalette.jade)
                )
                Text(
                    "我已阅读并同意《医疗服务与隐私条款》《个人信息处理规则》",
                    color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall
                )
            }
            // Shown separately below the checkbox row because the checkbox has no error slot of
            // its own.
            agreeErr?.let { Text(it, color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall) }

            // Holds whatever String vm.login returned, and disappears when a new submit resets it
            // to null.
            loginError?.let {
                Text(it, color = DoctorPalette.risk, style = MaterialTheme.typography.labelMedium)
            }

            // The label and enabled state both follow submitting, so the button reads as busy and
            // ignores taps until the coroutine sets submitting back to false.
            PrimaryButton(
                if (submitting) "正在核验执业资质…" else "登录并核验执业资质",
                enabled = !submitting,
                onClick = { submit() })

            // The clip comes before background so that the fill takes the rounded shape. The
            // padding is applied last, so it sits inside the coloured area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(DoctorPalette.jadeSoft)
                    .padding(10.dp),
            ) {
                Icon(Icons.Default.Lock, null, modifier = Modifier.size(14.dp), tint = DoctorPalette.jade)
                Spacer(Modifier.size(6.dp))
                Text(
                    "登录与资质核验仅用于确认执业身份；不同机构数据默认隔离，跨机构会诊须显式邀请。",
                    color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall
                )
            }

            // A plain text notice that stretches to the full width, with extra space above it to
            // separate it from the info row.
            Text(
                "登录仅用于确认执业身份，不代替机构对医师资质的审核。",
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                color = DoctorPalette.inkFaint, fontWeight = FontWeight.Normal,
                style = MaterialTheme.typography.labelSmall
            )
            /* 免责提示 */
            Text(
                "本应用为医疗机构内部医师医案与随诊工具：不提供自动诊断、不自动开具处方；AI 仅做整理与检索，诊疗决策与签署由医师本人完成。",
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                color = DoctorPalette.inkFaint, fontWeight = FontWeight.Normal,
                style = MaterialTheme.typography.labelSmall
            )

        }
    }
}

/** 以填写的姓名、手机号、执业证号与密码登录本机构；返回错误文案，成功为 null。 */
private fun signIn(
    vm: DoctorViewModel,
    role: DoctorRole,
    name: String,
    phone: String,
    cert: String?,
    pwd: String,
): String? = vm.login(name, phone, cert ?: "", ORG, role, pwd)
