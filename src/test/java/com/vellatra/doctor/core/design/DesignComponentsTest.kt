/*
 * Renders SectionCard, with a StatusPill in its trailing slot, and SecureAlertDialog inside
 * DoctorTheme. It then checks that every text passed into their slots reaches the semantics tree,
 * the dialog's window included.
 */
package com.vellatra.doctor.core.design

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DesignComponentsTest {
    @get:Rule
    val compose = createComposeRule()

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
        // onNodeWithText requires exactly one match, so each text must appear once across the card
        // and the dialog.
        listOf("随访任务", "3 项", "今日到期", "打开会话？", "将进行身份与权限校验", "确认").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }
}
