/*
 * Holds the fixed pieces of the post-visit screen as composable lambdas stored in one object. Each
 * val is created once, so every access returns the same lambda instance. The receiver types set
 * where each piece can be placed: ColumnScope inside a Column, RowScope inside a Row,
 * LazyItemScope as a lazy list item, and no receiver anywhere.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.NoPermissionState
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.VisitStepper

/** PostVisitScreen — singletons and mostly-stable composables */
internal object PostVisitScreenSingletons {
    /**
     * Tells an apprentice that they may not sign or prescribe. Confirming the record, the
     * diagnosis and signing the prescription are left to the licensed physician, while apprentices
     * may view the collected results and teaching notes.
     */
    val noPermissionSection: @Composable ColumnScope.() -> Unit = {
                NoPermissionState(
                    "学徒不得签署或开方",
                    "医案确认、辨证与处方签署由具备执业资质的医师本人完成；学徒可查看采集结果与教学批注。",
                )
            }
    /**
     * Puts the visit stepper in a full-width box with the paper background and 6 dp of vertical
     * padding. The LazyItemScope receiver limits it to use as a lazy list item.
     */
    val stickyHeaderStepper: @Composable LazyItemScope.() -> Unit = {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(DoctorPalette.paper)
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        VisitStepper(3)
                    }
                }
    /**
     * Status pills use Gold for the states that wait on the physician and Neutral for the
     * append-only rule below.
     */
    val pendingDoctorFillPill: @Composable RowScope.() -> Unit = { StatusPill("待医师填写", PillTone.Gold) }
    val appendOnlyPill: @Composable RowScope.() -> Unit = { StatusPill("只追加 · 不覆盖", PillTone.Neutral) }
    /**
     * Both spacers are the same 8 dp gap, but each is its own val and lambda instance.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }
    val spacerItemSecond: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }
    val publishWithRecordPill: @Composable RowScope.() -> Unit = { StatusPill("随医案签署发布", PillTone.Gold) }
    val awaitingConfirmPill: @Composable RowScope.() -> Unit = { StatusPill("待医师确认", PillTone.Gold) }
    val dispatchAfterSignPill: @Composable RowScope.() -> Unit = { StatusPill("签署后下达患者", PillTone.Gold) }
    val backToEditButtonText: @Composable RowScope.() -> Unit = { Text("返回修改") }
    val preSignCheckText: @Composable () -> Unit = { Text("签署前核对") }
    /**
     * Shows the three points to check before signing, in bodySmall: the facts match the original
     * records, the physician confirms the diagnosis and the formula, and a pharmacist reviews
     * allergies and interactions.
     */
    val checklistColumn: @Composable () -> Unit =                         {
                            Column(verticalArrangement = Arrangement.Top) {
                                Text("· 已确认事实与四诊原件一致", style = MaterialTheme.typography.bodySmall)
                                Text("· 辨证、治法与方药由本人确认", style = MaterialTheme.typography.bodySmall)
                                Text("· 过敏史与相互作用须由药师复核", style = MaterialTheme.typography.bodySmall)
                            }
                        }
    /**
     * Has the same label as backToEditButtonText but is a separate instance.
     */
    val backToEditButtonTextSecond: @Composable RowScope.() -> Unit = { Text("返回修改") }
    val preCorrectCheckText: @Composable () -> Unit = { Text("更正前核对") }
    val doneButtonText: @Composable RowScope.() -> Unit = { Text("完成") }
    /**
     * Confirms that a corrected version has been generated.
     */
    val correctedVersionText: @Composable () -> Unit = { Text("已生成更正版本") }
}
