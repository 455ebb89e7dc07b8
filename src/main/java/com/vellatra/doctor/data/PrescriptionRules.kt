/*
 * Holds parsed pair and pregnancy rules read-only and matches a list of herb names against them.
 * check trims the names and removes duplicates, adds at most one hit per pair rule, then one
 * combined pregnancy hit; matching is by substring, through a rule's alias lists when it has them.
 */
package com.vellatra.doctor.data

/**
 * 内存中的规则档案：配伍禁对与妊娠禁忌的只读查询视图。
 */
class PrescriptionRules(
    private val pairs: List<RulePair>,
    private val pregnancyHerbs: List<String>,
    private val pregnancyVerse: String,
    private val verses: Map<String, String>
) {
    /** 成对配伍规则条数，供 UI 展示档案总量。 */
    val pairCount: Int get() = pairs.size

    /** 妊娠禁忌药物名称个数，供 UI 展示档案总量。 */
    val pregnancyCount: Int get() = pregnancyHerbs.size

    /** 各类型规则原文，供 UI 展示审方依据。 */
    val versesByType: Map<String, String> get() = verses

    /** 供 UI 展示的配伍禁对清单。 */
    val displayPairs: List<CompatPair> get() = pairs.map { CompatPair(it.type, it.a, it.b) }

    /** 妊娠禁忌药物名称，供 UI 展示库内孕妇禁用药。 */
    val pregnancyHerbNames: List<String> get() = pregnancyHerbs

    /**
     * 对当前处方的药味名单做规则审方，返回命中的风险清单。
     * 纯逻辑、无副作用。
     */
    fun check(names: List<String>): List<RuleHit> {
        // trim + 去空 + 去重
        val list = names.asSequence().map { it.trim() }.filter { it.isNotBlank() }.distinct().toList()
        val hits = mutableListOf<RuleHit>()

        // Each rule gives at most one hit, using the first listed pair of distinct names matching the two sides.
        for (p in pairs) {
            // Example: for the names 甘草 and 甘遂 and a pair 甘草/甘遂 without aliases, a becomes 甘草
            // because another name contains 甘遂, b becomes 甘遂, and the title is 甘草 + 甘遂.
            val a = list.firstOrNull { x ->
                matchesAny(x, p.a, p.aliases[p.a]) && list.any { it != x && matchesAny(it, p.b, p.aliases[p.b]) }
            } ?: continue
            val b = list.firstOrNull { it != a && matchesAny(it, p.b, p.aliases[p.b]) }
            if (b == null || a == b) continue
            hits += RuleHit(
                type = p.type,
                title = "$a + $b",
                detail = "「$a」与「$b」同方，属${p.type}，须复核或替换。",
                verse = verses[p.type] ?: ""
            )
        }

        // Substring matching lets a processed name such as 制半夏 hit a listed 半夏, and all matching
        // names join into one hit.
        val pregnancyHits = list.filter { name -> pregnancyHerbs.any { name.contains(it) } }
        if (pregnancyHits.isNotEmpty()) {
            hits += RuleHit(
                type = "妊娠禁忌",
                title = pregnancyHits.joinToString("、"),
                detail = "方中含妊娠禁忌歌所列药味；须先确认孕产状态，再决定是否调整。",
                verse = pregnancyVerse
            )
        }
        // Hits keep the order of the pair rules, with the pregnancy hit last; an empty list means
        // no rule matched.
        return hits
    }

    // 无别名表时按规则药名本身匹配
    private fun matchesAny(name: String, herb: String, aliases: List<String>?): Boolean =
        aliases?.any { name.contains(it) } ?: name.contains(herb)
}
