/*
 * Holds fixed composable pieces of a devices screen as lambdas in object fields, so each lambda is
 * built once when the object initializes and every caller reading a field gets the same instance.
 * ColumnScope lambdas supply the bodies of the band and cards, RowScope lambdas supply pills and
 * row content, and LazyItemScope lambdas wrap those bodies in HeroBand or SectionCard so a lazy
 * list can emit them as items. The wrappers read the body fields only when they run, not while the
 * object initializes, so field order does not matter. Every label is a fixed literal, and no
 * lambda holds state.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone

object `ComposableSingletons$AiDevicesScreenKt` {

   // Hero band content: kicker, headline and scope note.
   internal val `lambda$2110628526`: @Composable ColumnScope.() -> Unit = {
      Text(
         "\u8bbe\u5907\u63a5\u5165 \u00b7 \u91c7\u96c6\u8d28\u91cf \u00b7 \u6570\u636e\u56de\u6d41",
         color = DoctorPalette.goldOnDark,
         style = MaterialTheme.typography.labelSmall
      )
      Spacer(Modifier.height(4.dp))
      Text(
         "\u8ba9\u6bcf\u4e00\u6b21\u91c7\u96c6\uff0c\u90fd\u80fd\u56de\u5230\u8bc1\u636e",
         color = Color.White,
         style = MaterialTheme.typography.headlineSmall
      )
      Spacer(Modifier.height(6.dp))
      Text(
         "\u533b\u6848\u4e0e\u6212\u6307/\u624b\u73af\u53ef\u56de\u4f20\u8fde\u7eed\u89c2\u5bdf\uff1b\u773c\u955c\u4e3a\u7814\u53d1\u89c4\u5212\u3002\u8bbe\u5907\u672a\u63a5\u5165\u65f6\u4e0d\u663e\u793a\u5728\u7ebf\u3001\u7535\u91cf\u6216\u63a8\u7b97\u6307\u6807\u3002",
         color = DoctorPalette.onDark,
         style = MaterialTheme.typography.labelSmall
      )
   }

   /**
    * A lazy-list item that hands the hero content lambda above to HeroBand as its content slot.
    */
   internal val `lambda$-51655807`: @Composable LazyItemScope.() -> Unit = {
      HeroBand(content = `lambda$2110628526`)
   }

   /**
    * A RowScope lambda holding one neutral pill; its receiver matches the trailing slot that
    * SectionCard is given further down.
    */
   internal val `lambda$1463164581`: @Composable RowScope.() -> Unit = {
      StatusPill("\u8bbe\u5907\u57df\u56de\u4f20", PillTone.Neutral)
   }

   /**
    * The card body for the not-connected case: an Info icon with a title and a description passed
    * positionally to EmptyState.
    */
   internal val `lambda$-1978661933`: @Composable ColumnScope.() -> Unit = {
      EmptyState(
         Icons.Default.Info,
         "\u8bbe\u5907\u80fd\u529b\u5c1a\u672a\u63a5\u5165",
         "\u9700\u7531\u673a\u6784\u8bbe\u5907\u670d\u52a1\u56de\u4f20\u80fd\u529b\u4f4d\u4e0e\u91c7\u96c6\u8d28\u91cf\u3002"
      )
   }

   /**
    * Wraps the empty-state body in a SectionCard with neither a title nor a trailing slot, so only
    * the body shows.
    */
   internal val `lambda$1921039324`: @Composable LazyItemScope.() -> Unit = {
      SectionCard(content = `lambda$-1978661933`)
   }

   /**
    * A gold-toned pill in the same RowScope shape as the other trailing pills.
    */
   internal val `lambda$-1141078755`: @Composable RowScope.() -> Unit = {
      StatusPill("\u6a21\u578b\u672a\u63a5", PillTone.Gold)
   }

   /**
    * Used as the trailing pill of the three-layer section card built below.
    */
   internal val `lambda$1166447810`: @Composable RowScope.() -> Unit = {
      StatusPill("\u4e0d\u8df3\u6b65", PillTone.Gold)
   }

   // Label/description rows; the first two labels use the jade tone, the rest gold.
   internal val `lambda$-2100033159`: @Composable ColumnScope.() -> Unit = {
      val rows = listOf(
         "\u91c7\u96c6" to "\u6212\u6307 / \u624b\u73af / \u56db\u8bca\u5f55\u5165\uff08AI \u773c\u955c\u4e3a\u7814\u53d1\u89c4\u5212\uff0c\u6682\u4e0d\u8ba1\u5165\u91c7\u96c6\uff09",
         "\u56db\u57df" to "H \u4eba\u6587\u795e\u8bc6 \u00b7 D \u996e\u98df \u00b7 E \u73af\u5883 \u00b7 B \u751f\u7406\u751f\u5316",
         "\u4e09\u5c42" to "\u85cf\u795e\u5177\u4f53\u95ee\u9898 \u2192 \u8f74\u795e\u5173\u8054\u5047\u8bbe \u2192 \u603b\u795e\u6574\u4f53\u5224\u65ad",
         "\u4e94\u6cd5" to "\u5b89\u795e / \u89e3\u90c1 / \u5f00\u7a8d / \u5b9a\u5fd7 / \u517b\u6b63\uff0c\u53ea\u4ece\u6279\u51c6\u52a8\u4f5c\u5e93\u751f\u6210",
         "\u533b\u6848" to "\u533b\u5e08\u786e\u8ba4\u3001\u7b7e\u7f72\u3001\u968f\u8bbf\u7ed3\u5c40\u56de\u6d41 RWD"
      )
      rows.forEachIndexed { index, (label, text) ->
         Row(verticalAlignment = Alignment.Top) {
            // Alignment.Top in the row keeps the pill level with the first line of a description
            // that wraps onto several lines.
            StatusPill(label, if (index < 2) PillTone.Jade else PillTone.Gold)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the description the width left after the pill and the 8dp spacer,
            // so long text wraps instead of pushing the pill out of the row.
            Text(
               text,
               modifier = Modifier.weight(1f),
               color = DoctorPalette.inkSoft,
               style = MaterialTheme.typography.bodySmall
            )
         }
         // Gaps go only between rows: with five rows, lastIndex is 4, so four 8dp spacers are
         // added. The single spacer after the loop then separates the last row from the callout
         // without doubling the gap.
         if (index != rows.lastIndex) {
            Spacer(Modifier.height(8.dp))
         }
      }
      Spacer(Modifier.height(8.dp))
      Text(
         "\u89c2\u5bdf\u8bc1\u636e \u2192 \u7f3a\u53e3\u6027\u8d28 \u2192 \u4e09\u5c42\u5b9a\u4f4d \u2192 \u56db\u57df\u5f52\u5c5e \u2192 \u4e94\u6cd5\u4e3b/\u534f \u2192 \u5904\u65b9\u6a21\u6001\uff1b\u4e0d\u80fd\u7531\u5173\u8054\u6027\u76f4\u63a5\u5ba3\u5e03\u75c5\u56e0\u3002",
         modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DoctorPalette.jadeSoft.copy(alpha = 0.7f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
         color = DoctorPalette.jade,
         style = MaterialTheme.typography.labelSmall
      )
   }

   /**
    * A lazy-list item that joins the title, the gold trailing pill and the label/description body
    * into one SectionCard.
    */
   internal val `lambda$6326466`: @Composable LazyItemScope.() -> Unit = {
      SectionCard(
         title = "\u6570\u636e\u5982\u4f55\u8fdb\u5165\u4e09\u5c42",
         trailing = `lambda$1166447810`,
         content = `lambda$-2100033159`
      )
   }

   /**
    * The neutral trailing pill for the glasses section card.
    */
   internal val `lambda$1224430083`: @Composable RowScope.() -> Unit = {
      StatusPill("\u7814\u53d1\u89c4\u5212", PillTone.Neutral)
   }

   // Two rows of planned glasses capabilities, followed by a disclaimer.
   internal val `lambda$-2042050886`: @Composable ColumnScope.() -> Unit = {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
         // Each tile gets weight(1f) inside a Row spaced by 8dp, so two tiles split the width
         // evenly after the gap.
         GlassesTile(
            "\u820c\u8c61 / \u9762\u8c61",
            "\u7b2c\u4e00\u89c6\u89d2\u91c7\u96c6\u65b9\u5411 \u00b7 \u5f85\u9a8c\u8bc1",
            Modifier.weight(1f)
         )
         // Second tile of the first row, weighted the same as the first so the halves stay equal.
         GlassesTile(
            "\u4f8d\u8bca\u8f6c\u5199",
            "\u663e\u5f0f\u5f55\u5236\u65b9\u5411 \u00b7 \u5f85\u9a8c\u8bc1",
            Modifier.weight(1f)
         )
      }
      Spacer(Modifier.height(8.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
         // The second row repeats the same weights and spacing, so its tiles line up in columns
         // under the first row.
         GlassesTile(
            "\u53cc\u624b\u89e3\u653e",
            "\u67e5\u4f53\u793a\u8303\u65b9\u5411 \u00b7 \u5f85\u9a8c\u8bc1",
            Modifier.weight(1f)
         )
         // Last tile; a new tile added to either row needs the same weight(1f) to keep the columns
         // even.
         GlassesTile(
            "\u79bb\u7ebf\u961f\u5217",
            "\u65ad\u7f51\u6682\u5b58\u65b9\u5411 \u00b7 \u5f85\u9a8c\u8bc1",
            Modifier.weight(1f)
         )
      }
      Spacer(Modifier.height(8.dp))
      Text(
         "AI \u773c\u955c\u4e3a\u7814\u53d1\u89c4\u5212\uff0c\u91c7\u96c6\u8d28\u91cf\u3001\u9690\u79c1\u4e0e\u5f55\u5236\u540c\u610f\u8bc4\u4f30\u5b8c\u6210\u524d\u4e0d\u5f97\u542f\u7528\uff1b\u4e0d\u4ee5\u6982\u5ff5\u4ee3\u66ff\u529f\u80fd\uff0c\u4e0d\u5c55\u793a\u53ef\u7528\u91c7\u96c6\u80fd\u529b\u3002",
         color = DoctorPalette.inkFaint,
         style = MaterialTheme.typography.labelSmall
      )
   }

   /**
    * A lazy-list item that builds the glasses SectionCard from its title, the neutral trailing
    * pill and the two-row tile body.
    */
   internal val `lambda$64308739`: @Composable LazyItemScope.() -> Unit = {
      SectionCard(
         title = "AI \u773c\u955c \u00b7 \u4f8d\u8bca\u573a\u666f",
         trailing = `lambda$1224430083`,
         content = `lambda$-2042050886`
      )
   }

   /**
    * Another neutral RowScope pill with the same shape as the other trailing slots.
    */
   internal val `lambda$1282412356`: @Composable RowScope.() -> Unit = {
      StatusPill("\u53ea\u8bfb", PillTone.Neutral)
   }

   /**
    * A plain lazy-list item that shows faint small text directly, outside any card.
    */
   internal val `lambda$180273285`: @Composable LazyItemScope.() -> Unit = {
      Text(
         "\u8bbe\u5907\u72b6\u6001\u4e0e\u80fd\u529b\u4f4d\u540c\u6e90\uff1b\u672a\u63a5\u5165\u4e0d\u5f97\u5199\u6210\u53ef\u7528\u6216\u5df2\u4e0a\u7ebf\u3002",
         color = DoctorPalette.inkFaint,
         style = MaterialTheme.typography.labelSmall
      )
   }

   /**
    * Text given a RowScope receiver, so it can fill a composable slot that expects row content.
    */
   internal val `lambda$261136383`: @Composable RowScope.() -> Unit = {
      Text("\u77e5\u9053\u4e86")
   }

   /**
    * Text with no receiver scope, so it fits a plain composable slot.
    */
   internal val `lambda$-304928936`: @Composable () -> Unit = {
      Text("\u63d0\u793a")
   }
}
