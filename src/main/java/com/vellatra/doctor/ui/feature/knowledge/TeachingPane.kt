/*
 * Loads the teaching-text archive, lets the user narrow it with a free-text query and a book chip,
 * and shows the matches as a paged list of expandable cards. TeachingPane owns all the state. The
 * query, the book filter and the expanded card id are saved across recreation; the loaded list and
 * the page count `shown` are only remembered. Every filter change resets `shown` to one page.
 * AutoLoadTeaching and the trailing button both raise it one page at a time, never past the match
 * count. Each TeachingCard reveals its expanded body in fixed character chunks.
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.TeachingArchive
import com.vellatra.doctor.data.TeachingText
import java.util.concurrent.CancellationException

/**
 * Cards added per page. This is both the starting count and the step used by scroll-triggered and
 * button-triggered loading.
 */
private const val TEACH_PAGE = 20
/**
 * Characters of an expanded body revealed per step. For example, a 3,000-character text shows
 * 1,200, then 2,400, then 3,000 (capped at the length).
 */
private const val TEACH_CHUNK = 1_200

/**
 * initialQuery seeds the saved query only on first composition, because rememberSaveable is not
 * keyed on it, so later changes to the argument are not picked up.
 */
@Composable
fun TeachingPane(initialQuery: String = "") {
    // Null until a load succeeds, so it covers both the still-loading and the failed case; error
    // tells them apart.
    var all by remember { mutableStateOf<List<TeachingText>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping this counter restarts the LaunchedEffect below, which is how the retry action
    // reloads.
    var reload by remember { mutableIntStateOf(0) }
    var q by rememberSaveable { mutableStateOf(initialQuery) }
    var book by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, not saveable, so after recreation paging starts again at one page while the
    // query and book filter persist.
    var shown by remember { mutableIntStateOf(TEACH_PAGE) }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Runs on first composition and again on every retry. It clears the old error first, so the
    // pane shows the loading state instead of the stale failure while the new attempt runs.
    LaunchedEffect(reload) {
        error = null
        try {
            all = TeachingArchive.load(context)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the composition or restarting the effect
            // ends the coroutine instead of being shown as a load error.
            throw e
        } catch (e: Exception) {
            // A fixed message is used when the exception carries none.
            error = e.message ?: "公版教学篇目读取失败"
        }
    }

    // A local copy lets the compiler smart-cast to non-null; the delegated state property itself
    // cannot be smart-cast.
    val texts = all
    if (texts == null) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            error?.let { ErrorState("教学加载失败", it, onRetry = { reload++ }) }
                ?: LoadingState("正在加载教学篇目…")
        }
        // Nothing below composes until a load has succeeded.
        return
    }

    // Books appear in the order they first occur in the archive, which sets the chip order.
    val books = remember(texts) { texts.map { it.book }.distinct() }
    // Recomputed only when the data, query or book changes. A text must match the book filter AND
    // contain the trimmed query, case-insensitively, in its chapter, book name or body. A blank
    // query matches everything.
    val visible = remember(texts, q, book) {
        val query = q.trim()
        texts.filter { t ->
            val hitBook = book == null || t.book == book
            val hitQuery = query.isEmpty() ||
                t.chapter.contains(query, ignoreCase = true) ||
                t.book.contains(query, ignoreCase = true) ||
                t.textSimp.contains(query, ignoreCase = true)
            hitBook && hitQuery
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text(
                "三字经 · 濒湖脉学 · 药性赋，按原书章节分篇。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.gold,
            )
            Spacer(Modifier.height(6.dp))
            // Each edit resets the page count so the new match list starts from its first page.
            OutlinedTextField(
                value = q,
                onValueChange = {
                    q = it
                    shown = TEACH_PAGE
                },
                placeholder = {
                    Text(
                        "搜索现代白话经文...",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                leadingIcon = {
                    Icon(Icons.Default.Search, null, tint = DoctorPalette.inkFaint)
                },
                trailingIcon = {
                    if (q.isNotBlank()) {
                        IconButton(
                            onClick = {
                                q = ""
                                shown = TEACH_PAGE
                            },
                        ) {
                            Icon(Icons.Default.Close, "清空", tint = DoctorPalette.inkFaint)
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                textStyle = MaterialTheme.typography.bodyMedium,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = DoctorPalette.card,
                    unfocusedContainerColor = DoctorPalette.card,
                    focusedBorderColor = DoctorPalette.jadeMid,
                    unfocusedBorderColor = DoctorPalette.line,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The "all" chip clears the book filter and shows the full archive size rather
                // than the current match count.
                TeachChip(
                    label = "全部 ${texts.size}",
                    selected = book == null,
                    onClick = {
                        book = null
                        shown = TEACH_PAGE
                    },
                )
                // Each book chip counts that book's texts across the whole archive, ignoring the
                // query, so the numbers stay fixed while typing.
                books.forEach { b ->
                    val n = texts.count { it.book == b }
                    TeachChip(
                        label = "$b $n",
                        selected = book == b,
                        onClick = {
                            book = b
                            shown = TEACH_PAGE
                        },
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "匹配 ${visible.size} 篇 · 点击卡片展开 / 收起",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }

        // Receives the current match count and page count; its callback is the only path by which
        // scrolling raises shown.
        AutoLoadTeaching(listState = listState, total = visible.size, shown = shown) { next ->
            shown = next
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The empty state's action clears both the query and the book filter.
            if (visible.isEmpty()) {
                item {
                    EmptyState(
                        icon = Icons.Default.School,
                        title = "没有匹配的教学篇目",
                        message = "可更换关键词，或清除书名筛选后重试。",
                        actionLabel = "清除筛选",
                        onAction = {
                            q = ""
                            book = null
                        },
                    )
                }
            } else {
                // The distribution card is shown only on the completely unfiltered view, as an
                // extra item ahead of the cards.
                if (book == null && q.isBlank()) {
                    item {
                        KnowledgeDistributionCard(
                            title = "教学分布 · 按书名",
                            entries = remember(texts) { texts.map { it.book }.toDistribution() },
                            footer = "共 ${texts.size} 篇 · ${books.size} 种启蒙读物",
                        )
                    }
                }
                // Renders min(shown, matches) cards. With 45 matches that is 20, then 40, then 45.
                // Keys use the text id, so per-card state follows the text when filtering reorders
                // the list.
                items(minOf(shown, visible.size), key = { visible[it].id }) { i ->
                    val t = visible[i]
                    // Only one card is open at a time, because selectedId holds a single id.
                    // Tapping the open card sets it back to null.
                    TeachingCard(
                        text = t,
                        expanded = selectedId == t.id,
                        onToggle = {
                            selectedId = if (selectedId == t.id) null else t.id
                        },
                        onCopy = {
                            clipboard.setText(AnnotatedString("【${t.chapter}】${t.book}\n${t.textSimp}"))
                        },
                    )
                }
                // A manual fallback that adds the same page step as auto-loading, shown only while
                // matches remain hidden.
                if (shown < visible.size) {
                    item {
                        GhostButton(
                            text = "继续加载（已显示 ${minOf(shown, visible.size)} / ${visible.size}）",
                            onClick = { shown = minOf(shown + TEACH_PAGE, visible.size) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TeachChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip inverts to card-coloured semibold text on a jade background; the whole
    // padded, clipped area is clickable.
    Text(
        text = label,
        color = if (selected) DoctorPalette.card else DoctorPalette.inkSoft,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(DoctorShape.tag))
            .background(if (selected) DoctorPalette.jade else DoctorPalette.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/**
 * Collapsed, the card shows a one-line-ish preview of the body; expanded, it shows the body in
 * growing chunks plus copy controls. Tapping anywhere on the card toggles it.
 */
@Composable
private fun TeachingCard(
    text: TeachingText,
    expanded: Boolean,
    onToggle: () -> Unit,
    onCopy: () -> Unit,
) {
    // Keyed by text id and saved, so each text keeps its own reveal progress across recreation and
    // across collapsing and reopening.
    var visibleChars by rememberSaveable(text.id) { mutableIntStateOf(TEACH_CHUNK) }
    SectionCard(
        title = text.chapter,
        modifier = Modifier.clickable(onClick = onToggle),
        trailing = { StatusPill(text = text.book, tone = PillTone.Neutral) },
    ) {
        if (!expanded) {
            // The preview takes the first 90 characters, with line breaks turned into spaces, so
            // it stays on a single flowing line.
            Text(
                text.textSimp.take(90).replace('\n', ' ') + "…",
                style = MaterialTheme.typography.bodyMedium,
                color = DoctorPalette.ink,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "共 ${text.charCount} 字 · 点击展开",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        } else {
            Text(
                text.textSimp.take(visibleChars),
                style = MaterialTheme.typography.bodyMedium,
                color = DoctorPalette.ink,
            )
            // For a 3,000-character body at 1,200, the button reports 1,800 remaining. After two
            // taps visibleChars is 3,000 and the button disappears.
            if (visibleChars < text.textSimp.length) {
                Spacer(Modifier.height(6.dp))
                GhostButton(
                    text = "继续阅读（还剩 ${text.textSimp.length - visibleChars} 字）",
                    onClick = {
                        visibleChars = minOf(visibleChars + TEACH_CHUNK, text.textSimp.length)
                    },
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "共 ${text.charCount} 字 · 公版原文",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
            Spacer(Modifier.height(6.dp))
            // The copy action always puts the full body on the clipboard, prefixed with the
            // bracketed chapter and the book name, however much is currently revealed.
            GhostButton(text = "复制本篇", onClick = onCopy)
        }
    }
}

// Shows the next page once the list has scrolled to within three items of its end.
@Composable
private fun AutoLoadTeaching(
    listState: LazyListState,
    total: Int,
    shown: Int,
    onLoadMore: (Int) -> Unit,
) {
    // derivedStateOf reads the scroll layout but only notifies readers when the boolean flips. It
    // is rebuilt whenever the list, total or shown changes.
    val reachedTail by remember(listState, total, shown) {
        derivedStateOf {
            val layout = listState.layoutInfo
            val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
            // The item count includes the optional distribution card and the trailing button, not
            // just cards. For example, 20 cards plus both extras make 22 items, so the tail is
            // reached once index 19 is visible.
            layout.totalItemsCount > 0 && lastVisible >= layout.totalItemsCount - 3
        }
    }
    // Keyed on shown as well, so if the tail is still visible after a page is added, the effect
    // fires again. Pages keep loading until the tail scrolls out of view or everything is shown.
    LaunchedEffect(reachedTail, total, shown) {
        if (reachedTail && shown < total) {
            // Capped so shown never exceeds total; with 45 matches and 40 shown, the next value is
            // 45.
            onLoadMore(minOf(shown + TEACH_PAGE, total))
        }
    }
}
