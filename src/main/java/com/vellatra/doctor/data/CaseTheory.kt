/*
 * Derives theory tags for an archived case by matching fixed keyword lists against its category,
 * title, body, herbs and formulas, and counts such tags across many cases. of(ArchivedCase) builds
 * the search strings once. It then picks a layer by priority, collects the four domain codes,
 * scores the five methods to keep the top two, and picks a stage by evidence priority with a
 * body-length fallback. summary reads the tags already stored on each CaseBrief and passes them to
 * summarize, which reports counts in the order of the public label lists. Every match is a plain
 * substring check, so single-character keywords hit inside any longer word.
 */
package com.vellatra.doctor.data

/**
 * 案例理论标签分析器。从案例的 类别/标题/正文/药物/方剂 文本中按关键词提取标签：
 *
 *  1. 层次：总神/轴神/藏神
 *  2. 四象：H 神 · D 食 · E 境 · B 体
 *  3. 涉及脏腑
 *  4. 治法：安神/解郁/开窍/定志/养正（取得分最高的前两个）
 *  5. 阶段：资料准备 → 基线观察 → 启动执行 → 调整观察 → 维持跟踪 → 阶段完成
 */
object CaseTheory {

    /** 治法标签，同时作为同分时的排序依据。 */
    val METHODS = listOf("安神", "解郁", "开窍", "定志", "养正")

    /** 层次标签。 */
    val LAYERS = listOf("总神", "轴神", "藏神")

    /** 四象标签。 */
    val DOMAINS = listOf("H", "D", "E", "B")

    /** 阶段标签。 */
    val STAGES = listOf(
        "资料准备", "基线观察", "启动执行", "调整观察", "维持跟踪", "阶段完成"
    )

    // 情志词
    private val EMOTION = listOf(
        "怒", "忧", "思", "悲", "恐", "惊", "烦", "郁", "七情", "情志"
    )
    // 命中即归为总神的虚劳、久病类词
    private val TOTAL_LAYER = listOf(
        "虚劳", "虚损", "劳瘵", "虚羸", "羸瘦", "久病", "积年", "绵延",
        "形瘦", "大虚"
    )
    // 五脏
    private val ORGANS = listOf("心", "肝", "脾", "肺", "肾")
    // 四象证据词
    private val H_WORDS = EMOTION + listOf("不寐", "怔忡", "心悸", "神")
    /**
     * Diet evidence words; the single-character entries match inside any compound, so one
     * occurrence of 饮 anywhere in the text is enough to add D.
     */
    private val D_WORDS = listOf(
        "饮食", "食", "饮", "酒", "谷", "纳", "饥", "饱", "嗜"
    )
    /**
     * Environment evidence words, tested only against the category, title and body string, never
     * against herb or formula names.
     */
    private val E_WORDS = listOf(
        "居", "露", "夜", "雨", "暑", "湿", "燥", "风寒", "受寒",
        "冒暑", "劳倦", "久坐", "舟车"
    )
    /**
     * Body evidence words, tested against the same text string as the other domains.
     */
    private val B_WORDS = listOf(
        "脉", "舌", "药", "血", "汗", "便", "溺", "症", "证"
    )
    /**
     * Insertion order is kept, so scoring walks the methods in METHODS order. 远志 and 石菖蒲 appear
     * under two methods, so one herb can add a point to each.
     */
    private val METHOD_RULES: Map<String, Rule> = linkedMapOf(
        "安神" to Rule(
            keywords = listOf(
                "不寐", "失眠", "惊悸", "怔忡", "烦躁",
                "神不安", "多梦", "癫", "狂", "夜卧不安"
            ),
            herbs = listOf(
                "酸枣仁", "远志", "茯神", "龙齿", "朱砂",
                "柏子仁", "夜交藤", "合欢皮", "磁石",
                "琥珀", "百合"
            ),
            formulas = listOf(
                "酸枣仁汤", "归脾汤", "天王补心丹",
                "朱砂安神丸", "甘麦大枣汤", "磁朱丸",
                "交泰丸"
            )
        ),
        "解郁" to Rule(
            keywords = listOf(
                "郁", "肝郁", "梅核气", "胁痛", "善太息",
                "气结", "噎膈", "嗳气", "胸胁"
            ),
            herbs = listOf(
                "柴胡", "香附", "郁金", "合欢", "青皮",
                "佛手", "玫瑰花", "绿萼梅"
            ),
            formulas = listOf(
                "逍遥散", "越鞠丸", "半夏厚朴汤",
                "柴胡疏肝散", "四逆散", "丹栀逍遥散"
            )
        ),
        "开窍" to Rule(
            keywords = listOf(
                "中风", "昏", "厥", "闭", "痰迷", "窍", "头痛",
                "眩晕", "语蹇", "口噤", "抽搐", "痉"
            ),
            herbs = listOf(
                "石菖蒲", "麝香", "冰片", "苏合香",
                "胆南星", "竹沥"
            ),
            formulas = listOf(
                "安宫牛黄丸", "苏合香丸", "涤痰汤",
                "至宝丹", "紫雪丹", "菖蒲郁金汤"
            )
        ),
        "定志" to Rule(
            keywords = listOf(
                "健忘", "痴呆", "痫", "恍惚", "失志", "惊惕",
                "善恐", "恐惧", "神志"
            ),
            herbs = listOf("龙骨", "牡蛎", "龟板", "远志", "石菖蒲"),
            formulas = listOf("定志丸", "孔圣枕中丹")
        ),
        "养正" to Rule(
            keywords = listOf(
                "虚劳", "虚损", "羸瘦", "久病", "大虚",
                "补中", "温补", "乏力", "倦怠"
            ),
            herbs = listOf(
                "人参", "黄芪", "当归", "熟地", "白术",
                "山药", "山茱萸", "枸杞"
            ),
            formulas = listOf(
                "补中益气汤", "六味地黄丸", "四君子汤",
                "十全大补汤", "六君子汤", "四物汤",
                "八珍汤", "理中丸", "附子理中丸",
                "金匮肾气丸", "异功散", "人参养荣汤",
                "参苓白术散"
            )
        )
    )

