/*
 * Widens a patient's everyday symptom wording into classical medical terms to raise search recall,
 * and reduces a free-text chief complaint to a short search term. A fixed table drives expand,
 * hint summarises what expand added, and fromComplaint only trims text, leaving synonym widening
 * to expand.
 */
package com.vellatra.doctor.data

/**
 * 患者口语→中医专业术语的同义词扩展（检索提召回用）。
 */
object TcmSynonyms {

    /**
     * Values may or may not repeat their key, so expand adds the key separately; mapOf keeps
     * declaration order, which fixes the order of expanded terms.
     */
    private val map = mapOf(
        "失眠" to listOf("不寐", "不得眠", "目不瞑", "少寐", "无眠"),
        "多梦" to listOf("多梦", "梦寐", "妄梦"),
        "嗜睡" to listOf("嗜卧", "多眠", "但欲寐"),
        "健忘" to listOf("健忘", "善忘"),
        "头晕" to listOf("眩晕", "头眩", "冒眩", "目眩"),
        "头痛" to listOf("头痛", "头风", "脑痛"),
        "心悸" to listOf("心悸", "怔忡", "惊悸", "心动悸"),
        "胸闷" to listOf("胸闷", "胸满", "胸痹", "痞满"),
        "咳嗽" to listOf("咳嗽", "咳逆", "咳喘", "嗽"),
        "气喘" to listOf("喘", "喘息", "上气", "喘促"),
        "咳血" to listOf("咳血", "咯血", "吐血"),
        "发热" to listOf("发热", "身热", "壮热", "潮热", "寒热"),
        "畏寒" to listOf("畏寒", "恶寒", "怯寒"),
        "出汗" to listOf("自汗", "盗汗", "汗出"),
        "口渴" to listOf("口渴", "口燥", "烦渴", "消渴"),
        "食欲不振" to listOf("纳呆", "不欲食", "食少", "不能食"),
        "恶心" to listOf("恶心", "呕逆", "泛恶"),
        "呕吐" to listOf("呕吐", "呕", "吐"),
        "腹痛" to listOf("腹痛", "腹满", "绕脐痛"),
        "腹泻" to listOf("泄泻", "下利", "泄利", "飧泄"),
        "便秘" to listOf("便秘", "大便不通", "燥结", "不大便"),
        "便血" to listOf("便血", "下血", "肠风"),
        "水肿" to listOf("水肿", "浮肿", "肿满", "跗肿"),
        "黄疸" to listOf("黄疸", "目黄", "身黄", "谷疸"),
        "小便不利" to listOf("小便不利", "溺涩", "淋", "癃闭"),
        "尿频" to listOf("尿频", "小便频数", "溺数"),
        "遗精" to listOf("遗精", "梦遗", "滑精"),
        "阳痿" to listOf("阳痿", "阴痿", "不起"),
        "月经不调" to listOf("经水不调", "月事不调", "经期"),
        "痛经" to listOf("痛经", "经行腹痛", "经痛"),
        "闭经" to listOf("经闭", "月水不通", "不月"),
        "崩漏" to listOf("崩漏", "血崩", "经漏"),
        "带下" to listOf("带下", "白带", "赤白带", "白沃"),
        "不孕" to listOf("不孕", "无子", "艰嗣"),
        "产后" to listOf("产后", "娩后", "新产"),
        "乳腺" to listOf("乳痈", "乳岩", "乳房"),
        "小儿" to listOf("小儿", "幼科", "婴孩"),
        "抽搐" to listOf("抽搐", "瘛疭", "痉挛", "拘挛"),
        "麻木" to listOf("麻木", "不仁", "顽麻"),
        "偏瘫" to listOf("半身不遂", "偏枯", "中风", "瘫痪"),
        "口眼歪斜" to listOf("口眼歪斜", "口噤", "歪斜"),
        "癫痫" to listOf("痫", "癫", "狂", "癫狂"),
        "抑郁" to listOf("郁证", "脏躁", "百合病", "郁"),
        "焦虑" to listOf("惊悸", "怔忡", "烦躁", "不宁"),
        "消瘦" to listOf("羸瘦", "消瘦", "骨立"),
        "乏力" to listOf("倦怠", "乏力", "四肢倦", "少气"),
        "耳鸣" to listOf("耳鸣", "耳聋", "重听"),
        "目赤" to listOf("目赤", "目痛", "目翳"),
        "咽痛" to listOf("咽痛", "喉痹", "喉痛"),
        "牙痛" to listOf("牙痛", "齿痛", "齿龋"),
        "鼻塞" to listOf("鼻塞", "鼻渊", "鼽"),
        "疮疡" to listOf("疮疡", "痈", "疽", "疔"),
        "痔疮" to listOf("痔", "痔漏", "肠澼"),
        "疟疾" to listOf("疟", "疟疾", "寒热往来"),
        "霍乱" to listOf("霍乱", "吐泻", "挥霍撩乱"),
        "中风" to listOf("中风", "卒中", "偏枯", "仆倒"),
        "虚劳" to listOf("虚劳", "虚损", "劳瘵", "骨蒸"),
        "消渴" to listOf("消渴", "三消", "上消", "中消", "下消"),
        "痹证" to listOf("痹", "历节", "痛风", "白虎历节"),
        "痿证" to listOf("痿", "痿躄", "足痿"),
        "积聚" to listOf("积聚", "癥瘕", "痞块"),
        "臌胀" to listOf("臌胀", "单腹胀", "腹胀")
    )

