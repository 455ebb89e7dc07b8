/*
 * Shows a searchable, book-filtered reader for the classical texts passed in, inside the knowledge
 * feature. ClassicTextsPane chooses between content, loading and error. ClassicList keeps the
 * query, chosen book and expanded entry in saveable state, derives the filtered list from them,
 * and feeds it to a LazyColumn one page of LIST_PAGE entries at a time as the user scrolls. Each
 * ClassicCard keeps its own script toggle and read-length state, keyed by entry id, while
 * ClassicList decides which single card is expanded. Changing the query or the book resets paging
 * and scrolls back to the top.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.ClassicText

// 列表每页显示的篇数，下滑到底再追加一页。
private const val LIST_PAGE = 30

// 展开阅读时每次追加显示的字数。
private const val READ_CHUNK = 1200

// 按朝代分布图的排列顺序。
private val DYNASTY_ORDER = listOf(
    "先秦", "汉", "晋", "南北朝", "隋", "唐", "宋", "金", "元", "明", "清", "民国", "日本", "朝鲜", "待考",
)

// 书名（底本用字）对应的作者、朝代说明，选中该书时显示。
private val BOOK_META = mapOf(
    "傷寒論" to "张仲景（东汉）· 宋本 22 篇",
    "金匱要略" to "张仲景（东汉）· 25 篇",
    "備急千金要方" to "孙思邈（唐）",
    "中藏經" to "旧题华佗（东汉），学界多认为成书于宋，属托名之作",
    "本草綱目" to "李时珍（明）",
)

/**
 * A non-null list wins over the loading and error flags, so a list that is already loaded stays on
 * screen during a reload. The error branch runs whenever the list is null and loading is false,
 * and it shows a fallback message when error is null.
 */
@Composable
fun ClassicTextsPane(
    list: List<ClassicText>?,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
) {
    when {
        list != null -> ClassicList(list)
        loading -> Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            LoadingState("正在加载经典原文…")
        }
        else -> Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            ErrorState("经典典籍加载失败", error ?: "未能读取内置典籍数据，请重试。", onRetry)
        }
    }
}

