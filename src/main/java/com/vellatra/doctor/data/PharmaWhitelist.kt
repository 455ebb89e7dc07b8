/*
 * Holds a fixed in-code list of whitelist entries and matches free-text item names against it by
 * substring in either direction, returning the first hit in list order; matchesForNames does this
 * per name, skips names with no match, and drops repeated ids.
 */
package com.vellatra.doctor.data

/**
 * 药企 × 品类白名单，随包静态发布。
 */
object PharmaWhitelist {
    /**
     * List order is the match priority: a query of 二甲双胍 is contained in both metformin entries'
     * names, so the first entry is returned.
     */
    val all: List<PharmaWhitelistEntry> = listOf(
        PharmaWhitelistEntry(
            id = "rx-metformin-glucophage",
            genericName = "盐酸二甲双胍缓释片",
            brandName = "格华止",
            manufacturer = "中美上海施贵宝制药有限公司",
            note = "糖尿病前期/2 型经医师评估后引用；须处方与审方",
        ),
        PharmaWhitelistEntry(
            id = "rx-metformin-cspc",
            genericName = "盐酸二甲双胍片",
            brandName = "二甲双胍片",
            manufacturer = "石药集团欧意药业有限公司",
            note = "同通用名国产名企规格；审方锁定批号",
        ),
        PharmaWhitelistEntry(
            id = "rx-acarbose-glucobay",
            genericName = "阿卡波糖片",
            brandName = "拜唐苹",
            manufacturer = "拜耳医药保健有限公司",
            note = "餐后血糖为主路径；须处方；注意胃肠道反应告知",
        ),
    )

    /** 品名（通用名）· 厂家 */
    fun labelLine(entry: PharmaWhitelistEntry): String =
        "${entry.brandName}（${entry.genericName}）· ${entry.manufacturer}"

    /** 按项目名称模糊匹配白名单条目（双向包含）。 */
    fun matchByItemName(name: String): PharmaWhitelistEntry? {
        val n = name.trim()
        // An empty or whitespace-only name returns null before any matching.
        if (n.isBlank()) return null
        return all.firstOrNull { e ->
            n.contains(e.brandName) || n.contains(e.genericName) ||
                e.brandName.contains(n) || e.genericName.contains(n)
        }
    }

    /** 多项目名称集合里匹配到的白名单条目，按 id 去重。 */
    fun matchesForNames(names: Iterable<String>): List<PharmaWhitelistEntry> =
        names.mapNotNull { matchByItemName(it) }.distinctBy { it.id }
}
