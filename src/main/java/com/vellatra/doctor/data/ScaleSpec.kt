/*
 * Describes a full scale with items, bands and critical items, plus derived score bounds.
 */
package com.vellatra.doctor.data

data class ScaleSpec(
  val instruction: String,
  val totalLabel: String,
  val items: List<ScaleItem>,
  val bands: List<ScoreBand>,
  val criticalItems: List<CriticalItem>,
) {
  /**
   * Sums each item's highest score times weight, so options 0..3 at weight 2 add 6, and an item
   * with no options adds 0.
   */
  val maxScore: Int get() = items.sumOf { (it.options.maxOfOrNull { o -> o.score } ?: 0) * it.weight }
  val minScore: Int get() = items.sumOf { (it.options.minOfOrNull { o -> o.score } ?: 0) * it.weight }
}