@Composable
private fun ClassicList(list: List<ClassicText>) {
    // Query, chosen book and expanded entry id use rememberSaveable, so they survive configuration
    // changes. Because selectedId holds a single value, at most one card is expanded at a time.
    var query by rememberSaveable { mutableStateOf("") }
    var selectedBook by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }

    // 按 list 缓存书名、计数与简体书名；filtered 仅在 list/query/书名筛选变化时重算。
    val books = remember(list) { list.map { it.book }.distinct() }
    // distinct() keeps books in the order they first appear in the list. counts maps each
    // traditional book name to its number of entries, so three entries of one book put 3 on its
    // chip.
    val counts = remember(list) { list.groupingBy { it.book }.eachCount() }
    // 书名繁→简映射（兜底用繁体）。
    val bookSimps = remember(list) { list.associate { it.book to it.bookSimp.ifBlank { it.book } } }
    // A query that trims to empty matches everything, so only the book filter applies. Otherwise
    // an entry matches if its chapter, book, volume or text, in either traditional or simplified
    // form, contains the trimmed query, ignoring case.
    val filtered = remember(list, query, selectedBook) {
        val q = query.trim()
        list.filter { t ->
            (selectedBook == null || t.book == selectedBook) &&
                (q.isEmpty() ||
                    t.chapter.contains(q, ignoreCase = true) ||
                    t.chapterSimp.contains(q, ignoreCase = true) ||
                    t.book.contains(q, ignoreCase = true) ||
                    t.bookSimp.contains(q, ignoreCase = true) ||
                    t.volume.contains(q, ignoreCase = true) ||
                    t.textSimp.contains(q, ignoreCase = true) ||
                    t.text.contains(q, ignoreCase = true))
        }
    }

    // 分页展示：筛选条件变化即重置，下滑到底再追加一页。
    var shownCount by remember(query, selectedBook) { mutableIntStateOf(LIST_PAGE) }
    val listState = rememberLazyListState()
    // 最后一个可见项距末尾不足 3 项即视为到底。
    val reachedEnd = remember(listState) {
        // derivedStateOf turns frequent layout updates into a boolean that only changes when the
        // threshold is crossed. For example, two distribution cards, 30 cards and the footer make
        // 33 items, so a last visible index of 30 or more counts as the end. An empty layout gives
        // -1 >= -3, which is true.
        derivedStateOf {
            val li = listState.layoutInfo
            val lastVisible = li.visibleItemsInfo.lastOrNull()?.index ?: -1
            lastVisible >= li.totalItemsCount - 3
        }
    }
    // The effect is keyed on shownCount as well, so after each page is added it runs again and
    // keeps appending while the end is still in view. For example, 75 matches grow from 30 to 60
    // to 75 and then stop. shownCount resets to LIST_PAGE when the raw query or the book changes,
    // even by a trailing space, but not when only the list changes.
    LaunchedEffect(reachedEnd.value, filtered.size, shownCount) {
        if (reachedEnd.value && shownCount < filtered.size) {
            shownCount = minOf(shownCount + LIST_PAGE, filtered.size)
        }
    }
    // 筛选条件变化后回到顶部，避免停留在上一个筛选的滚动位置。
    LaunchedEffect(query, selectedBook) {
        // When nothing matches, the only item is the empty state, so no scroll is attempted.
        if (filtered.isNotEmpty()) listState.scrollToItem(0)
    }

    // The header column sizes to its content, and the LazyColumn takes the remaining height
    // through weight.
    Column(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text(
                "经典原文 · 条文 / 方论 / 本草，非医案；保留底本标点与用字，未改写。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.gold,
            )
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                textStyle = MaterialTheme.typography.bodyMedium,
                placeholder = { Text("搜索书名、篇名或原文", style = MaterialTheme.typography.bodyMedium) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = DoctorPalette.card,
                    unfocusedContainerColor = DoctorPalette.card,
                    focusedBorderColor = DoctorPalette.jadeMid,
                    unfocusedBorderColor = DoctorPalette.line,
                ),
            )
            Spacer(Modifier.height(8.dp))
            // 书名多、可横滑。
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A book chip sets the filter to that book's traditional name, which is also the
                // key that BOOK_META uses.
                ClassicChip("全部 ${list.size}", selectedBook == null) { selectedBook = null }
                books.forEach { b ->
                    // chip 显示简体书名与该书篇数。
                    ClassicChip("${bookSimps[b] ?: b} ${counts[b] ?: 0}", selectedBook == b) { selectedBook = b }
                }
            }
            Spacer(Modifier.height(6.dp))
            // Only books listed in BOOK_META show an author line. With no book selected, the
            // lookup finds nothing and the line is skipped.
            BOOK_META[selectedBook]?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
                Spacer(Modifier.height(4.dp))
            }
            Text(
                "匹配 ${filtered.size} 篇",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (filtered.isEmpty()) {
                item {
                    EmptyState(
                        Icons.Default.MenuBook,
                        "没有匹配的典籍篇章",
                        "可更换关键词，或清除书名筛选后重试。",
                        "清除筛选",
                    ) {
                        // Clearing both filters also resets shownCount and starts the
                        // scroll-to-top effect, because both are keyed on query and selectedBook.
                        query = ""
                        selectedBook = null
                    }
                }
            } else {
                // The two distribution cards appear only in the unfiltered view. In that view they
                // also add two to the item count that reachedEnd measures.
                if (selectedBook == null && query.isBlank()) {
                    item {
                        // The card is built from each entry's simplified book name. Its footer
                        // counts distinct simplified names, which can be fewer than the chips if
                        // two traditional names share one simplified form.
                        val dist = remember(list) { list.map { it.bookSimp }.toDistribution() }
                        KnowledgeDistributionCard(
                            title = "典籍分布 · 按书名",
                            entries = dist,
                            footer = "共 ${list.size} 篇 · ${list.map { it.bookSimp }.distinct().size} 种古籍",
                        )
                    }
                    item {
                        // 按朝代计数后依 DYNASTY_ORDER 排列，只列出有篇目的朝代。
                        val counts = remember(list) { list.groupingBy { it.dynasty }.eachCount() }
                        // This counts map groups entries by dynasty and is separate from the book
                        // counts above. Dynasties missing from DYNASTY_ORDER are dropped, and the
                        // result follows DYNASTY_ORDER, not the size of the counts. For example,
                        // counts of 唐 3 and 宋 5 give [唐 to 3, 宋 to 5].
                        val dist = DYNASTY_ORDER.mapNotNull { d -> counts[d]?.let { d to it } }
                        KnowledgeDistributionCard(
                            "典籍分布 · 按朝代",
                            dist,
                            DYNASTY_ORDER.size,
                            "按成书年代排序 · 注疏本按注家年代计 · 待考为版本存疑",
                            sortDesc = false,
                        )
                    }
                }
                // 项数取 shownCount 与 filtered.size 的较小值，避免越界取值。
                items(minOf(shownCount, filtered.size), key = { filtered[it].id }) { i ->
                    val item = filtered[i]
                    // Entry ids serve as item keys, so they must be unique within filtered.
                    // Tapping the expanded card collapses it, and tapping another card moves the
                    // expansion there.
                    ClassicCard(item, selectedId == item.id) {
                        selectedId = if (selectedId == item.id) null else item.id
                    }
                }
                item {
                    // The footer compares against the filtered size, not the whole list.
                    Text(
                        text = if (shownCount < filtered.size)
                            "继续下滑加载更多 · 已显示 ${minOf(shownCount, filtered.size)} / ${filtered.size}"
                        else "已显示全部 ${filtered.size} 篇",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }
        }
    }
}

