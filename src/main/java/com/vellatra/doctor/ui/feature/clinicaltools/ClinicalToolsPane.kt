/*
 * Loads the clinical tool catalog from ClinicalToolArchive and shows an entry screen as a
 * three-item lazy list: a header band with tool counts and the open button, a category card with
 * per-category counts, and a safety note. The load result lives in two remembered states, catalog
 * and error, and every count and the category card read from them. While catalog is null the
 * counts read 0 and the category card shows a loading or error line instead of rows. Opening the
 * toolbox is left to the caller through onOpenTools.
 */
package com.vellatra.doctor.ui.feature.clinicaltools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.data.ClinicalToolArchive
import com.vellatra.doctor.data.ClinicalToolCatalog

/**
 * 临床工具入口：展示工具分类与工具总览，点击进入临床工具箱。
 */
@Composable
fun ClinicalToolsEntryPane(onOpenTools: () -> Unit) {
    val context = LocalContext.current
    // A null catalog means either still loading or failed; error is set only on failure, which is
    // how the category card tells the two apart.
    var catalog by remember { mutableStateOf<ClinicalToolCatalog?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the load runs once per entry into composition, not on each recomposition.
    // Any exception from load lands in error, with a fixed fallback text when its message is null.
    LaunchedEffect(Unit) {
        runCatching { ClinicalToolArchive.load(context) }
            .onSuccess { catalog = it }
            .onFailure { error = it.message ?: "临床工具数据读取失败" }
    }

    // Falling back to an empty list lets the counts below render 0 before the load finishes. For
    // example, a catalog of 5 tools with 2 of kind "scale" and 1 "calculator" shows 5, 2 and 1.
    // Tools of other kinds appear only in the total.
    val tools = catalog?.tools.orEmpty()
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            HeroBand {
                Text(
                    "临床工具",
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "评估量表、医学计算器、检验参考、用药安全与指南速查；只做计算与参考，不写入患者医案。",
                    color = DoctorPalette.onDark,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    StatTile(
                        value = tools.size.toString(),
                        label = "项工具",
                        modifier = Modifier.weight(1f),
                        dark = true,
                    )
                    // Kinds are matched by exact string, so a tool whose kind differs only in case
                    // is left out of this tile.
                    StatTile(
                        value = tools.count { it.kind == "scale" }.toString(),
                        label = "量表",
                        modifier = Modifier.weight(1f),
                        tone = PillTone.Gold,
                        dark = true,
                    )
                    StatTile(
                        value = tools.count { it.kind == "calculator" }.toString(),
                        label = "计算器",
                        modifier = Modifier.weight(1f),
                        tone = PillTone.Info,
                        dark = true,
                    )
                }
                Spacer(Modifier.height(10.dp))
                GhostButton("进入临床工具箱", onClick = onOpenTools)
            }
        }
        item {
            SectionCard(
                title = "工具分类",
                trailing = {
                    Text(
                        "本地",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                },
            ) {
                // Rows appear only once the catalog is loaded; the index check puts spacing
                // between rows but not before the first.
                catalog?.categories?.forEachIndexed { index, category ->
                    if (index > 0) {
                        Spacer(Modifier.height(10.dp))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                category.name,
                                color = DoctorPalette.ink,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                category.description,
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Tools are counted by matching category.id. A tool whose category matches
                        // no listed category is left out of every row, though it still counts in
                        // the header total.
                        Text(
                            "${tools.count { it.category == category.id }} 项",
                            color = DoctorPalette.jade,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // This line shows only while there is no catalog: the error message in risk colour
                // after a failure, otherwise the loading text.
                if (catalog == null) {
                    Text(
                        error ?: "正在读取本地工具数据…",
                        color = if (error != null) DoctorPalette.risk else DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        item {
            // ClinicalToolsSafetyNote is an extension on LazyItemScope, so it can only be called
            // inside an item block like this one, and it passes that scope on to disclaimerBanner.
            ClinicalToolsSafetyNote()
        }
    }
}

/** 工具结果的使用边界提示（列表项）。 */
@Composable
fun LazyItemScope.ClinicalToolsSafetyNote() = ComposableSingletonsClinicalToolsPane.disclaimerBanner(this)
