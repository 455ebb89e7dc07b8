/*
 * Shows a scrolling overview of the capability catalog, grouped by status, with summary counts at
 * the top. CapabilityCatalog.grouped() supplies pairs of a status and its entries. The screen
 * derives three totals from those pairs, then emits one header card per group followed by a row
 * per entry. CapabilityRow renders each entry with its own status pill.
 */
package com.vellatra.doctor.ui.feature.capability

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.capability.CapabilityCatalog
import com.vellatra.doctor.core.capability.CapabilityEntry
import com.vellatra.doctor.core.capability.CapabilityStatus
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.tone

@Composable
fun CapabilityScreen(onBack: () -> Unit) {
    // Each element pairs a status (first) with its entry list (second). It is re-read on every
    // recomposition.
    val groups = CapabilityCatalog.grouped()
    // first{} throws NoSuchElementException when no pair matches, so grouped() must contain a pair
    // for each of AVAILABLE, DEMO and NOT_CONNECTED.
    val totAvailable = groups.first { it.first == CapabilityStatus.AVAILABLE }.second.size
    val totDemo = groups.first { it.first == CapabilityStatus.DEMO }.second.size
    val totNotConn = groups.first { it.first == CapabilityStatus.NOT_CONNECTED }.second.size

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "能力状态",
            subtitle = "可用 / 预览 / 未接入 · 与页面徽标同源",
            onBack = onBack,
            compact = false,
        )

        // weight(1f) gives the list all height left below the top bar, so only the list scrolls.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(
                    "长新功能前先看能力状态，避免把「预览」当成「真实」、把「未接入」当成「能用」。",
                    color = DoctorPalette.ink,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // All three tiles use weight(1f), so they split the row into equal thirds. With 5, 2
            // and 3 entries, the tiles read "5", "2" and "3".
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    StatTile(totAvailable.toString(),
                        "可用",
                        Modifier.weight(1f),
                        tone = PillTone.Jade)
                    StatTile(totDemo.toString(),
                        "预览",
                        Modifier.weight(1f),
                        tone = PillTone.Gold)
                    StatTile(totNotConn.toString(),
                        "未接入",
                        Modifier.weight(1f),
                        tone = PillTone.Risk)
                }
            }
            // Each group adds one header item and then one item per entry, in the order grouped()
            // returns.
            groups.forEach { (status, entries) ->
                item {
                    SectionCard(
                        title = status.label,
                        trailing = { StatusPill(entries.size.toString() + " 项", status.tone()) },
                        content = {
                            Text(
                                status.hint,
                                color = DoctorPalette.inkSoft,
                                style = MaterialTheme.typography.labelSmall
                            )
                        },
                    )
                }
                // LazyColumn rejects duplicate keys. Prefixing the status name keeps keys distinct
                // across groups, but routes must still be unique within one status.
                items(entries, key = { status.name + "-" + it.route }) { entry ->
                    CapabilityRow(entry)
                }
            }
            // Leaves 24dp of empty space after the last row.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * Lays out one entry as a title with its note beneath, followed by the entry's status pill.
 */
@Composable
private fun CapabilityRow(entry: CapabilityEntry) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Taking weight(1f) lets the text column fill the width the pill leaves, so long notes
        // wrap instead of pushing the pill away.
        Column(Modifier.weight(1f)) {
            Text(entry.title, color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(2.dp))
            Text(
                entry.note,
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.width(6.dp))
        // Uses the same status tone() as the group's header pill, so row and section colours
        // match.
        StatusPill(entry.status.label, entry.status.tone())
    }
}