/**
 * Script choice and read length are saved under item.id, so they follow the entry rather than its
 * slot. They also persist while the card is collapsed and expanded again.
 */
@Composable
private fun ClassicCard(item: ClassicText, selected: Boolean, onClick: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // 0 = 简体整理，1 = 原文；按条 id 记忆。
    var scriptIndex by rememberSaveable(item.id) { mutableIntStateOf(0) }
    // 分段阅读：展开后先显示 READ_CHUNK 字，点“继续阅读”再追加。
    var shownChars by rememberSaveable(item.id) { mutableIntStateOf(READ_CHUNK) }
    // shownChars is shared by both scripts, whose lengths can differ. take() and the minOf clamp
    // below keep it within range when one text is shorter.
    val full = if (scriptIndex == 1) item.text else item.textSimp

    SectionCard(
        modifier = Modifier.clickable(onClick = onClick),
        title = item.chapterSimp.ifBlank { item.bookSimp.ifBlank { item.book } },
        trailing = {
            StatusPill(
                text = "${item.bookSimp.ifBlank { item.book }} · ${item.volume}",
                tone = PillTone.Neutral,
            )
        },
    ) {
        if (!selected) {
            // The preview joins lines with spaces and cuts the current script at 90 characters.
            Text(
                full.take(90).replace('\n', ' ') + "…",
                style = MaterialTheme.typography.bodyMedium,
                color = DoctorPalette.ink,
            )
            Spacer(Modifier.height(4.dp))
            // The count shown comes from item.charCount, not from the length of either displayed
            // text.
            Text(
                "共 ${item.charCount} 字 · 点击展开",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        } else {
            SegmentedPills(listOf("简体整理", "原文"), scriptIndex, Modifier) { scriptIndex = it }
            Spacer(Modifier.height(8.dp))
            Text(
                full.take(shownChars),
                style = MaterialTheme.typography.bodyMedium,
                color = DoctorPalette.ink,
            )
            // For example, a 3000-character text shows 1200, then 2400, then 3000 characters. The
            // button reports 1800 and then 600 remaining, and disappears after that.
            if (shownChars < full.length) {
                Spacer(Modifier.height(6.dp))
                GhostButton(
                    text = "继续阅读（还剩 ${full.length - shownChars} 字）",
                    onClick = { shownChars = minOf(shownChars + READ_CHUNK, full.length) },
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "共 ${item.charCount} 字 · 公版原文",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
            Spacer(Modifier.height(6.dp))
            // The button copies the whole text in the current script, with a title line, not just
            // the part shown so far.
            GhostButton(
                text = "复制本篇",
                onClick = {
                    clipboard.setText(
                        AnnotatedString(
                            "【${item.chapterSimp}】${item.bookSimp.ifBlank { item.book }} · ${item.volume}\n$full",
                        ),
                    )
                },
            )
        }
    }
}

/**
 * Modifier order matters here. Clipping before background and clickable keeps the fill and the
 * ripple inside the rounded shape, and putting padding last makes the whole pill tappable.
 */
@Composable
private fun ClassicChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        color = if (selected) DoctorPalette.card else DoctorPalette.inkSoft,
        modifier = Modifier
            .clip(RoundedCornerShape(DoctorShape.tag))
            .background(if (selected) DoctorPalette.jade else DoctorPalette.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
