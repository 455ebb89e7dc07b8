/*
 * Shows one case from FamousCaseArchive in full and suggests related cases. A LaunchedEffect keyed
 * on the case id and a retry counter loads the brief list, then the case, into remembered state.
 * The body then picks one of three views: a spinner, an error or empty notice, or a scrolling
 * column. The column holds the header, theory tags, text, herb and formula pills and up to three
 * similar cases. Similar cases are ranked from the briefs by shared herb and formula terms, and
 * tapping one passes its id to onOpenCase. The top bar's copy action puts the case's source line,
 * title and text on the clipboard.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.IconBadge
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.hanVariantFamily
import com.vellatra.doctor.data.ArchivedCase
import com.vellatra.doctor.data.CaseBrief
import com.vellatra.doctor.data.CaseTheory
import com.vellatra.doctor.data.FamousCaseArchive

import java.util.concurrent.CancellationException

@Composable
fun FamousCaseDetailScreen(caseId: String, onBack: () -> Unit, onOpenCase: (String) -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var case by remember { mutableStateOf<ArchivedCase?>(null) }
    var cases by remember { mutableStateOf<List<CaseBrief>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this re-keys the LaunchedEffect below and forces a fresh load; the error view's
    // retry button is the only place it changes.
    var reloadTick by remember { mutableIntStateOf(0) }

    // A change of caseId or reloadTick cancels the running load and starts a new one. case and
    // cases are not cleared first, so the previous values stay visible until they are replaced.
    LaunchedEffect(caseId, reloadTick) {
        loading = true
        error = null
        try {
            // The briefs load before the case. If the briefs call throws, loadCase is skipped and
            // case keeps its previous value, which is null on the first load.
            cases = FamousCaseArchive.briefs(context)
            case = FamousCaseArchive.loadCase(context, caseId)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Exceptions without a message fall back to a fixed load-failure text.
            error = e.message ?: "古籍原文读取失败"
        } finally {
            // Runs on success, failure and cancellation alike; a restarted effect sets loading
            // back to true on its first line.
            loading = false
        }
    }
    // case is a delegated state property and cannot be smart-cast. The local copy lets the lambdas
    // and the else branch below use the case as non-null.
    val c = case
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // With no case yet, the subtitle shows a fixed placeholder. Otherwise it shows book,
        // volume and category, each simplified field falling back to its original when blank.
        DoctorTopBar(
            title = "医案详情",
            subtitle = c?.let {
                "${it.bookSimp.ifBlank { it.book }} · ${it.volume} · ${it.categorySimp.ifBlank { it.category }}"
            } ?: "公版古籍",
            onBack = onBack,
            trailing = {
                if (c != null) {
                    Text(
                        "复制",
                        color = DoctorPalette.jade,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(DoctorShape.tag))
                            .clickable {
                                // The copied text prefers the simplified body and falls back to
                                // the original when the simplified body is blank.
                                val text = c.textSimp.ifBlank { c.text }
                                // Clipboard layout: a "book·volume·category" line, then the
                                // simplified title, then the body. The title has no blank
                                // fallback, unlike the other fields.
                                clipboard.setText(AnnotatedString("${c.bookSimp.ifBlank { c.book }}·${c.volume}·${c.categorySimp.ifBlank { c.category }}\n${c.titleSimp}\n$text"))
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
            },
        )
        when {
            // The spinner shows only while the brief list has never loaded or no case is on screen.
            // On later reloads a case already shown stays on screen until the new one arrives.
            loading && (cases == null || c == null) -> Column(Modifier.fillMaxSize().padding(16.dp)) { LoadingState("正在读取古籍医案…") }
            // Reached only when nothing is loading, or when briefs exist but no case does. A
            // recorded error gets a retry view; otherwise loadCase returned null and the not-found
            // view sends the user back.
            c == null -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                if (error != null) {
                    // An error raised while an earlier case is still shown never reaches this
                    // branch, because c is non-null and the content view wins.
                    ErrorState("医案读取失败", error!!, onRetry = { reloadTick++ })
                } else {
                    EmptyState(
                        icon = Icons.Default.MenuBook,
                        title = "医案不存在",
                        message = "该条目可能未收录或已被排除，请返回医案库重试。",
                        actionLabel = "返回医案库",
                        onAction = onBack,
                    )
                }
            }
            else -> {
                // weight(1f) gives the scroll area the height left under the top bar, so
                // verticalScroll has a bounded height.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CaseHeader(c)
                    CaseTags(c)
                    CaseText(c)
                    // The herb card is left out entirely when no herbs were matched; the formula
                    // card below follows the same rule.
                    if (c.herbs.isNotEmpty()) {
                        SectionCard(title = "药物 · 词表匹配") {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                c.herbs.forEach { StatusPill(it, tone = PillTone.Jade) }
                            }
                        }
                    }
                    if (c.formulas.isNotEmpty()) {
                        SectionCard(title = "方剂 · 词表匹配") {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                c.formulas.forEach { StatusPill(it, tone = PillTone.Info) }
                            }
                        }
                    }
                    // If the briefs never loaded, orEmpty passes an empty list, and SimilarCases
                    // then draws nothing.
                    SimilarCases(c = c, cases = cases.orEmpty(), onOpenCase = onOpenCase)
                    Text(
                        "来源：中文维基文库公版古籍；原文未改写、未补全。引用、教学与发表前请核对通行本，不作为诊疗建议。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun CaseHeader(c: ArchivedCase) {
    SectionCard {
        Text(
            c.titleSimp,
            color = DoctorPalette.ink,
            style = MaterialTheme.typography.headlineSmall.copy(fontFamily = hanVariantFamily),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "${c.bookSimp.ifBlank { c.book }} · ${c.volume} · ${c.categorySimp.ifBlank { c.category }}",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The character count always shows. The other pills appear only on their conditions:
            // quality 70 or above adds the punctuated tag, and incomplete cases get the gold pill.
            StatusPill("${c.charCount} 字", tone = PillTone.Neutral)
            if (c.quality >= 70) StatusPill("已断句", tone = PillTone.Jade)
            if (c.incomplete) StatusPill("残缺", tone = PillTone.Gold)
            // Any kind other than the literal "case" is flagged for review.
            if (c.kind != "case") StatusPill("待复核", tone = PillTone.Neutral)
        }
    }
}

@Composable
private fun CaseTags(c: ArchivedCase) {
    // The theory tags are recomputed only when the case id changes, not on each recomposition.
    val tags = remember(c.id) { CaseTheory.of(c) }
    SectionCard(
        title = "理论标签",
        trailing = {
            Text("词表匹配", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        },
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Pill order is the layer, then each method, then each domain through domainLabel,
            // then the stage, each with its own tone.
            StatusPill(tags.layer, tone = PillTone.Jade)
            tags.methods.forEach { StatusPill(it, tone = PillTone.Gold) }
            tags.domains.forEach { StatusPill(CaseTheory.domainLabel(it), tone = PillTone.Info) }
            StatusPill(tags.stage, tone = PillTone.Neutral)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "词表/门类命中，只用于检索与统计，不是辨证结论；须中医编辑复核。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun CaseText(c: ArchivedCase) {
    SectionCard(title = "原文（简体整理）") {
        Text(
            c.textSimp.ifBlank { c.text },
            color = DoctorPalette.ink,
            style = MaterialTheme.typography.bodyLarge.copy(fontFamily = hanVariantFamily),
        )
    }
}

@Composable
private fun SimilarCases(c: ArchivedCase, cases: List<CaseBrief>, onOpenCase: (String) -> Unit) {
    // Keyed on both the case id and the brief list, so a reload that replaces cases recomputes the
    // ranking.
    val similar = remember(c.id, cases) {
        // With no herbs and no formulas there is nothing to match on, so the search is skipped.
        if (c.herbs.isEmpty() && c.formulas.isEmpty()) {
            emptyList()
        } else {
            // Each other brief is paired with the terms it shares with this case. Herbs are listed
            // first, then formulas, in the other brief's order, and briefs sharing nothing are
            // dropped.
            cases.asSequence()
                .filter { it.id != c.id }
                .map { other ->
                    val shared = buildList {
                        other.herbs.forEach { if (it in c.herbs) add(it) }
                        other.formulas.forEach { if (it in c.formulas) add(it) }
                    }
                    other to shared
                }
                .filter { it.second.isNotEmpty() }
                // Most shared terms first, then same category, then longer text.
                .sortedWith(
                    compareByDescending<Pair<CaseBrief, List<String>>> { it.second.size }
                        .thenByDescending { it.first.category == c.category }
                        .thenByDescending { it.first.charCount },
                )
                .take(3)
                .toList()
        }
    }
    // Returning early keeps an empty card off the screen when nothing matches.
    if (similar.isEmpty()) return
    SectionCard(
        title = "相似医案",
        trailing = {
            Text("共享词条", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        },
    ) {
        // Each row opens the other case by id. Title and detail lines are held to one line each,
        // with ellipsis.
        similar.forEach { (other, shared) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onOpenCase(other.id) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconBadge(icon = Icons.Default.MenuBook, tone = PillTone.Jade, size = 28)
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(
                        other.titleSimp,
                        color = DoctorPalette.ink,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Shared terms are joined with the Chinese enumeration comma after the book
                    // name, which prefers its simplified form.
                    Text(
                        "${other.bookSimp.ifBlank { other.book }} · 共享 ${shared.joinToString("、")}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text("›", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
