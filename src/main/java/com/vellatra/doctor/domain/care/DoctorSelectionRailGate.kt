/*
 * Decides whether a selection item may be recommended on the doctor side by matching its text
 * fields against the block markers. filterRecommendable keeps only the items that pass check.
 */
package com.vellatra.doctor.domain.care

import com.vellatra.doctor.data.SelectionItem

/**
 * 医生端选品闸门：跨境/商家专区只读禁推，不进入医生端推荐列表。
 */
object DoctorSelectionRailGate {

    data class Verdict(val allowRecommend: Boolean, val reason: String)

    fun check(item: SelectionItem): Verdict {
        /**
         * Lowercasing both the joined text and each marker makes the match case-insensitive, so a
         * domain of "BONDED" hits "bonded".
         */
        val s = listOf(item.category, item.method, item.domain, item.name, item.reason)
            .joinToString(" ")
            .lowercase()
        for (m in BLOCK_MARKERS) {
            if (s.contains(m.lowercase())) {
                return Verdict(
                    allowRecommend = false,
                    reason = "跨境电商与商家专区不进入医生端推荐；请患者在用户端养轨自行确认（医生端只读禁推）。",
                )
            }
        }
        return Verdict(true, "")
    }

    fun filterRecommendable(items: List<SelectionItem>): List<SelectionItem> =
        items.filter { check(it).allowRecommend }

    private val BLOCK_MARKERS = listOf(
        "跨境", "保税", "crossborder", "cross-border", "cross_border",
        "海外购", "商家专区", "bonded",
    )
}