    // 阶段证据词，按 完成 > 调整 > 维持 > 启动 的顺序判断
    private val STAGE_DONE = listOf(
        "而愈", "遂愈", "乃愈", "即愈", "渐愈", "痊愈",
        "顿愈", "霍然", "而瘥", "遂瘥", "如故", "不救",
        "殁", "无效", "弗效", "不效", "后愈", "果愈"
    )
    /**
     * Checked only when no completion word is present.
     */
    private val STAGE_ADJUST = listOf(
        "复诊", "再诊", "二诊", "三诊", "更方", "易方",
        "复延", "再投", "改投", "继进"
    )
    private val STAGE_MAINTAIN = listOf(
        "守方", "继服", "调理", "善后", "常服"
    )
    /**
     * Lowest priority; 投 also occurs inside 再投 and 改投, which resolve to 调整观察 only because that
     * list is checked first.
     */
    private val STAGE_START = listOf("初诊", "一诊", "延诊", "诊之", "治之", "投")

    /** 四象代码 → 显示名；未知代码原样返回。 */
    fun domainLabel(code: String): String = when (code) {
        "H" -> "神"
        "D" -> "食"
        "E" -> "境"
        "B" -> "体"
        else -> code
    }

    /**
     * Keywords are matched against the text, herbs against the joined herb string, and formulas
     * against the joined formula string.
     */
    private data class Rule(
        val keywords: List<String>,
        val herbs: List<String>,
        val formulas: List<String>
    )

    /** 直接返回 [CaseBrief.theory] 中已算好的标签。 */
    fun of(brief: CaseBrief): CaseTheoryTags = brief.theory

