package com.vellatra.doctor.core.design

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DesignComponentsTest {
    private val compose = createComposeRule()

    // The app manifest declares no ComponentActivity, which the compose rule launches.
    private val hostActivity = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Context>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity).around(compose)

    @Test
    fun dialogAndCardShowTheirTexts() {
        compose.setContent {
            DoctorTheme {
                SectionCard(title = "随访任务", trailing = { StatusPill("3 项", PillTone.Gold) }) { Text("今日到期") }
                SecureAlertDialog(
                    onDismissRequest = {},
                    confirmButton = { TextButton(onClick = {}) { Text("确认") } },
                    title = { Text("打开会话？") },
                    text = { Text("将进行身份与权限校验") },
                )
            }
        }
        listOf("随访任务", "3 项", "今日到期", "打开会话？", "将进行身份与权限校验", "确认").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }
}