    /** 快捷词（编排页一键插入）。 */
    val quickTerms: List<String> = listOf(
        "失眠", "头痛", "咳嗽", "腹泻", "心悸", "水肿", "便秘", "虚劳"
    )

    /** 原词 + 同义扩展（去重）。2 字以下不扩。 */
    fun expand(query: String): List<String> {
        val q = query.trim()
        // Queries under two characters skip expansion: blank input yields an empty list, and a
        // single character comes back alone.
        if (q.length < 2) return if (q.isEmpty()) emptyList() else listOf(q)
        val out = linkedSetOf(q)
        for ((k, syns) in map) {
            // Hits when key and query contain one another, or when a synonym contains the query;
            // e.g. 惊悸 matches both 心悸 and 焦虑, yielding 惊悸, 心悸, 怔忡, 心动悸, 烦躁, 不宁, 焦虑 once the
            // insertion-ordered set drops duplicates.
            val hit = k.contains(q) ||
                q.contains(k) ||
                syns.any { it.contains(q, ignoreCase = true) }
            if (hit) {
                out.addAll(syns)
                out.add(k)
            }
        }
        return out.toList()
    }

    fun hint(query: String): String? {
        val terms = expand(query)
        // Null when nothing was added beyond the query itself, which includes blank and
        // single-character input.
        if (terms.size <= 1) return null
        // Shows at most four added terms; for 失眠 the text ends with 不寐 · 不得眠 · 目不瞑 · 少寐.
        val more = terms.drop(1).take(4)
        return "已扩展检索：" + more.joinToString(" · ")
    }

    /**
     * 主诉→检索词：只取最前句 token，如「头晕4个月」→「头晕」；不扩写
     * （口语同义由 expand 负责）。空/全空白退回原句截断。
     */
    fun fromComplaint(raw: String): String {
        // Keeps the text before the first comma, semicolon, full stop or enumeration comma,
        // Chinese or ASCII.
        val head = raw.split('，', ',', '；', ';', '。', '、').firstOrNull().orEmpty()
        val noSpace = head.replace(" ", "")
        // Strips ASCII or full-width digit runs plus an optional unit, so 头晕4个月 becomes 头晕; 个月
        // precedes 月, so the whole unit goes.
        val stripped = noSpace.replace(Regex("[0-9０-９]+\\s*(年|个月|月|周|日|天|岁|次|小时)?"), "")
        val s = stripped.trim().take(10)
        // If only numbers were left, e.g. 3天, falls back to the first eight characters of the
        // trimmed raw input.
        return s.ifBlank { raw.trim().take(8) }
    }
}