    /**
     * 为单个 [ArchivedCase] 计算标签。
     */
    fun of(ac: ArchivedCase): CaseTheoryTags {
        // Fields use the simplified title or body when it is not blank. The pipe separators stop a
        // two-character keyword from matching across a field boundary, such as 心 ending the
        // category and 悸 starting the title.
        val whole = "${ac.category}|${ac.titleSimp.ifBlank { ac.title }}|${ac.textSimp.ifBlank { ac.text }}"
        // Excludes the body, so the layer rule's count of two or more organs looks only at
        // category and title.
        val head = "${ac.category}|${ac.titleSimp.ifBlank { ac.title }}"
        // Herb names are joined with no separator, so matching is by containment: the 解郁 herb 合欢
        // scores when the list holds 合欢皮.
        val herbs = ac.herbs.joinToString("")
        val formulas = ac.formulas.joinToString("")
        // Only the 总神 check uses this string, so herb and formula names can set the layer but no
        // other dimension.
        val wholeWithDrugs = "$whole|$herbs|$formulas"

        // 脏腑：全文命中作为标签；类别/标题命中用于层次判断
        val organsInText = ORGANS.filter { whole.contains(it) }
        val organsInHead = ORGANS.filter { head.contains(it) }
        val anyEmotion = EMOTION.any { whole.contains(it) }

        // 层次：总神 > 轴神 > 藏神
        //   总神：含虚劳、久病类词（连同药物、方剂一起查）；
        //   轴神：情志 + 脏腑，或类别/标题中出现 ≥2 个脏腑；
        //   藏神：其余。
        val layer = when {
            // The first matching branch wins. A text with 怒, 肝 and 久病 gets 总神. A title naming 肝
            // and 脾 with no emotion word gets 轴神.
            TOTAL_LAYER.any { wholeWithDrugs.contains(it) } -> "总神"
            (anyEmotion && organsInText.isNotEmpty()) || organsInHead.size >= 2 -> "轴神"
            else -> "藏神"
        }

        // 四象标签
        val domains = buildList {
            // Because 神 is a single character, any text containing it, including 神志, adds H.
            if (anyEmotion || listOf(
                    "不寐", "怔忡", "心悸", "神"
                ).any { whole.contains(it) }
            ) add("H")
            // Each domain is tested independently, so a case gets zero to four codes, always in H,
            // D, E, B order.
            if (D_WORDS.any { whole.contains(it) }) add("D")
            if (E_WORDS.any { whole.contains(it) }) add("E")
            if (B_WORDS.any { whole.contains(it) }) add("B")
        }

        // 治法打分：关键词、药物、方剂命中数之和；同分按 METHODS 顺序
        val topMethods = METHOD_RULES.mapNotNull { (name, rule) ->
            val score = rule.keywords.count { whole.contains(it) } +
                rule.herbs.count { herbs.contains(it) } * 1 +
                rule.formulas.count { formulas.contains(it) } * 1
            // Methods scoring zero are dropped, so methods can be empty. If 安神 and 解郁 both score
            // 2, the tie goes to 安神 because it comes earlier in METHODS.
            if (score > 0) name to score else null
        }.sortedWith(compareByDescending<Pair<String, Int>> { it.second }
            .thenBy { METHODS.indexOf(it.first) })
            .map { it.first }
            .take(2)

        // 阶段：无证据词时按正文长度区分资料准备与基线观察
        val stage = when {
            // Completion outranks all other evidence, so a text with both 初诊 and 而愈 gets 阶段完成.
            STAGE_DONE.any { whole.contains(it) } -> "阶段完成"
            STAGE_ADJUST.any { whole.contains(it) } -> "调整观察"
            STAGE_MAINTAIN.any { whole.contains(it) } -> "维持跟踪"
            STAGE_START.any { whole.contains(it) } -> "启动执行"
            // Only the body's length counts here: a 79-character body gives 资料准备 and an
            // 80-character body gives 基线观察.
            ac.textSimp.ifBlank { ac.text }.length < 80 -> "资料准备"
            else -> "基线观察"
        }

        // organs keeps ORGANS order because it was filtered from that list.
        return CaseTheoryTags(
            layer = layer,
            organs = organsInText,
            domains = domains,
            methods = topMethods,
            stage = stage
        )
    }

    /** 汇总各维度的标签分布。 */
    fun summary(cases: List<CaseBrief>): TheorySummary =
        summarize(cases.size) { cases.map { it.theory } }

    /**
     * total is passed in separately rather than taken from the size of the tag list.
     */
    private fun summarize(total: Int, tagsOf: () -> List<CaseTheoryTags>): TheorySummary {
        // Insertion order decides where labels outside the fixed lists appear when ordered appends
        // them.
        val layer = LinkedHashMap<String, Int>()
        val organ = LinkedHashMap<String, Int>()
        val domain = LinkedHashMap<String, Int>()
        val method = LinkedHashMap<String, Int>()
        val stage = LinkedHashMap<String, Int>()
        var uncovered = 0
        tagsOf().forEach { tags ->
            layer[tags.layer] = (layer[tags.layer] ?: 0) + 1
            tags.organs.forEach { organ[it] = (organ[it] ?: 0) + 1 }
            tags.domains.forEach {
                domain[it] = (domain[it] ?: 0) + 1
            }
            // 只统计首选治法；没有治法的计入未覆盖
            val primaryMethod = tags.methods.firstOrNull()
            if (primaryMethod != null) {
                method[primaryMethod] = (method[primaryMethod] ?: 0) + 1
            } else {
                uncovered++
            }
            stage[tags.stage] = (stage[tags.stage] ?: 0) + 1
        }
        // Organs always list all five names, with 0 for unseen ones; any other organ key is left
        // out, unlike the dimensions that go through ordered.
        return TheorySummary(
            total = total,
            layers = layer.ordered(LAYERS),
            organs = ORGANS.map { it to (organ[it] ?: 0) },
            domains = domain.ordered(DOMAINS),
            primaryMethods = method.ordered(METHODS),
            stages = stage.ordered(STAGES),
            unclassified = uncovered
        )
    }

    // 先按给定顺序列出（缺失计 0），再追加不在顺序表中的键
    private fun Map<String, Int>.ordered(order: List<String>): List<Pair<String, Int>> =
        order.map { it to (get(it) ?: 0) } + filter { it.key !in order }.entries.map {
            // With order [H, D, E, B] and the map {B=2, X=1}, the result is H=0, D=0, E=0, B=2,
            // X=1.
            it.key to it.value
        }
}
