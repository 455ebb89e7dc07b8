/*
 * Shows a full-screen dialog for choosing a formula or a herb from archives loaded on demand, and
 * hands the chosen item to the caller's callbacks. One integer tab decides which archive is
 * loaded, filtered by the saveable query and listed. When the query is blank, the formula tab also
 * adds favourite, recent and similar sections. Picking a formula goes through pickFormula, which
 * rewrites the recent-id queue in SharedPreferences and pushes the new string back into dialog
 * state so the recent section recomposes. tokensForComposition turns the caller's composition text
 * into herb-name tokens, and the similar section ranks formulas by how many of those tokens their
 * composition contains.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.Formula
import com.vellatra.doctor.data.FormulaArchive
import com.vellatra.doctor.data.Herb
import com.vellatra.doctor.data.HerbArchive

/**
 * composition is the text the caller has already written; when it is blank, tokensForComposition
 * returns nothing and the similar section stays empty. Only formula picks are recorded as recent,
 * while a herb pick just calls onPickHerb.
 */
@Composable
fun MateriaPickerDialog(
    composition: String = "",
    onDismiss: () -> Unit,
    onPickFormula: (Formula) -> Unit,
    onPickHerb: (Herb) -> Unit
) {
    // Tab and query survive configuration change through rememberSaveable, but the loaded lists
    // below use plain remember and are loaded again after recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) } // 0 方剂, 1 中药
    var query by rememberSaveable { mutableStateOf("") }
    // Null means the archive has not been loaded yet and shows the loading placeholder. A loaded
    // list is kept for the rest of the dialog's life, so switching back to a tab does not reload
    // it.
    var formulas by remember { mutableStateOf<List<Formula>?>(null) }
    var herbs by remember { mutableStateOf<List<Herb>?>(null) }
    val context = LocalContext.current
    // 最近选用：SharedPreferences 持久化（队列，最多8条）
    val prefs = remember { context.getSharedPreferences("doctor_materia", android.content.Context.MODE_PRIVATE) }
    // Holds comma-joined formula ids, newest first, as written by pickFormula. It is state so that
    // replacing it after a pick recomputes recentList.
    var recentIdsText by remember { mutableStateOf(prefs.getString("recent_formulas", "") ?: "") }
    // Favourite ids are read once, when the dialog enters composition; nothing in this dialog
    // writes fav_formulas.
    val favIds = remember { prefs.getStringSet("fav_formulas", emptySet())?.toSet() ?: emptySet() }

    // Keyed on tab, so each switch restarts the effect, and the null checks make each archive load
    // at most once per dialog.
    LaunchedEffect(tab) {
        if (tab == 0 && formulas == null) formulas = FormulaArchive.load(context)
        if (tab == 1 && herbs == null) herbs = HerbArchive.load(context)
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)
        ) {
            Column(Modifier.fillMaxSize()) {
                DoctorTopBar("方药库", "选方 / 选药写入方药，剂量与加减请自行核对", onDismiss)
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    // Switching tab clears the query, since the two tabs search different fields.
                    SegmentedPills(options = listOf("方剂", "中药"), selected = tab) { tab = it; query = "" }
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = MaterialTheme.typography.bodyMedium,
                            placeholder = { Text(if (tab == 0) "搜索方名 / 组成 / 主治" else "搜索药名 / 性味 / 主治", style = MaterialTheme.typography.bodySmall) },
                            leadingIcon = { Icon(Icons.Outlined.Search, null, tint = DoctorPalette.inkSoft) },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = DoctorPalette.card,
                                unfocusedContainerColor = DoctorPalette.card,
                                focusedBorderColor = DoctorPalette.jadeMid,
                                unfocusedBorderColor = DoctorPalette.line
                            )
                    )
                    Spacer(Modifier.height(8.dp))
                    // Trimmed, so a query of only spaces counts as empty and shows the unfiltered
                    // list plus the extra formula sections.
                    val q = query.trim()
                    if (tab == 0) {
                        val all = formulas
                        if (all == null) {
                            Column(Modifier.fillMaxSize().padding(16.dp)) { LoadingState("正在加载方剂…") }
                        } else {
                            // 相似方剂：按当前已写入的组成关键词粗匹配
                            val composeTokens = remember(composition) {
                                tokensForComposition(composition)
                            }
                            // 最近选用
                            val recentList = remember(all, recentIdsText) {
                                // Stored ids with no matching formula are dropped by mapNotNull
                                // before the first four are kept, so up to eight stored ids yield
                                // at most four rows.
                                recentIdsText.split(",").filter { it.isNotBlank() }
                                    .mapNotNull { id -> all.firstOrNull { it.id == id } }
                                    .take(4)
                            }
                            val favList = remember(all, favIds) {
                                all.filter { it.id in favIds }.take(6)
                            }
                            // Case-insensitive substring match on name, composition or indication,
                            // capped at 60 rows whether or not a query is set, so the unfiltered
                            // list shows only the first 60 formulas in archive order.
                            val filtered = remember(all, q) {
                                val arr = if (q.isEmpty()) all else all.filter {
                                    it.nameSimp.contains(q, ignoreCase = true) ||
                                        it.composition.contains(q, ignoreCase = true) ||
                                        it.indication.contains(q, ignoreCase = true)
                                }
                                arr.take(60)
                            }
                            // Each formula scores the number of tokens found in its composition.
                            // With tokens 麻黄, 桂枝 and 甘草, a formula containing 麻黄 and 甘草 scores 2,
                            // and one containing none of them is dropped. The stable sort keeps
                            // archive order among equal scores before four are kept.
                            val similar = remember(all, composeTokens) {
                                if (composeTokens.isEmpty()) emptyList() else all
                                    .map { f ->
                                        val hits = composeTokens.count { f.composition.contains(it) }
                                        f to hits
                                    }
                                    .filter { it.second > 0 }
                                    .sortedByDescending { it.second }
                                    .take(4)
                                    .map { it.first }
                            }
                            LazyColumn(
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // 收藏方剂
                                if (q.isEmpty() && favList.isNotEmpty()) {
                                    item { SectionLabel("收藏") }
                                    // Keys carry a section prefix because one formula can appear
                                    // in favourites, recents, similar and the full list at once,
                                    // and LazyColumn requires keys to be unique.
                                    items(favList.size, key = { "fav-" + favList[it].id }) { i ->
                                        val f = favList[i]
                                        PickRow(f.nameSimp, f.composition, "方剂") {
                                            // The recent queue is stored before the caller is told
                                            // of the pick, and the onStore lambda replaces
                                            // recentIdsText so the recent section reorders.
                                            pickFormula(f, prefs) { recentIdsText = it }
                                            onPickFormula(f)
                                        }
                                    }
                                }
                                if (q.isEmpty() && recentList.isNotEmpty()) {
                                    item { SectionLabel("最近选用") }
                                    items(recentList.size, key = { "recent-" + recentList[it].id }) { i ->
                                        val f = recentList[i]
                                        PickRow(f.nameSimp, f.composition, "方剂") {
                                            pickFormula(f, prefs) { recentIdsText = it }
                                            onPickFormula(f)
                                        }
                                    }
                                }
                                if (q.isEmpty() && similar.isNotEmpty()) {
                                    item { SectionLabel("相似方剂") }
                                    items(similar.size, key = { "similar-" + similar[it].id }) { i ->
                                        val f = similar[i]
                                        PickRow(f.nameSimp, f.composition, "方剂") {
                                            pickFormula(f, prefs) { recentIdsText = it }
                                            onPickFormula(f)
                                        }
                                    }
                                }
                                item { SectionLabel(if (q.isEmpty()) "全部方剂" else "搜索结果") }
                                // Unprefixed id keys rely on ids being unique within the archive.
                                items(filtered.size, key = { filtered[it].id }) { i ->
                                    val f = filtered[i]
                                    PickRow(f.nameSimp, f.composition, "方剂") {
                                        pickFormula(f, prefs) { recentIdsText = it }
                                        onPickFormula(f)
                                    }
                                }
                            }
                        }
                    } else {
                        val all = herbs
                        if (all == null) {
                            Column(Modifier.fillMaxSize().padding(16.dp)) { LoadingState("正在加载中药…") }
                        } else {
                            // Herb search matches name, alias or indications instead of
                            // composition, with the same 60-row cap.
                            val filtered = remember(all, q) {
                                val arr = if (q.isEmpty()) all else all.filter {
                                    it.nameSimp.contains(q, ignoreCase = true) ||
                                        it.alias.contains(q, ignoreCase = true) ||
                                        it.indications.contains(q, ignoreCase = true)
                                }
                                arr.take(60)
                            }
                            LazyColumn(
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                items(filtered.size, key = { filtered[it].id }) { i ->
                                    val h = filtered[i]
                                    // The herb row's subtitle shows indications, and the pick is
                                    // not recorded as recent.
                                    PickRow(h.nameSimp, h.indications, "中药") { onPickHerb(h) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Moves the picked id to the front of the queue. For example, with "a,b,c" stored, picking b gives
 * "b,a,c" and picking a new id d gives "d,a,b,c". The list is cut to eight ids, saved with apply,
 * and handed to onStore so in-memory state matches what was written.
 */
internal fun pickFormula(f: Formula, prefs: SharedPreferences, onStore: (String) -> Unit) {
    // Reads the stored string afresh rather than the dialog's state, and filters out the blank
    // entry that splitting an empty string produces.
    val cur = (prefs.getString("recent_formulas", "") ?: "").split(",").filter { it.isNotBlank() }.toMutableList()
    // Removing before inserting keeps each id in the queue at most once.
    cur.remove(f.id)
    cur.add(0, f.id)
    val newVal = cur.take(8).joinToString(",")
    prefs.edit().putString("recent_formulas", newVal).apply()
    onStore(newVal)
}

/** Writes the new recent-id string into the state the recent section reads. */
internal fun setRecentIds(recentIds: MutableState<String>, value: String) {
    recentIds.value = value
}

@Composable
private fun PickRow(title: String, subtitle: String, status: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DoctorPalette.card, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = DoctorPalette.ink, fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium)
            // Subtitles are cut to 60 characters and omitted when blank; weight(1f) on the column
            // leaves the pill its own width at the row's end.
            if (subtitle.isNotBlank()) Text(subtitle.take(60), color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.labelSmall)
        }
        StatusPill(status, PillTone.Neutral)
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
        color = DoctorPalette.gold,
        style = MaterialTheme.typography.labelMedium
    )
}

// 从组成串粗提关键药：按中文字符池搜
private fun tokensForComposition(c: String): List<String> {
    // Parenthesised notes go first, half- or full-width, so words inside them never survive as
    // tokens. Then quantities (numerals with their units) are blanked, then processing words. For example, "麻黄9g
    // 桂枝6g（去皮）" yields 麻黄 and 桂枝.
    if (c.isBlank()) return emptyList()
    // For "炙甘草6g", the bare-numeral branch blanks 6g and the processing list blanks 炙, leaving 甘草.
    // For "大枣十二枚", the numeral-plus-unit branch blanks 十二枚, leaving 大枣.
    val cleaned = c
        .replace(Regex("[（(][^）)]*[）)]"), " ")
        .replace(Regex("[0-9０-９一二三四五六七八九十半]+[兩两錢钱升合枚个個斤分銖铢勺撮把片條条只隻]|[0-9０-９]+[gG]?"), " ")
        .replace(Regex("各|等分|為末|为末|研|末|去皮|去心|炙|炒|炮|煅|煨|洗|切"), " ")
    // Splits on whitespace and on Chinese or ASCII list punctuation. It then keeps pieces of two
    // to five characters that lie entirely in the CJK Unified Ideographs range 0x4E00..0x9FFF, so
    // single characters and leftover Latin letters or digits are dropped. distinct removes
    // repeated herb names so one herb does not count twice in a formula's score.
    return cleaned.split(Regex("[\\s、，,；;。]+"))
        .map { it.trim() }
        .filter { it.length in 2..5 && it.all { ch -> ch.code in 0x4E00..0x9FFF } }
        .distinct()
}
