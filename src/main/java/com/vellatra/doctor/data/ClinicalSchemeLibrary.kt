/*
 * Supplies clinical management schemes in two ways: twenty fixed schemes built from literal
 * Chinese text, and a generic scheme put together on demand for any other id. Callers check an id
 * with has, isSpecific or byId, or call resolve. resolve returns the fixed scheme when the id
 * matches, and otherwise builds a generic one from the given name, category and optional
 * DiseaseFramework. The generic builder takes its diet and environment domains and its method
 * fallbacks from a per-category profile, and uses a default profile for unknown categories. The
 * helpers method, domain and stage wrap the constructors of SchemeMethod, SchemeDomain and
 * SchemeStage so the builders stay compact.
 */
package com.vellatra.doctor.data

/**
 * As a Kotlin object, its properties are created once, in declaration order, the first time any
 * member is used: defaultProfile, then categoryProfiles, then all, which runs the twenty builders.
 * None of the builders read the two profile values, but generic reads both. Nothing here changes
 * after initialization: every property is a val, and every list and map comes from listOf or
 * mapOf.
 */
object ClinicalSchemeLibrary {

    /**
     * The positional arguments fill CategoryProfile in field order. The first four are diet
     * values: required items, metrics, target and actions. The next four are environment values in
     * the same pattern, followed by methodHints and focus. generic uses this profile whenever the
     * category string is not an exact key in categoryProfiles, such as an empty category or one
     * with a trailing space. With no framework, its hints make 养正 the primary method and 定志 the
     * secondary. Its focus then fills the 藏神 layer and the second-to-last quality line.
     */
    private val defaultProfile = CategoryProfile(
        listOf("饮食结构", "饮酒/忌口", "体重变化"),
        listOf("饮食记录", "饮酒频次", "体重"),
        "按病种路径调整，个体化设定",
        listOf("饮食记录", "替代方案", "应酬预案"),
        listOf("诱因暴露", "工作/居住环境", "测量条件"),
        listOf("诱因暴露记录", "测量完成率"),
        "减少可避免诱因，建立稳定监测环境",
        listOf("环境调整", "诱因回避", "测量示范"),
        listOf("养正", "定志", "解郁"),
        "病种核心指标的稳定监测与生活方式节律",
    )

    // Category profiles keyed by clinical category name.
    private val categoryProfiles: Map<String, CategoryProfile> = mapOf(
        "代谢内分泌" to CategoryProfile(
            listOf("主食结构与份量", "含糖饮料与夜宵", "饮酒"),
            listOf("主食份量", "含糖饮料频次", "饮酒频次"),
            "主食定量、减少含糖饮料与夜宵，按个体耐受调整",
            listOf("主食替换", "餐盘法", "饮料替换"),
            listOf("外食与应酬", "久坐与运动条件", "家庭食物环境"),
            listOf("外卖/应酬频次", "步数", "久坐时长"),
            "减少高能量食物暴露，建立餐后活动条件",
            listOf("应酬预案", "步行路线", "家庭食物整理"),
            listOf("养正", "定志", "解郁"),
            "主食定量、餐后活动与体重腰围",
        ),
        "心脑血管" to CategoryProfile(
            listOf("盐摄入", "饮酒", "油炸与加工肉"),
            listOf("盐摄入估算", "饮酒频次", "油炸次数"),
            "限盐、限酒、减少油炸与加工肉",
            listOf("限盐勺", "低钠调味", "外食减盐"),
            listOf("家庭测量环境", "血压/心率测量条件", "久坐与运动"),
            listOf("测量完成率", "步数", "久坐时长"),
            "建立稳定的家庭监测与活动环境",
            listOf("测量示范", "设备核对", "步行计划"),
            listOf("定志", "养正", "安神"),
            "家庭监测、限盐与规律活动",
        ),
        "神经精神睡眠" to CategoryProfile(
            listOf("咖啡因时间", "酒精与夜宵", "进餐节律"),
            listOf("咖啡因截止时间", "酒精频次", "晚餐至入睡间隔"),
            "下午后减少咖啡因，酒精不作助眠，规律进餐",
            listOf("咖啡因替代", "晚餐调整", "夜宵替代"),
            listOf("卧室光噪温", "屏幕与寝具", "工作/休息节奏"),
            listOf("睡前屏幕时长", "卧室环境记录", "休息间隔"),
            "减少睡前刺激，建立固定睡前仪式",
            listOf("遮光降噪", "睡前仪式", "休息提醒"),
            listOf("安神", "解郁", "定志"),
            "睡眠节律、情绪负荷与诱因回避",
        ),
        "呼吸耳鼻喉" to CategoryProfile(
            listOf("诱发食物", "饮水", "饮酒"),
            listOf("诱发食物记录", "饮水量", "饮酒频次"),
            "回避明确诱发食物，保持足量饮水",
            listOf("饮食日记", "诱发回避", "温水"),
            listOf("过敏原与粉尘", "通风与湿度", "吸烟/二手烟"),
            listOf("过敏原暴露", "通风时长", "吸烟支数"),
            "减少烟雾粉尘暴露，保持通风与合适湿度",
            listOf("鼻腔清洗", "通风除螨", "戒烟"),
            listOf("开窍", "养正", "解郁"),
            "过敏原/刺激物回避与气道护理",
        ),
        "消化肝胆" to CategoryProfile(
            listOf("饮酒", "油腻与辛辣", "进餐节律"),
            listOf("饮酒频次", "油腻餐次", "进餐间隔"),
            "戒酒或限酒，减少油腻辛辣，规律进餐",
            listOf("戒酒", "清淡烹饪", "少量多餐"),
            listOf("外食卫生", "压力与进餐环境", "排便节律"),
            listOf("外食次数", "进餐时长", "排便记录"),
            "规律进餐与排便，减少不洁外食",
            listOf("外食选择", "进餐专注", "排便记录"),
            listOf("养正", "解郁", "定志"),
            "饮食规律、戒酒与排便记录",
        ),
        "骨关节运动" to CategoryProfile(
            listOf("蛋白与钙摄入", "体重", "吸烟饮酒"),
            listOf("蛋白摄入", "奶/豆制品份量", "体重"),
            "保证蛋白与钙摄入，控制体重",
            listOf("蛋白分配", "奶豆补充", "体重管理"),
            listOf("运动场地与鞋具", "居家防跌倒", "久坐与负重"),
            listOf("负重运动频次", "跌倒风险", "久坐时长"),
            "建立安全负重运动与防跌倒环境",
            listOf("居家防跌倒", "鞋具核对", "运动分级"),
            listOf("养正", "定志", "安神"),
            "安全负重运动、蛋白钙摄入与防跌倒",
        ),
        "皮肤" to CategoryProfile(
            listOf("诱发食物", "饮酒/辛辣", "饮水"),
            listOf("诱发食物记录", "饮酒频次", "饮水量"),
            "回避明确诱发食物，减少酒精与辛辣",
            listOf("饮食日记", "诱发回避", "饮水"),
            listOf("洗护用品", "温湿度与衣物", "搔抓/摩擦"),
            listOf("洗护记录", "温湿度", "搔抓频次"),
            "温和清洁保湿，减少搔抓与刺激",
            listOf("保湿", "衣物选择", "搔抓替代"),
            listOf("养正", "解郁", "定志"),
            "诱因回避、保湿与搔抓管理",
        ),
        "妇科生殖" to CategoryProfile(
            listOf("体重与节律", "含糖饮料", "饮酒"),
            listOf("体重", "含糖饮料", "饮酒"),
            "控制体重与含糖饮料，规律进餐",
            listOf("体重管理", "饮料替换", "规律进餐"),
            listOf("周期与症状记录", "工作压力", "保暖"),
            listOf("月经周期", "症状评分", "睡眠"),
            "建立周期记录与压力管理",
            listOf("周期记录", "压力管理", "保暖"),
            listOf("养正", "解郁", "安神"),
            "体重、周期记录与情绪睡眠",
        ),
        "泌尿男科" to CategoryProfile(
            listOf("饮水量", "咖啡因/酒精", "辛辣"),
            listOf("饮水量", "咖啡因", "饮酒"),
            "足量饮水，减少刺激饮品与酒精",
            listOf("饮水打卡", "饮品替换", "睡前饮水安排"),
            listOf("久坐与憋尿", "如厕环境", "保暖"),
            listOf("排尿记录", "久坐时长", "憋尿次数"),
            "避免久坐憋尿，规律排尿",
            listOf("定时排尿", "久坐打断", "保暖"),
            listOf("养正", "定志", "开窍"),
            "饮水排尿节律与久坐打断",
        ),
        "眼耳口" to CategoryProfile(
            listOf("用眼/用嗓负荷", "饮水", "辛辣/烟酒"),
            listOf("用眼时长", "饮水量", "烟酒"),
            "控制用眼用嗓负荷，保持饮水",
            listOf("20-20-20 休息", "用嗓休息", "戒烟酒"),
            listOf("照明与屏幕", "粉尘与干燥", "用嗓环境"),
            listOf("屏幕时长", "环境湿度", "用嗓时长"),
            "改善照明与湿度，减少持续刺激",
            listOf("照明调整", "加湿", "用嗓保护"),
            listOf("养正", "开窍", "定志"),
            "用眼用嗓节律与环境刺激控制",
        ),
        "免疫血液" to CategoryProfile(
            listOf("蛋白与铁/叶酸", "饮酒", "感染期饮食"),
            listOf("蛋白摄入", "饮酒", "感染期进食"),
            "保证蛋白与造血原料，感染期清淡足量",
            listOf("蛋白分配", "铁/叶酸食物", "感染期饮食"),
            listOf("感染暴露", "旅行/宠物", "用药与复查"),
            listOf("感染暴露", "发热记录", "用药依从"),
            "减少感染暴露，按医嘱复查",
            listOf("手卫生", "口罩", "复查提醒"),
            listOf("养正", "定志", "开窍"),
            "蛋白营养、感染防护与复查依从",
        ),
        "老年康复" to CategoryProfile(
            listOf("蛋白与饮水", "吞咽安全", "体重"),
            listOf("蛋白摄入", "饮水量", "体重"),
            "保证蛋白与饮水，按吞咽能力调整性状",
            listOf("蛋白分配", "吞咽安全", "体重监测"),
            listOf("居家防跌倒", "照护支持", "辅具"),
            listOf("跌倒风险", "辅具使用", "家庭支持"),
            "建立安全居家与照护支持",
            listOf("防跌倒改造", "辅具核对", "家属协同"),
            listOf("养正", "定志", "安神"),
            "防跌倒、蛋白营养与家庭照护",
        ),
    )

    /**
     * Holds the twenty fixed schemes, one per builder, each constructed once when the object
     * initializes. byId and resolve hand back these same instances on every lookup, so two callers
     * resolving "cond-504" get one shared object. The ids, which run from cond-501 to cond-667,
     * are all different, so find and any never have to choose between entries. List order is both
     * the search order and the order any caller iterating all will see; it is not sorted by id or
     * category. A new scheme needs both a builder and an entry here, otherwise byId cannot find
     * it.
     */
    val all: List<ClinicalScheme> = listOf(
        insomnia(),
        hypertension(),
        prediabetes(),
        earlyT2dm(),
        obesity(),
        metabolicSyndrome(),
        hyperuricemia(),
        dyslipidemia(),
        goutInterval(),
        mafld(),
        lungNodule(),
        osahs(),
        thyroidNodule(),
        pcos(),
        perimenopause(),
        allergicRhinitis(),
        chronicGastritis(),
        chronicConstipation(),
        cervicalSpine(),
        anxietyState(),
    )

    /**
     * Scans all with any and stops at the first matching id, so it makes at most twenty
     * comparisons. The match is exact and case-sensitive, and it checks id only. "cond-501" is
     * found, but the code "SLP-01" and "cond-501 " with a trailing space are not. It always gives
     * the same answer as isSpecific, which searches the same list through byId.
     */
    fun has(id: String): Boolean = all.any { it.id == id }

    /**
     * True exactly when resolve would return one of the fixed schemes instead of building a
     * generic one, because both depend on byId finding the id. For example, isSpecific("cond-606")
     * is true and resolve then returns the MAFLD scheme. isSpecific("cond-999") is false, and
     * resolve builds a generic scheme from the caller's name and category.
     */
    fun isSpecific(id: String): Boolean = byId(id) != null

    /**
     * A linear search with find that returns the first scheme whose id equals the argument, or
     * null when none does. The list is built once, so repeated calls with the same id return the
     * same instance. Only id is compared, never code, name or category, so a lookup by a code such
     * as "GLU-01" returns null.
     */
    fun byId(id: String): ClinicalScheme? = all.find { it.id == id }

    /**
     * Turns a requested id into a scheme. A known id wins completely, and name, category and
     * framework are then ignored. resolve("cond-502", "任意名称", "皮肤", someFramework) still returns
     * the prediabetes scheme, with its own name and the category 代谢内分泌. For any other id, the
     * caller's values go to generic unchanged, and generic builds a new scheme on each call.
     * Unlike the fixed schemes, two calls with the same unknown id therefore give two separate
     * objects.
     */
    fun resolve(id: String, name: String, category: String, framework: DiseaseFramework?): ClinicalScheme {
        // A non-local return from inside let: when byId finds a scheme, resolve returns it here
        // and generic never runs.
        byId(id)?.let { return it }
        // Reached only for ids outside all. framework may be null; generic then uses category
        // defaults for every value it would otherwise read from the framework.
        return generic(id, name, category, framework)
    }

    /**
     * Builds a scheme for an id that has no fixed definition. Each value comes from the first
     * available of three sources: the framework, if it is non-null and the field is non-empty or
     * non-blank; then the category profile; then literals written here. Traced with framework null
     * and category 心脑血管: metrics become the three default items, and primary is 定志 with secondary
     * 养正 from that category's hints. The diet and environment domains carry that category's salt,
     * drinking and home-monitoring text. Every call returns a new ClinicalScheme.
     */
    private fun generic(id: String, name: String, category: String, framework: DiseaseFramework?): ClinicalScheme {
        // A null framework, null metrics and an empty list all end with the three default items:
        // orEmpty turns null into an empty list, and ifEmpty then supplies the defaults. The list
        // is used three times below: as evidence for the 总神 layer, appended after two fixed items
        // in the positioning baseline, and as the metric list of domain B. A framework with
        // metrics ["A", "B"] therefore gives a baseline of four items.
        val metrics = framework?.metrics.orEmpty().ifEmpty {
            listOf("病种核心指标", "当前用药清单", "生活方式记录")
        }
        // An exact key lookup in categoryProfiles. Any category outside the twelve keys, including
        // an empty string, gets defaultProfile. The category string is still used as given in the
        // first inclusion item, so an unknown category appears in the text while its domains carry
        // the default content.
        val profile = categoryProfiles[category] ?: defaultProfile
        // 主法优先取框架设定，否则取类别偏好顺序中的首位
        val primary = framework?.primary?.takeIf { it.isNotBlank() }
            ?: profile.methodHints.firstOrNull() ?: "养正"
        // A three-step fallback that always yields a value different from primary. A framework
        // secondary is taken only if it is non-blank and not equal to primary. Otherwise it is the
        // first category hint that differs from primary, and failing that, the first of the five
        // method names that differs. The last step cannot throw, because the five names are
        // distinct and primary can equal at most one of them. Example: category 神经精神睡眠 (hints 安神,
        // 解郁, 定志) with framework primary 安神 and secondary 安神 gives secondary 解郁.
        val secondary = framework?.secondary?.takeIf { it.isNotBlank() && it != primary }
            ?: profile.methodHints.firstOrNull { it != primary }
            ?: listOf("安神", "解郁", "开窍", "定志", "养正").first { it != primary }
        // Rationale text keyed by the five method names. A primary or secondary taken from a
        // framework may be any other string; it then finds no key here and gets the fallback text
        // in the mapping below.
        val methodRationale = mapOf(
            "安神" to "睡眠、压力与情绪会影响执行与指标", "解郁" to "识别情绪负荷与执行障碍", "开窍" to "理解疾病、指标与数据边界",
            "定志" to "用固定记录与复盘形成节律", "养正" to "用饮食、活动与体重管理支持长期管理"
        )
        // Three actions per method name, in parallel with methodRationale. A name missing from
        // this map gets a one-item action list with the fallback text, so custom method names
        // still produce a complete SchemeMethod.
        val methodActions = mapOf(
            "安神" to listOf("固定作息", "压力管理", "必要时转介"), "解郁" to listOf("情绪与执行障碍记录", "支持性沟通", "高风险转介"),
            "开窍" to listOf("病种教育", "指标记录方法", "不自行改药"), "定志" to listOf("固定监测节律", "每周复盘", "复诊前整理记录"),
            "养正" to listOf("饮食与活动", "体重/腰围", "每周复盘")
        )
        // Puts primary and secondary first, then the rest of the five names in their fixed order.
        // With primary 定志 and secondary 养正, the order is 定志, 养正, 安神, 解郁, 开窍. If the framework
        // names a primary outside the five, say "X", with no secondary and the default hints, the
        // order becomes X, 养正, 安神, 解郁, 开窍, 定志. The generic scheme then has six methods instead of
        // five.
        val methodOrder = listOf(primary, secondary).distinct() +
            listOf("安神", "解郁", "开窍", "定志", "养正").filter { it != primary && it != secondary }
        // Only index 0, which is always primary, is labelled 主法, and every later entry is 协同. This
        // matches the fixed schemes, where each has exactly one 主法. The two map lookups fall back
        // to generic wording for names outside the five.
        val methods = methodOrder.mapIndexed { i, it ->
            method(it, if (i == 0) "主法" else "协同",
                methodRationale[it] ?: "按病种路径执行",
                methodActions[it] ?: listOf("按病种路径执行"))
        }
        // Fills the second constructor slot, the one hypertension() passes by name as code. It
        // takes the framework's id when a framework is given, otherwise the requested id. A
        // generic scheme without a framework therefore carries the same string as both id and
        // code.
        val diseaseId = framework?.id ?: id
        // The SchemePositioning arguments are positional, in the order inclusion, exclusion, goal,
        // baseline that hypertension() uses by name. The goal is the framework's overall text when
        // present, otherwise the default sentence. The baseline is two fixed items followed by
        // every metric, so it has two more items than the metric list: five with the defaults.
        val positioning = SchemePositioning(
            listOf("主病已确认，处于「$category」管理范围", "无急性期、红旗或需住院指征", "愿意完成基线与随访记录"),
            listOf("急性期、红旗或需住院", "妊娠、严重肝肾功能异常等按病种另行处理", "目录状态未复核时只作参考，不作为已批准路径"),
            framework?.overall ?: "以病种核心指标与生活方式为抓手的稳态管理；目标由医师个体化设定。",
            listOf("主病诊断与分期", "当前用药与过敏史") + metrics
        )
        // Three layers, matching the "三层" named in the second stage below. 总神 shows the metrics as
        // evidence. 轴神 joins the framework patterns with a full-width semicolon, so ["A", "B"]
        // becomes "A；B". No framework, or an empty list, gives an empty string, which ifBlank
        // replaces with the default phrase. 藏神 takes a non-blank framework focus, otherwise the
        // profile focus.
        val layers = listOf(
            SchemeLayer("总神", "整体负担、共病与执行条件", metrics, "确定先补证据、先处理风险，还是先建立生活方式节律"),
            SchemeLayer("轴神", framework?.patterns.orEmpty().joinToString("；").ifBlank { "病种相关关联假设" }, listOf("症状与指标的时间关联", "用药与生活方式变化"), "保留主假设与反证，未证实前标「待验证」"),
            SchemeLayer("藏神", framework?.focus?.takeIf { it.isNotBlank() } ?: profile.focus, listOf("逐次记录", "复诊复盘"), "形成 1—2 个可执行动作与复盘节点")
        )
        // Arguments follow the order id, code, name, category, reviewState, positioning, layers,
        // domains, methods, stages, workflow, quality. The review label differs from the one the
        // fixed schemes use, so the text marks the scheme as generic. Domains run H, D, E, B. H
        // and the B actions are fixed, D and E come entirely from the profile, and B's metrics are
        // the metrics list. The six stages and four workflow lists are literal, and the fourth of
        // the five quality lines embeds profile.focus.
        return ClinicalScheme(
            id, diseaseId, name, category, "通用病种框架 · 待病种负责人细化", positioning, layers,
            listOf(
                domain("H", "人文神识", listOf("情绪与睡眠", "疾病认知", "依从性"), listOf("依从性自评", "睡眠时长"), "建立可坚持的节律；目标由医师设定", "每周复盘", listOf("支持性沟通", "睡眠与压力管理", "高风险转介")),
                domain("D", "饮食摄入", profile.dietRequired, profile.dietMetrics, profile.dietTarget, "3 天记录 + 每周复盘", profile.dietActions),
                domain("E", "环境参数", profile.envRequired, profile.envMetrics, profile.envTarget, "每周复盘", profile.envActions),
                domain("B", "生理生化", listOf("病种核心指标", "用药与不良反应", "复查节点"), metrics, "目标区间由医师个体化设定；不自行停药", "按医嘱监测与复查", listOf("按医嘱记录", "复查提醒", "异常提前复诊"))
            ),
            methods,
            listOf(
                stage("资料准备", "补齐病种核心指标与基线", listOf("核心指标", "用药清单", "红旗排除")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "建立主法与监测节律", listOf("主法动作", "监测计划")),
                stage("强化调整", "按复盘结果调整执行强度", listOf("指标趋势", "依从性复盘")),
                stage("巩固", "形成稳定节律并处理复发因素", listOf("连续复盘稳定", "复发预案")),
                stage("家庭维持", "把管理动作转成家庭日常", listOf("家庭支持", "随访节点"))
            ),
            SchemeWorkflow(
                listOf("首诊：病史、用药、红旗与基线", "确认主病与目标", "开基线记录与复诊计划"),
                listOf("第 2 周：记录与依从复盘", "第 4—8 周：按病种节点复诊", "阶段复盘时评估是否升级"),
                listOf("出现红旗/急症 → 立即急诊", "指标持续异常或加重 → 提前复诊", "妊娠、严重并发症 → 专科"),
                listOf("按医嘱记录", "按病种执行生活方式", "复诊前整理记录")
            ),
            listOf("基线指标缺失只标待补，不推断正常", "每次复诊复核用药与不良反应", "五法不改药味与剂量", "类别执行要点：${profile.focus}", "本通用框架须病种负责人细化后才能作为正式路径")
        )
    }

    /**
     * Sleep-disturbance (insomnia disorder) scheme, the first entry of [all]. Like the other
     * builders it is built from literals on every call; the "稳态评估" stage names "三层与 HDEB", so the
     * three layers and the domains H, D, E and B must stay in step with it. Sleep restriction and
     * any hypnotic change are left to the physician.
     */
    private fun insomnia(): ClinicalScheme = ClinicalScheme(
        "cond-501",
        "SLP-01",
        "睡眠困扰路径（失眠障碍）",
        "神经精神睡眠",
        "深度框架 · 待机构复核",
        SchemePositioning(
            listOf("入睡困难、易醒或早醒每周 ≥ 3 晚，持续 ≥ 3 个月", "日间疲乏、注意力或情绪受影响", "愿意完成 2 周睡眠日记"),
            listOf("自杀/自伤风险或重度抑郁 → 精神科", "打鼾憋醒、日间严重嗜睡，疑睡眠呼吸暂停", "不宁腿、异态睡眠或疑似癫痫", "酒精或镇静催眠药依赖"),
            "建立稳定的睡眠节律，缩短入睡潜伏期与夜醒；安眠药的使用与减停由医师决定。",
            listOf("2 周睡眠日记：上床、入睡、夜醒、起床时间", "失眠严重程度指数（ISI）、PHQ-9/GAD-7", "咖啡因、酒精、午睡与睡前屏幕", "当前用药与安眠药使用史"),
        ),
        listOf(
            SchemeLayer("总神", "睡眠负担、情绪与日间功能的整体判断", listOf("睡眠日记", "ISI", "PHQ-9/GAD-7"), "确定先稳节律、先处理情绪，还是先转睡眠专科"),
            SchemeLayer("轴神", "过度唤醒/反刍 ↔ 入睡困难；卧床过久 ↔ 睡眠碎片化", listOf("卧床时间", "睡前思虑", "咖啡因时间"), "保留关联假设，不把失眠全部归因于体质"),
            SchemeLayer("藏神", "起床时间漂移、睡前屏幕、午睡过长与夜间看钟", listOf("逐日记录", "睡前行为", "午睡时长"), "形成固定起床、刺激控制与睡前减光动作"),
        ),
        listOf(
            domain("H", "人文神识", listOf("睡前思虑", "对失眠的担忧", "情绪"), listOf("ISI", "PHQ-9", "GAD-7"), "减少对睡眠的担忧与反刍；每次评估自杀风险", "每周复盘", listOf("担忧时间", "支持性沟通", "高风险转介")),
            domain("D", "饮食摄入", listOf("咖啡因时间", "酒精与夜宵", "晚餐时间"), listOf("咖啡因截止时间", "饮酒频次", "晚餐至入睡间隔"), "午后不饮咖啡因，酒精不作助眠", "3 天记录 + 每周复盘", listOf("咖啡因替代", "晚餐前移", "减少酒精")),
            domain("E", "环境参数", listOf("卧室光噪温", "睡前屏幕", "床的用途"), listOf("睡前屏幕时长", "卧室环境记录"), "卧室只用于睡眠，睡前 1 小时减光", "每晚记录", listOf("遮光降噪", "睡前仪式", "床只用于睡眠")),
            domain("B", "生理生化", listOf("睡眠时长", "入睡潜伏期", "夜醒次数"), listOf("睡眠时长", "入睡潜伏期", "夜醒次数", "睡眠效率"), "睡眠效率与卧床时间由医师设定；不自行加减安眠药", "每日睡眠日记", listOf("睡眠日记", "按医嘱用药", "复诊带记录")),
        ),
        listOf(
            method("安神", "主法", "固定起床与睡前降唤醒是失眠管理的核心", listOf("固定起床时间", "睡前减光", "放松训练")),
            method("定志", "协同", "用睡眠日记与每周复盘形成节律", listOf("睡眠日记", "每周复盘", "复诊前整理记录")),
            method("解郁", "协同", "睡前思虑与情绪负荷会维持失眠", listOf("担忧时间", "认知调整", "高风险转介")),
            method("开窍", "协同", "理解睡眠需求个体差异与安眠药边界", listOf("睡眠教育", "不追求固定 8 小时", "不自行用药")),
            method("养正", "协同", "日间活动与日照支持睡眠节律", listOf("日间活动", "晨间日照", "午睡不超过 30 分钟")),
        ),
        listOf(
            stage("资料准备", "补齐 2 周睡眠日记与量表", listOf("睡眠日记", "ISI", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动固定起床与刺激控制", listOf("起床时间确定", "睡前仪式")),
            stage("强化调整", "第 2—4 周复盘睡眠效率与卧床时间", listOf("睡眠效率", "依从性")),
            stage("巩固", "睡眠稳定并形成复发预案", listOf("连续 4 周稳定", "复发预案")),
            stage("家庭维持", "家庭支持作息与卧室环境", listOf("家庭支持", "随访节点")),
        ),
        SchemeWorkflow(
            listOf("首诊 25 分钟：睡眠史、情绪、用药与红旗", "说明刺激控制与固定起床", "开 2 周睡眠日记"),
            listOf("第 2 周：睡眠日记与卧床时间复盘", "第 4 周：ISI 复测与睡眠效率复盘", "第 8 周：巩固或转睡眠专科"),
            listOf("自杀或自伤风险 → 精神科/急诊", "打鼾憋醒或驾驶中嗜睡 → 睡眠专科", "严重抑郁焦虑 → 精神科"),
            listOf("固定起床", "睡眠日记", "睡前减光", "午后不喝咖啡", "按约复诊"),
        ),
        listOf("睡眠日记不足 2 周不判断疗效", "安眠药加减由医师决定", "每次复诊评估情绪与自杀风险", "卧床时间调整须留痕"),
    )

    /**
     * Scheme definitions are built from literal data here, so nothing checks the clinical text against
     * itself. Some entries refer to each other by wording. The "稳态评估" stage names "三层与 HDEB", which
     * assumes three layers and the domain codes H, D, E and B. The 180/110 threshold appears both in
     * exclusion and in escalation. If you change one of these, change the others with it.
     *
     * Being a function rather than a property, each call constructs a new ClinicalScheme. No
     * numeric blood-pressure target is stored; the strings leave the target to the physician. The
     * 7-day home record asks for 2 readings morning and evening, which is 28 readings in all. The
     * quality list's 70% completion rule therefore needs at least 20 of them (28 × 0.7 = 19.6, rounded
     * up) before trends are judged. Missing organ checks are to be marked pending, not assumed
     * normal.
     */
    private fun hypertension(): ClinicalScheme = ClinicalScheme(
        id = "cond-504",
        code = "HBP-01",
        name = "高血压（1 级 / 血压高值）",
        category = "心脑血管",
        reviewState = "深度框架 · 待机构复核",
        positioning = SchemePositioning(
            inclusion = listOf(
                "成年原发性高血压 1 级或血压高值，无急性靶器官损害",
                "能完成 7 天家庭血压记录",
                "愿意进行限盐、体重与活动管理",
            ),
            exclusion = listOf(
                "血压 ≥ 180/110 mmHg 或高血压急症",
                "妊娠、疑似继发性高血压、eGFR 明显下降",
                "近期 ACS、卒中、心衰失代偿或严重心律失常",
            ),
            goal = "家庭血压逐步进入医师设定目标区间，同时管理靶器官风险与依从性。",
            baseline = listOf(
                "7 天家庭血压：早晚各 2 次",
                "当前降压药与全部用药清单",
                "血脂、血糖、肾功能、尿常规/尿微量白蛋白",
                "心电图、体重、腰围、睡眠呼吸暂停线索",
            ),
        ),
        layers = listOf(
            SchemeLayer(
                "总神", "血压负荷、靶器官风险与执行负担的整体判断",
                listOf("7 天家庭血压", "靶器官检查", "用药与依从性"),
                "确定先强化监测、先处理共病，还是先调整生活方式",
            ),
            SchemeLayer(
                "轴神", "盐敏感、交感/睡眠、依从性与白大衣效应",
                listOf("盐摄入估算", "睡眠与打鼾", "家庭与诊室血压差异"),
                "保留关联假设，未证实前不直接归因",
            ),
            SchemeLayer(
                "藏神", "晨峰、夜间血压、测量误差等具体问题",
                listOf("分时血压", "测量姿势与袖带", "症状与用药时间"),
                "形成测量、限盐、复诊与升级的具体动作",
            ),
        ),
        domains = listOf(
            domain(
                "H", "人文神识",
                listOf("压力与睡眠", "服药依从", "测量焦虑"),
                listOf("依从性自评", "睡眠时长", "PHQ-9/GAD-7（按需）"),
                "依从性稳定、睡眠与情绪可管理；目标由医师设定",
                "每周复盘",
                listOf("服药提醒", "压力与睡眠支持", "测量焦虑脱敏"),
            ),
            domain(
                "D", "饮食摄入",
                listOf("盐摄入", "外卖与腌制食品", "饮酒"),
                listOf("盐摄入估算", "饮酒频次", "外卖次数"),
                "盐摄入逐步接近 5 g/日；饮酒限制，按个体情况调整",
                "3 天饮食记录 + 每周复盘",
                listOf("限盐勺", "低钠调味替代", "外卖减盐策略"),
            ),
            domain(
                "E", "环境参数",
                listOf("家庭测量环境", "袖带与设备", "测量时间"),
                listOf("测量姿势合格率", "早晚测量完成率"),
                "静坐 5 分钟后测量，袖带合适，早晚固定时间",
                "每日早晚",
                listOf("测量示范", "设备核对", "记录模板"),
            ),
            domain(
                "B", "生理生化",
                listOf("家庭血压", "心率与体重", "血脂/肾功能"),
                listOf("家庭血压", "静息心率", "体重", "腰围", "尿微量白蛋白"),
                "家庭血压目标由医师个体化设定；不自行停药",
                "血压每日，体重每周，化验按医嘱",
                listOf("7 天血压记录", "体重与腰围", "按医嘱复查"),
            ),
        ),
        methods = listOf(
            method(
                "养正", "主法",
                "限盐、体重、活动与睡眠是血压管理的基础动作",
                listOf("限盐与低钠调味", "每周 150 分钟中等强度活动", "体重与腰围管理"),
            ),
            method(
                "安神", "协同",
                "睡眠与压力会影响血压波动与依从性",
                listOf("睡眠节律", "呼吸放松", "打鼾/憋醒转介"),
            ),
            method(
                "解郁", "协同",
                "识别测量焦虑与长期服药抵触",
                listOf("测量焦虑脱敏", "服药信念沟通", "情绪高风险转介"),
            ),
            method(
                "开窍", "协同",
                "让患者理解家庭血压、白大衣效应与设备边界",
                listOf("正确测量教育", "设备数据边界", "不自行加减药"),
            ),
            method(
                "定志", "协同",
                "用固定测量与复盘节律替代临时冲刺",
                listOf("早晚测量打卡", "每周复盘", "复诊前整理记录"),
            ),
        ),
        stages = listOf(
            stage(
                "资料准备", "补齐 7 天家庭血压与靶器官资料",
                listOf("血压记录完整", "用药清单完整", "化验补齐或标注待补"),
            ),
            stage(
                "稳态评估", "完成三层与 HDEB 评估",
                listOf("风险分层", "四域缺口明确"),
            ),
            stage(
                "方案启动", "启动限盐、测量与活动处方",
                listOf("测量示范完成", "限盐开始"),
            ),
            stage(
                "强化调整", "第 2 周复盘依从性与测量质量",
                listOf("家庭血压趋势", "依从性复盘"),
            ),
            stage(
                "巩固", "血压稳定并处理复发因素",
                listOf("连续 4 周记录稳定", "复诊计划确定"),
            ),
            stage(
                "家庭维持", "转为家庭日常监测",
                listOf("家庭成员会测量", "异常升级路径明确"),
            ),
        ),
        workflow = SchemeWorkflow(
            firstVisit = listOf(
                "首诊 20 分钟：病史、用药、靶器官与红旗",
                "现场教会家庭血压测量并核对袖带",
                "开 7 天血压记录与 3 天饮食记录",
            ),
            followUps = listOf(
                "第 1 周：测量质量与记录复核",
                "第 2 周：限盐/活动/依从性复盘",
                "第 4—8 周：按医师安排复诊，评估是否需调整药物",
            ),
            escalation = listOf(
                "血压 ≥ 180/110 或胸痛、言语不清、单侧无力 → 急诊",
                "家庭血压持续高于目标且伴症状 → 提前复诊",
                "疑似继发性高血压或肾功能恶化 → 专科评估",
            ),
            patientTasks = listOf(
                "早晚血压",
                "限盐",
                "每周体重",
                "按医嘱服药",
                "复诊前整理记录",
            ),
        ),
        quality = listOf(
            "7 天家庭血压完成率 ≥ 70% 才做趋势判断",
            "每次复诊核对测量姿势、袖带与设备",
            "药物调整必须由医师完成并留痕",
            "靶器官检查缺失只标待补，不推断正常",
        ),
    )

    /**
     * Holds clinical schemes as literal data. In the prediabetes scheme, the second stage asks for a
     * "three layers and HDEB" assessment, so the three layers and the domain codes H, D, E and B need
     * to stay in step with that text. The scheme is labelled as a framework awaiting institutional
     * review. Figures such as a 5%–7% weight loss or a 70% record completion rate are given as common
     * targets; the text leaves individual targets and medication changes to the physician.
     */
    // Prediabetes scheme: positioning, layers, domains, methods, stages and workflow.
    private fun prediabetes() = ClinicalScheme(
        "cond-502", "GLU-01", "糖代谢管理路径（糖尿病前期）", "代谢内分泌", "深度框架 · 待机构复核",
        SchemePositioning(
            listOf("空腹血糖受损、糖耐量减低或 HbA1c 处于糖尿病前期范围", "无妊娠、无 1 型糖尿病或急性代谢紊乱", "愿意完成饮食与活动记录"),
            listOf("已确诊糖尿病需按糖尿病路径管理", "妊娠期高血糖、严重肝肾功能异常", "进食障碍、近期明显体重下降或消耗性疾病"),
            "通过体重、饮食与活动管理改善血糖趋势，目标区间由医师个体化设定。",
            listOf("空腹血糖、餐后 2 小时血糖或 OGTT、HbA1c", "血脂、尿酸、肝肾功能", "体重、腰围、血压", "7 天饮食与活动记录"),
        ),
        listOf(
            SchemeLayer("总神", "血糖趋势、体重与生活方式负担的整体判断", listOf("血糖与 HbA1c", "体重腰围", "饮食活动记录"), "确定先减重、先稳餐后血糖，还是先处理睡眠与情绪性进食"),
            SchemeLayer("轴神", "胰岛素抵抗 ↔ 腹型肥胖；情绪性进食 ↔ 血糖波动", listOf("腰围与体重趋势", "进食触发记录", "餐后血糖"), "保留假设与反证，不把单次血糖归因于某一种食物"),
            SchemeLayer("藏神", "主食结构、餐后活动、夜宵与含糖饮料", listOf("3 天饮食记录", "餐后 2 小时血糖", "活动步数"), "形成可执行的主食替换、餐后步行与记录任务"),
        ),
        listOf(
            domain("H", "人文神识", listOf("进食情绪", "疾病认知", "执行信心"), listOf("情绪性进食频次", "依从性自评"), "减少情绪性进食，建立可坚持的节律", "每周复盘", listOf("进食触发记录", "替代行为", "必要转介")),
            domain("D", "饮食摄入", listOf("主食结构与份量", "含糖饮料", "夜宵与外卖"), listOf("主食份量", "含糖饮料频次", "夜宵次数"), "主食定量、减少含糖饮料与夜宵；按个体耐受调整", "3 天记录 + 每周复盘", listOf("主食替换", "餐盘法", "外卖选择策略")),
            domain("E", "环境参数", listOf("家庭食物环境", "工作餐与应酬", "运动条件"), listOf("家中含糖零食可见度", "应酬频次"), "减少高糖零食暴露，建立可执行的餐后活动环境", "每周复盘", listOf("家庭食物整理", "应酬预案", "步行路线")),
            domain("B", "生理生化", listOf("血糖", "体重腰围", "血脂/肝肾功能"), listOf("空腹血糖", "餐后 2h 血糖", "HbA1c", "体重", "腰围"), "体重下降 5%—7% 为常见管理目标；具体目标由医师设定", "体重每周，血糖按医嘱，HbA1c 3—6 个月", listOf("体重记录", "按医嘱复查", "不自行停药")),
        ),
        listOf(
            method("养正", "主法", "饮食结构与活动是糖代谢管理的基础", listOf("主食定量与替换", "餐后步行 10—15 分钟", "每周 150 分钟活动")),
            method("定志", "协同", "用记录与每周复盘形成可持续节律", listOf("饮食记录", "体重打卡", "每周复盘")),
            method("解郁", "协同", "处理情绪性进食与疾病焦虑", listOf("触发记录", "替代行为", "高风险转介")),
            method("开窍", "协同", "理解血糖单位、监测时点与数据边界", listOf("血糖监测教育", "食物与血糖关系", "不迷信单次数据")),
            method("安神", "协同", "睡眠不足会影响食欲与血糖", listOf("固定作息", "打鼾/憋醒转介", "睡前放松")),
        ),
        listOf(
            stage("资料准备", "补齐血糖、体重与饮食记录", listOf("基线指标", "饮食记录", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动饮食与餐后活动处方", listOf("主食定量", "餐后步行")),
            stage("强化调整", "第 4 周复盘体重与餐后血糖", listOf("体重趋势", "记录依从性")),
            stage("巩固", "形成稳定饮食与活动节律", listOf("连续 4 周执行", "复查计划")),
            stage("家庭维持", "家庭共同执行饮食与活动", listOf("家庭支持", "随访节点")),
        ),
        SchemeWorkflow(
            listOf("首诊 20 分钟：血糖、体重、饮食与家族史", "开 3 天饮食记录与每周体重记录", "说明糖尿病前期的可逆窗口与复查节点"),
            listOf("第 2 周：饮食记录复盘与主食定量", "第 4 周：体重、腰围与餐后血糖复盘", "第 12 周：复查 HbA1c/OGTT，由医师评估"),
            listOf("血糖显著升高或出现酮症、明显口渴多尿 → 提前复诊", "反复低血糖 → 复核用药与饮食", "妊娠或计划妊娠 → 转专科"),
            listOf("主食定量", "餐后步行", "每周体重", "饮食记录", "按医嘱复查"),
        ),
        listOf("体重与腰围记录完成率 ≥ 70%", "每次复诊复核含糖饮料、夜宵与活动", "不以单次指尖血糖判断疗效", "药物调整由医师完成并留痕"),
    )

    /**
     * Clinical schemes kept as static data. Each call to earlyT2dm() builds a new ClinicalScheme,
     * because it is a function rather than a stored val. The stage text "完成三层与 HDEB 评估" refers to the
     * three layers and the domain keys H, D, E and B, so changing the layers or domain letters means
     * updating that wording too. The purpose and redlines say the scheme does not replace or adjust
     * glucose-lowering prescriptions, and method steps should stay consistent with that.
     * id and code are fixed string identifiers for this scheme.
     */
    // Early type 2 diabetes scheme, co-managed with the treating physician.
    private fun earlyT2dm() = ClinicalScheme(
        id = "cond-603",
        code = "MET-03",
        name = "2 型糖尿病早期（确诊，协同管理）",
        category = "代谢内分泌",
        reviewState = "深度框架 · 待机构复核",
        positioning = SchemePositioning(
            inclusion = listOf("已确诊 2 型糖尿病，病情相对稳定", "愿意与内分泌/全科协同管理", "能完成血糖、体重与饮食记录"),
            exclusion = listOf("酮症、严重高血糖、感染或急性并发症", "妊娠、严重肝肾功能不全", "需要胰岛素强化或住院治疗"),
            goal = "在医师主导下稳定血糖与体重，减少低血糖与并发症风险；不替代降糖处方。",
            baseline = listOf("HbA1c、空腹与餐后血糖", "eGFR、尿微量白蛋白、血脂、肝功", "体重、腰围、血压", "当前降糖药、低血糖史与饮食记录")
        ),
        layers = listOf(
            SchemeLayer("总神", "血糖、体重、并发症风险与依从性的整体判断", listOf("HbA1c", "体重腰围", "并发症筛查"), "确定先稳血糖、先减重还是先处理低血糖风险"),
            SchemeLayer("轴神", "胰岛素抵抗 ↔ 腹型肥胖；餐后波动 ↔ 主食结构", listOf("餐后血糖", "腰围", "饮食记录"), "区分药物、饮食与活动对血糖的影响"),
            SchemeLayer("藏神", "低血糖、餐后高血糖、漏服与监测不足", listOf("血糖谱", "用药记录", "低血糖事件"), "形成监测、用药依从与饮食动作")
        ),
        domains = listOf(
            domain("H", "人文神识", listOf("低血糖恐惧", "疾病认知", "依从性"), listOf("低血糖事件", "依从性自评"), "减少低血糖恐惧与漏服；目标由医师设定", "每周复盘", listOf("低血糖教育", "服药提醒", "情绪支持")),
            domain("D", "饮食摄入", listOf("主食结构", "进餐时间", "含糖饮料/酒精"), listOf("主食份量", "进餐间隔", "含糖饮料频次"), "定时定量、主食定量，避免空腹饮酒", "3 天记录 + 每周复盘", listOf("主食替换", "进餐顺序", "低血糖应急教育")),
            domain("E", "环境参数", listOf("工作餐与应酬", "运动条件", "血糖仪与试纸"), listOf("应酬频次", "步行条件", "监测完成率"), "建立可执行的餐后活动与监测环境", "每周复盘", listOf("应酬预案", "步行路线", "试纸管理")),
            domain("B", "生理生化", listOf("血糖", "HbA1c", "体重腰围", "肾功能/尿微量白蛋白"), listOf("空腹血糖", "餐后 2h 血糖", "HbA1c", "体重", "eGFR", "UACR"), "HbA1c 目标由医师个体化设定；不自行停药", "血糖按医嘱，HbA1c 3 个月，肾功能 6—12 个月", listOf("按医嘱监测", "低血糖识别", "复查提醒"))
        ),
        methods = listOf(
            method("养正", "主法", "饮食、活动与体重是血糖管理的基础", listOf("主食定量", "餐后步行", "体重管理")),
            method("定志", "协同", "用固定监测与服药节律减少漏服", listOf("服药提醒", "血糖记录", "每周复盘")),
            method("解郁", "协同", "处理低血糖恐惧与长期疾病疲劳", listOf("低血糖教育", "情绪支持", "高风险转介")),
            method("开窍", "协同", "理解血糖谱、HbA1c 与低血糖处理", listOf("监测教育", "低血糖处理", "不自行改药")),
            method("安神", "协同", "睡眠与压力会影响血糖与依从", listOf("固定作息", "睡眠筛查", "压力管理"))
        ),
        stages = listOf(
            stage("资料准备", "补齐血糖、肾功能与用药清单", listOf("HbA1c", "低血糖史", "并发症筛查")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动监测、饮食与活动处方", listOf("监测计划", "低血糖预案")),
            stage("强化调整", "第 2—4 周复盘血糖谱与依从", listOf("血糖趋势", "漏服与低血糖")),
            stage("巩固", "稳定血糖并完成并发症筛查", listOf("HbA1c 复查", "筛查完成")),
            stage("家庭维持", "家庭支持监测与低血糖应急", listOf("家庭预案", "随访节点"))
        ),
        workflow = SchemeWorkflow(
            firstVisit = listOf("首诊 25 分钟：血糖、用药、低血糖与并发症", "核对血糖仪与监测时点", "建立低血糖应急卡"),
            followUps = listOf("第 1—2 周：血糖谱与低血糖复核", "第 4 周：饮食、活动与依从复盘", "第 12 周：HbA1c 与并发症筛查，由医师评估"),
            escalation = listOf("酮症、持续高血糖、感染 → 急诊/内分泌", "反复低血糖 → 立即复核用药与饮食", "妊娠或肾功能快速下降 → 专科"),
            patientTasks = listOf("按医嘱监测", "定时进餐", "餐后活动", "低血糖应急", "复诊带记录")
        ),
        quality = listOf("低血糖事件每次必须记录与复核", "HbA1c 与肾功能按节点复查", "五法不调整降糖药", "并发症筛查缺失标待补")
    )

    /**
     * Obesity scheme with id cond-601 and code MET-01, which resolve returns for that id. 养正 is
     * the 主法, with 定志, 解郁, 开窍 and 安神 as 协同. The 5%—10% weight-loss range appears in the goal and
     * in domain B's target; for a 100 kg patient it means 5 to 10 kg, and both places leave the
     * actual target to the physician. The week-4 review in the 强化调整 stage matches the week-4
     * follow-up. The eating-disorder check recurs in exclusion, domain H, the 解郁 actions, the
     * first visit, escalation and quality.
     */
    private fun obesity(): ClinicalScheme = ClinicalScheme(
        "cond-601",
        "MET-01",
        "超重 / 肥胖",
        "代谢内分泌",
        "深度框架 · 待机构复核",
        SchemePositioning(
            listOf("BMI 达到超重/肥胖范围，或腰围超标", "愿意进行饮食、活动与体重记录", "无进食障碍急性期"),
            listOf("疑似内分泌性肥胖、快速消瘦、明显水肿", "妊娠、严重心肝肾功能不全", "暴食/催吐等进食障碍需专科"),
            "以 5%—10% 体重下降为常见管理目标，改善腰围与代谢风险；具体目标由医师设定。",
            listOf("体重、身高、BMI、腰围", "血压、血糖、血脂、尿酸、肝功", "7 天饮食与活动记录", "睡眠、情绪与进食行为")
        ),
        listOf(
            SchemeLayer("总神", "体重、代谢风险与执行负担的整体判断", listOf("BMI/腰围", "代谢指标", "睡眠与情绪"), "确定先减重、先稳代谢还是先处理进食行为"),
            SchemeLayer("轴神", "能量摄入 ↔ 活动不足；情绪性进食 ↔ 体重反弹", listOf("饮食记录", "活动步数", "进食触发"), "保留假设与反证，不把肥胖简单归因于意志"),
            SchemeLayer("藏神", "夜宵、含糖饮料、久坐与周末失控", listOf("饮食日记", "步数", "体重趋势"), "形成可执行的环境与行为动作")
        ),
        listOf(
            domain("H", "人文神识", listOf("进食情绪", "体重污名", "执行信心"), listOf("情绪性进食频次", "暴食次数"), "减少情绪性进食与羞耻感，建立支持", "每周复盘", listOf("进食触发记录", "支持性沟通", "进食障碍转介")),
            domain("D", "饮食摄入", listOf("总能量与份量", "含糖饮料/夜宵", "外食与应酬"), listOf("主食份量", "含糖饮料", "夜宵次数"), "建立可持续的能量缺口，不极端节食", "3 天记录 + 每周复盘", listOf("餐盘法", "饮料替换", "应酬预案")),
            domain("E", "环境参数", listOf("家庭食物环境", "工作久坐", "运动条件"), listOf("零食可见度", "久坐时长", "步数"), "减少高能量食物暴露，增加日常活动", "每周复盘", listOf("食物整理", "站立/步行", "运动路线")),
            domain("B", "生理生化", listOf("体重腰围", "血压血糖血脂", "睡眠"), listOf("体重", "腰围", "BMI", "血压", "血糖", "血脂"), "体重下降 5%—10%；具体目标由医师设定", "体重每周，代谢指标按医嘱", listOf("每周称重", "腰围", "按医嘱复查"))
        ),
        listOf(
            method("养正", "主法", "饮食结构与日常活动是体重管理的基础", listOf("餐盘法", "含糖饮料替换", "每周 150 分钟活动")),
            method("定志", "协同", "用记录、称重与复盘形成节律", listOf("每周称重", "饮食记录", "每周复盘")),
            method("解郁", "协同", "处理情绪性进食与体重污名", listOf("触发记录", "支持性沟通", "进食障碍转介")),
            method("开窍", "协同", "理解能量平衡、体重波动与平台期", listOf("食物标签", "体重波动教育", "不极端节食")),
            method("安神", "协同", "睡眠不足会增加食欲与体重反弹", listOf("固定作息", "睡眠筛查", "睡前放松"))
        ),
        listOf(
            stage("资料准备", "补齐体重、腰围与饮食活动记录", listOf("基线体重", "饮食记录", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动饮食、活动与称重节律", listOf("餐盘法", "称重计划")),
            stage("强化调整", "第 4 周复盘体重与执行", listOf("体重趋势", "记录依从性")),
            stage("巩固", "形成可维持的饮食与活动节律", listOf("连续 4 周执行", "平台期预案")),
            stage("家庭维持", "家庭共同执行食物与活动环境", listOf("家庭支持", "随访节点"))
        ),
        SchemeWorkflow(
            listOf("首诊 25 分钟：体重史、饮食、活动与进食行为", "开 3 天饮食记录与每周称重", "排除进食障碍与内分泌线索"),
            listOf("第 2 周：饮食记录与饮料/夜宵复盘", "第 4 周：体重、腰围与活动复盘", "第 12 周：代谢指标复查与目标调整"),
            listOf("快速消瘦、水肿或内分泌线索 → 专科", "暴食/催吐/明显抑郁 → 进食障碍或精神科", "血压/血糖显著异常 → 相应专科"),
            listOf("每周称重", "饮食记录", "餐后步行", "含糖饮料替换", "每周复盘")
        ),
        listOf("体重与腰围记录完整", "不以单次体重判断成败", "进食障碍线索必须转介", "不推荐极端节食或未批准药物")
    )

    /**
     * Holds the fixed clinical scheme definitions. Each builder constructs a new ClinicalScheme on
     * every call, so callers never share one instance.
     */
    // Central obesity / metabolic syndrome scheme
    private fun metabolicSyndrome(): ClinicalScheme {
        // The block body returns at once, and its positional arguments follow the same order as
        // the named ones in hypertension(). 养正 is the only 主法. Domain B lists seven metrics, and
        // the quality list requires them to be recorded separately rather than merged into one
        // total score. The first-visit step that decides whether blood pressure, glucose or weight
        // comes first matches the 方案启动 stage's exit item for a settled priority.
        return ClinicalScheme(
            "cond-602",
            "MET-02",
            "中心性肥胖 / 代谢综合征",
            "代谢内分泌",
            "深度框架 · 待机构复核",
            SchemePositioning(
                listOf(
                    "腹型肥胖合并血压、血糖、血脂或尿酸异常",
                    "愿意进行多指标协同管理",
                    "无急性心脑血管事件"
                ),
                listOf(
                    "胸痛、卒中征象、严重高血糖或急性并发症",
                    "妊娠、严重肝肾功能不全",
                    "需住院或专科强化治疗"
                ),
                "优先处理血压与血糖风险，同时改善腰围、血脂与生活方式；目标由医师设定。",
                listOf(
                    "腰围、BMI、血压",
                    "空腹/餐后血糖、HbA1c",
                    "血脂、尿酸、肝肾功能",
                    "7 天饮食活动与睡眠记录"
                )
            ),
            listOf(
                SchemeLayer("总神", "多代谢风险的整体负担与优先级", listOf("腰围", "血压血糖血脂", "靶器官风险"), "确定先处理血压、血糖还是体重"),
                SchemeLayer("轴神", "腹型肥胖 ↔ 胰岛素抵抗 ↔ 血压/血脂异常", listOf("腰围趋势", "血糖血脂", "饮食活动"), "保留关联假设，不把多指标异常简单归因"),
                SchemeLayer("藏神", "夜宵、久坐、应酬与漏服等具体问题", listOf("饮食日记", "步数", "用药记录"), "形成可执行的多指标管理动作")
            ),
            listOf(
                domain("H", "人文神识", listOf("多病负担", "依从性", "情绪"), listOf("依从性自评", "睡眠时长"), "减少多病管理疲劳，建立可执行优先级", "每周复盘", listOf("优先级沟通", "服药提醒", "情绪支持")),
                domain("D", "饮食摄入", listOf("盐、糖、酒与总能量", "外食与夜宵"), listOf("盐摄入估算", "含糖饮料", "饮酒频次"), "限盐、减少含糖饮料与酒精，控制总能量", "3 天记录 + 每周复盘", listOf("限盐", "饮料替换", "应酬预案")),
                domain("E", "环境参数", listOf("家庭食物环境", "久坐与运动条件", "血压测量环境"), listOf("步数", "久坐时长", "测量完成率"), "建立活动与家庭监测环境", "每周复盘", listOf("步行路线", "家庭监测", "食物整理")),
                domain("B", "生理生化", listOf("腰围体重", "血压血糖", "血脂尿酸"), listOf("腰围", "体重", "血压", "空腹血糖", "HbA1c", "TG/HDL", "尿酸"), "多指标目标由医师分别设定；不自行停药", "血压每日/体重每周/化验按医嘱", listOf("家庭血压", "体重腰围", "按医嘱复查"))
            ),
            listOf(
                method("养正", "主法", "限盐、饮食结构、活动与体重是多指标共同基础", listOf("限盐", "餐盘法", "每周 150 分钟活动")),
                method("定志", "协同", "用固定监测与复盘管理多病负担", listOf("家庭血压", "体重记录", "每周复盘")),
                method("解郁", "协同", "处理多病管理疲劳与情绪性进食", listOf("优先级沟通", "进食触发记录", "高风险转介")),
                method("开窍", "协同", "理解多指标关系与药物边界", listOf("指标教育", "不自行停药", "设备数据边界")),
                method("安神", "协同", "睡眠与压力影响血压血糖", listOf("固定作息", "睡眠筛查", "压力管理"))
            ),
            listOf(
                stage("资料准备", "补齐多代谢指标与生活方式记录", listOf("腰围血压", "血糖血脂", "饮食活动")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "先处理最危险指标并启动生活方式", listOf("优先级确定", "家庭监测")),
                stage("强化调整", "第 2—4 周复盘多指标与依从", listOf("血压血糖趋势", "依从性")),
                stage("巩固", "多指标稳定并完成复查", listOf("复查完成", "复发预案")),
                stage("家庭维持", "家庭共同执行监测与生活方式", listOf("家庭支持", "随访节点"))
            ),
            SchemeWorkflow(
                listOf("首诊 25 分钟：多指标、用药与靶器官风险", "确定先处理血压/血糖/体重的优先级", "开 7 天家庭血压与 3 天饮食记录"),
                listOf("第 1—2 周：家庭血压与依从复核", "第 4 周：体重、饮食与活动复盘", "第 12 周：血糖血脂复查与目标调整"),
                listOf("胸痛、卒中征象、严重高血糖 → 急诊", "血压/血糖持续异常 → 提前复诊或专科", "肾功能恶化或尿酸急性发作 → 专科"),
                listOf("家庭血压", "每周体重腰围", "限盐", "餐后步行", "按医嘱复查")
            ),
            listOf("多指标分别记录，不合成健康总分", "每次复诊核对用药与依从", "不自行停药或改药", "靶器官检查缺失标待补")
        )
    }

    /**
     * Holds clinical scheme definitions as fixed data built in code. ClinicalScheme and its parts take
     * positional arguments, and several neighbouring ones are all String (the two identifiers, name,
     * department and status label). Swapping two of them still compiles but quietly files the text
     * under the wrong field. The four domains are listed H, D, E, B to match the "HDEB" assessment
     * named in the staging step. Throughout the scheme, medication choices and uric acid targets are
     * left to the physician rather than given as fixed numbers.
     */
    // Management scheme for asymptomatic hyperuricemia.
    private fun hyperuricemia() = ClinicalScheme(
        "cond-503",
        "UA-01",
        "高尿酸血症（无症状期）",
        "代谢内分泌",
        "深度框架 · 待机构复核",
        SchemePositioning(
            listOf(
                "不同日两次血尿酸升高，无急性关节炎发作",
                "愿意完成饮水、饮酒与饮食记录",
                "eGFR 允许按医嘱随访，无活动性泌尿系结石"
            ),
            listOf(
                "急性痛风发作、痛风石破溃或疑似感染",
                "eGFR 明显下降、活动性结石或肾绞痛",
                "妊娠、血液系统疾病等继发性高尿酸",
                "正在使用可能影响尿酸的药物且未经专科评估"
            ),
            "通过饮水、饮食结构与体重管理降低尿酸波动，减少首次发作风险；是否用药由医师按分层决定。",
            listOf(
                "不同日两次血尿酸",
                "肾功能 eGFR、尿常规与泌尿系超声",
                "饮酒、含糖饮料与高嘌呤食物频次",
                "体重、腰围、血压、血糖、血脂",
                "合并用药与既往痛风发作史"
            )
        ),
        listOf(
            SchemeLayer("总神", "尿酸负荷、肾功能与代谢共病的整体负担", listOf("血尿酸趋势", "eGFR", "代谢共病"), "确定先补饮水饮食记录，还是先评估用药与肾功能"),
            SchemeLayer("轴神", "饮酒/果糖/高嘌呤 ↔ 尿酸波动；胰岛素抵抗 ↔ 尿酸升高", listOf("饮食饮酒记录", "体重腰围", "尿酸趋势"), "保留假设与反证，不把单次尿酸归因于某一餐"),
            SchemeLayer("藏神", "饮水不足、应酬、运动后脱水与关节症状", listOf("饮水记录", "应酬记录", "关节症状"), "形成饮水、应酬与运动补水的具体动作")
        ),
        listOf(
            domain("H", "人文神识", listOf("疾病认知（尿酸高不等于痛风）", "用药顾虑", "依从性"), listOf("依从性自评", "发作焦虑"), "正确理解风险与随访，不自行用药；目标由医师设定", "每周复盘", listOf("认知教育", "用药顾虑沟通", "焦虑转介")),
            domain("D", "饮食摄入", listOf("内脏/浓肉汤/贝类", "酒精（啤酒/白酒）", "含糖饮料与果糖", "饮水"), listOf("饮水量", "饮酒频次", "高嘌呤餐次", "含糖饮料频次"), "心肾功能允许时足量饮水；减少高嘌呤、酒精与含糖饮料，具体量由医师设定", "3 天记录 + 每周复盘", listOf("饮水打卡", "应酬预案", "饮料替换")),
            domain("E", "环境参数", listOf("应酬与聚餐", "运动强度与脱水", "关节受凉"), listOf("应酬频次", "运动后补水", "受凉记录"), "避免暴饮暴食与脱水，运动循序渐进", "每周复盘", listOf("应酬顺序", "运动补水", "关节保暖")),
            domain("B", "生理生化", listOf("血尿酸", "肾功能", "体重腰围", "关节症状"), listOf("血尿酸", "eGFR", "尿常规", "体重"), "尿酸目标由医师按是否合并痛风/结石分层设定；不自行用药", "尿酸 4—12 周按医嘱，肾功能 6—12 个月", listOf("按医嘱复查", "不自行服药", "发作记录"))
        ),
        listOf(
            method("养正", "主法", "饮水、饮食结构与体重是尿酸管理的基础", listOf("每日饮水", "减少高嘌呤与果糖", "体重管理")),
            method("定志", "协同", "用饮水打卡与复查节律替代临时忌口", listOf("饮水打卡", "每周复盘", "复查提醒")),
            method("开窍", "协同", "理解尿酸、痛风与用药边界，减少误判", listOf("尿酸教育", "发作识别", "不自行服药")),
            method("解郁", "协同", "应酬压力与长期饮食限制会削弱执行", listOf("应酬沟通", "执行障碍记录", "高风险转介")),
            method("安神", "协同", "饮酒、夜宵与睡眠相互影响", listOf("固定作息", "减少夜宵", "睡眠筛查"))
        ),
        listOf(
            stage("资料准备", "补齐两次尿酸、肾功能与饮食饮酒记录", listOf("尿酸与 eGFR", "饮食记录", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动饮水、饮食与复查节律", listOf("饮水目标", "应酬预案")),
            stage("强化调整", "第 4 周复盘饮水、饮酒与尿酸", listOf("执行率", "尿酸趋势")),
            stage("巩固", "形成稳定饮水与饮食节律", listOf("连续 4 周执行", "复查计划")),
            stage("家庭维持", "家庭共同执行饮水与应酬管理", listOf("家庭支持", "随访节点"))
        ),
        SchemeWorkflow(
            listOf("首诊 20 分钟：尿酸、肾功能、饮酒与代谢共病", "核对既往发作与合并用药", "开饮水与 3 天饮食记录"),
            listOf("第 2 周：饮水与应酬复盘", "第 4 周：体重、饮酒与尿酸复盘", "第 12 周：按医嘱复查尿酸与肾功能"),
            listOf("急性关节红肿热痛或发热 → 风湿科/急诊", "肾绞痛、血尿 → 泌尿外科", "eGFR 快速下降 → 肾内科"),
            listOf("每日饮水", "戒酒或限酒", "饮食记录", "每周体重", "按医嘱复查")
        ),
        listOf(
            "不同日两次尿酸才判断趋势",
            "急性发作期用药由医师决定",
            "不推荐自行服用止痛药或降尿酸药",
            "尿酸目标按分层由医师设定"
        )
    )

    /**
     * Dyslipidemia scheme, cond-604 / MET-04, in 代谢内分泌. The recheck timing appears in three places
     * that must agree: domain B gives lipids at 8—12 weeks, the 强化调整 stage reviews at week 8, and
     * the follow-ups recheck lipids at week 8 before a physician decides on medication at week 12.
     * Muscle pain recurs in the exclusion for suspected statin myopathy, domain B's 肌痛记录 action,
     * the escalation for muscle pain with dark urine, and the quality rule that it must be
     * recorded.
     */
    private fun dyslipidemia(): ClinicalScheme {
        // A block body with an immediate return. The five leading strings are id, code, name,
        // category and review label, in that order. Methods come in the order 养正, 定志, 开窍, 解郁, 安神,
        // and only the first is 主法. The quality list requires a report to contain both LDL-C and
        // TG, and marks a missing one as pending instead of assuming a value.
        return ClinicalScheme(
            "cond-604",
            "MET-04",
            "血脂异常",
            "代谢内分泌",
            "深度框架 · 待机构复核",
            SchemePositioning(
                listOf(
                    "LDL-C 或甘油三酯升高，无急性胰腺炎与 ASCVD 急性事件",
                    "愿意完成饮食、活动与体重记录",
                    "无严重肝肾功能异常与未控制的甲状腺疾病"
                ),
                listOf(
                    "甘油三酯显著升高需先防急性胰腺炎",
                    "妊娠、哺乳期或计划妊娠",
                    "疑似家族性高胆固醇血症需专科",
                    "疑似他汀相关肌病或严重肝损"
                ),
                "通过脂肪结构、膳食纤维、活动与体重管理改善血脂；是否用药由医师按危险分层决定。",
                listOf(
                    "血脂四项：LDL-C、TG、HDL-C、TC",
                    "肝功与 CK（如已用药）",
                    "血压、血糖、体重、腰围",
                    "ASCVD 危险分层与家族史",
                    "饮食脂肪结构、饮酒与外食频次"
                )
            ),
            listOf(
                SchemeLayer("总神", "血脂水平、ASCVD 风险与执行负担的整体判断", listOf("血脂四项", "危险分层", "代谢共病"), "确定先处理 LDL-C、先降甘油三酯，还是先减重"),
                SchemeLayer("轴神", "反式脂肪/油炸 ↔ LDL-C；酒精与精制碳水 ↔ 甘油三酯", listOf("饮食脂肪记录", "饮酒", "体重腰围"), "保留假设与反证，不把单次血脂归因于某一餐"),
                SchemeLayer("藏神", "油炸外卖、加工肉、膳食纤维不足与久坐", listOf("外食记录", "步数", "体重趋势"), "形成可执行的替代与活动动作")
            ),
            listOf(
                domain("H", "人文神识", listOf("长期用药顾虑", "家族史焦虑", "依从性"), listOf("用药顾虑", "依从性自评"), "能理解分层风险与用药必要性；由医师沟通", "每周复盘", listOf("风险沟通", "用药顾虑记录", "焦虑转介")),
                domain("D", "饮食摄入", listOf("油炸与反式脂肪", "红肉与加工肉", "膳食纤维", "饮酒"), listOf("油炸次数", "蔬菜/全谷份量", "饮酒频次"), "减少反式脂肪与加工肉，增加可溶性纤维，限酒；目标由医师设定", "3 天记录 + 每周复盘", listOf("烹调方式替换", "全谷与豆类", "外食选择")),
                domain("E", "环境参数", listOf("外卖与外食", "久坐", "运动条件"), listOf("外卖次数", "步数", "久坐时长"), "减少高油外食暴露，建立规律活动条件", "每周复盘", listOf("外食选择", "久坐打断", "步行计划")),
                domain("B", "生理生化", listOf("LDL-C", "甘油三酯", "肝功/CK", "体重"), listOf("LDL-C", "TG", "HDL-C", "体重", "肝功"), "LDL-C 目标按危险分层由医师设定；不自行停药", "血脂 8—12 周复查，肝功按医嘱", listOf("按医嘱复查", "肌痛记录", "不自行停药"))
            ),
            listOf(
                method("养正", "主法", "脂肪结构、纤维、活动与体重是血脂管理的基础", listOf("减少油炸与加工肉", "增加全谷豆类", "每周 150 分钟活动")),
                method("定志", "协同", "用外食选择与复查节律形成长期执行", listOf("外食预案", "每周复盘", "复查提醒")),
                method("开窍", "协同", "理解 LDL-C、甘油三酯与危险分层的差异", listOf("血脂教育", "报告解读", "不自行停药")),
                method("解郁", "协同", "处理长期用药顾虑与饮食限制疲劳", listOf("用药顾虑沟通", "执行障碍记录", "高风险转介")),
                method("安神", "协同", "睡眠不足与压力会影响饮食选择与代谢", listOf("固定作息", "压力管理", "睡眠筛查"))
            ),
            listOf(
                stage("资料准备", "补齐血脂四项、肝功与危险分层", listOf("血脂报告", "危险分层", "红旗排除")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "启动脂肪替换与活动处方", listOf("烹调替换", "活动计划")),
                stage("强化调整", "第 8 周复盘饮食、活动与体重", listOf("执行率", "体重趋势")),
                stage("巩固", "血脂趋势稳定并明确复查节点", listOf("复查完成", "长期计划")),
                stage("家庭维持", "家庭共同执行烹调与活动改变", listOf("家庭支持", "随访节点"))
            ),
            SchemeWorkflow(
                listOf("首诊 20 分钟：血脂、危险分层、用药与家族史", "核对饮食脂肪结构与饮酒", "开 3 天饮食记录与活动计划"),
                listOf("第 2 周：外食与烹调替换复盘", "第 8 周：体重、活动与血脂复查", "第 12 周：由医师评估是否调整用药"),
                listOf("胸痛、卒中征象 → 急诊", "剧烈腹痛疑胰腺炎 → 急诊", "肌痛伴酱油色尿 → 立即就医评估"),
                listOf("饮食记录", "外食选择", "每周活动", "体重记录", "按医嘱复查")
            ),
            listOf("血脂报告须含 LDL-C 与 TG，缺失标待补", "不自行停用或调整降脂药", "肌痛与肝功异常必须留痕", "目标值按危险分层由医师设定")
        )
    }

    /**
     * Gout intercritical-period scheme, cond-605 / MET-05, in the same 代谢内分泌 category as the
     * hyperuricemia scheme; its E-domain metrics match that scheme's exactly. 养正 is 主法. Domain H
     * is reviewed at each visit rather than weekly, and the escalation list has four entries where
     * many schemes here have three. Domain B rechecks uric acid at 4—12 weeks. The week-12
     * follow-up hands the urate-lowering plan to the physician or specialist, in line with the
     * quality rule that only a physician adjusts those drugs.
     */
    private fun goutInterval() = ClinicalScheme(
        "cond-605",
        "MET-05",
        "痛风间歇期",
        "代谢内分泌",
        "深度框架 · 待机构复核",
        SchemePositioning(
            listOf("既往确诊痛风，当前无急性关节红肿热痛", "愿意记录发作诱因、饮酒与用药依从", "肾功能允许按医嘱随访"),
            listOf("急性发作期或痛风石破溃感染", "CKD 4—5 期、活动性结石或肾绞痛", "正在调整降尿酸药物需风湿专科协同", "发热伴关节红肿需先排除感染"),
            "减少发作频次与尿酸波动，保护关节与肾功能；降尿酸方案由医师与专科决定。",
            listOf("既往发作部位、频次与诱因", "血尿酸、eGFR、尿常规与泌尿系超声", "降尿酸药与依从性、既往不良反应", "饮酒、体重、血压、血糖、血脂"),
        ),
        listOf(
            SchemeLayer("总神", "发作负担、尿酸水平与肾功能的整体判断", listOf("发作记录", "血尿酸", "eGFR"), "确定先稳尿酸、先处理诱因，还是先评估用药"),
            SchemeLayer("轴神", "尿酸波动 ↔ 发作；饮酒/脱水/受凉 ↔ 诱因", listOf("发作前诱因", "饮酒记录", "尿酸趋势"), "保留假设与反证，不把单次发作归因于某一食物"),
            SchemeLayer("藏神", "应酬、剧烈运动、脱水与受凉等具体诱因", listOf("诱因日记", "饮水记录", "用药依从"), "形成诱因回避与发作早期处理动作"),
        ),
        listOf(
            domain("H", "人文神识", listOf("发作恐惧", "长期用药依从", "疾病认知"), listOf("发作焦虑", "依从性自评"), "减少发作恐惧，理解间歇期管理意义", "每次复诊", listOf("发作教育", "用药提醒", "焦虑转介")),
            domain("D", "饮食摄入", listOf("酒精", "高嘌呤食物", "含糖饮料", "饮水"), listOf("饮酒频次", "高嘌呤餐次", "饮水量"), "戒酒或严格限酒，减少高嘌呤与果糖，足量饮水", "3 天记录 + 每周复盘", listOf("戒酒", "应酬预案", "饮水打卡")),
            domain("E", "环境参数", listOf("应酬", "运动强度", "关节受凉"), listOf("应酬频次", "运动后补水", "受凉记录"), "避免脱水、暴饮暴食与关节受凉", "每周复盘", listOf("应酬顺序", "运动补水", "保暖")),
            domain("B", "生理生化", listOf("血尿酸", "发作记录", "肾功能", "体重"), listOf("血尿酸", "发作次数", "eGFR", "体重"), "尿酸目标由医师设定；不自行加减药", "尿酸 4—12 周按医嘱，肾功能 6—12 个月", listOf("按医嘱复查", "发作记录", "不自行改药")),
        ),
        listOf(
            method("养正", "主法", "诱因回避、饮水与体重管理减少发作基础", listOf("戒酒", "足量饮水", "体重管理")),
            method("定志", "协同", "用诱因日记与用药节律减少复发", listOf("诱因日记", "用药提醒", "每周复盘")),
            method("开窍", "协同", "识别发作早期表现并知道何时就医", listOf("发作识别", "就医时机", "不自行加药")),
            method("解郁", "协同", "长期饮食限制与发作恐惧需要支持", listOf("支持性沟通", "执行障碍记录", "高风险转介")),
            method("安神", "协同", "夜间发作与睡眠、饮酒相互影响", listOf("固定作息", "减少夜宵", "睡眠筛查")),
        ),
        listOf(
            stage("资料准备", "补齐发作史、尿酸与肾功能", listOf("发作记录", "尿酸与 eGFR", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动诱因回避与用药依从计划", listOf("诱因清单", "用药提醒")),
            stage("强化调整", "第 4 周复盘发作与执行", listOf("发作次数", "执行率")),
            stage("巩固", "连续无发作并稳定尿酸", listOf("发作稳定", "复查完成")),
            stage("家庭维持", "家庭共同执行饮食与应急", listOf("家庭预案", "随访节点")),
        ),
        SchemeWorkflow(
            listOf("首诊 25 分钟：发作史、尿酸、用药与肾功能", "梳理个人诱因并建立发作应急卡", "开饮水、饮酒与饮食记录"),
            listOf("第 2 周：诱因与用药依从复盘", "第 4 周：尿酸与发作记录复核", "第 12 周：由医师/专科评估降尿酸方案"),
            listOf("急性发作 24—48 小时内未缓解 → 风湿科/急诊", "发热伴关节红肿 → 先排除感染", "肾绞痛、血尿 → 泌尿外科", "发作频繁或尿酸持续高 → 风湿专科"),
            listOf("按医嘱用药", "戒酒", "足量饮水", "诱因日记", "复诊带记录"),
        ),
        listOf("每次发作须记录部位、诱因与用药", "降尿酸药调整必须由医师完成", "急性期不自行加药或停药", "肾功能与尿酸按节点复查"),
    )

    /**
     * Holds fixed clinical scheme definitions. Each builder is a function, so every call constructs a
     * new ClinicalScheme rather than sharing one instance. All lists are built with listOf and are
     * read-only.
     */
    // Scheme for fatty liver disease linked to metabolism (MAFLD): positioning,
    // layers, domains, methods, stages, workflow and boundaries.
    private fun mafld(): ClinicalScheme {
        // Several facts are repeated across fields and must be edited together. The domain letters
        // H, D, E and B match the "HDEB" assessment named in the second stage. The 5%—10% weight
        // target appears in both domain B and the 养正 method; for a 90 kg patient that is a 4.5–9
        // kg loss. The liver-function recheck timing is stated three times: as 8—12 weeks in
        // domain B, as week 8 in the adjustment stage, and as week 12 in follow-up. Only the first
        // method is marked 主法; the others are 协同. The reviewState marks the scheme as still awaiting
        // institutional review.
        return ClinicalScheme(
            id = "cond-606",
            code = "MET-06",
            name = "代谢相关脂肪性肝病（MAFLD）",
            category = "代谢内分泌",
            reviewState = "深度框架 · 待机构复核",
            positioning = SchemePositioning(
                inclusion = listOf(
                    "影像或受控衰减参数提示脂肪肝，无黄疸与腹水",
                    "饮酒量低于酒精性肝病阈值",
                    "愿意完成体重、饮食与活动记录",
                ),
                exclusion = listOf(
                    "大量饮酒或已诊断酒精性肝病",
                    "肝功明显异常、黄疸、腹水或肝性脑病",
                    "影像提示肝占位需专科评估",
                    "妊娠或严重心肾功能不全",
                ),
                goal = "以减重、戒酒与代谢管理改善肝功与脂肪沉积；肝纤维化风险由医师评估。",
                baseline = listOf("ALT、AST、GGT、胆红素", "肝脏超声或 FibroScan、FIB-4", "血脂、血糖、尿酸、血压", "体重、腰围、饮酒与肝毒性药物/保健品"),
            ),
            layers = listOf(
                SchemeLayer(
                    "总神",
                    "肝功、体重与代谢风险的整体判断",
                    listOf("肝功", "体重腰围", "代谢指标"),
                    "确定先减重、先戒酒，还是先排查其他肝损因素",
                ),
                SchemeLayer(
                    "轴神",
                    "腹型肥胖/胰岛素抵抗 ↔ 脂肪肝；酒精/果糖 ↔ 肝功波动",
                    listOf("腰围趋势", "饮酒与含糖饮料", "肝功趋势"),
                    "保留假设与反证，不把肝功波动简单归因",
                ),
                SchemeLayer(
                    "藏神",
                    "含糖饮料、夜宵、久坐与饮酒等具体行为",
                    listOf("饮食日记", "步数", "饮酒记录"),
                    "形成可执行的减重与戒酒动作",
                ),
            ),
            domains = listOf(
                domain(
                    "H", "人文神识",
                    listOf("体重污名", "疾病认知", "依从性"),
                    listOf("情绪性进食", "依从性自评"),
                    "减少羞耻感，建立可持续的减重节律",
                    "每周复盘",
                    listOf("支持性沟通", "进食触发记录", "高风险转介"),
                ),
                domain(
                    "D", "饮食摄入",
                    listOf("含糖饮料与果糖", "精制碳水", "酒精", "夜宵"),
                    listOf("含糖饮料频次", "夜宵次数", "饮酒频次"),
                    "戒酒、减少含糖饮料与夜宵，控制总能量",
                    "3 天记录 + 每周复盘",
                    listOf("饮料替换", "餐盘法", "应酬预案"),
                ),
                domain(
                    "E", "环境参数",
                    listOf("久坐", "外卖与外食", "运动条件"),
                    listOf("步数", "久坐时长", "外卖次数"),
                    "减少久坐与高能量外食暴露", "每周复盘",
                    listOf("久坐打断", "外食选择", "步行计划"),
                ),
                domain(
                    "B", "生理生化",
                    listOf("肝功", "体重腰围", "FIB-4", "血脂血糖"),
                    listOf("ALT/AST", "体重", "腰围", "FIB-4"),
                    "体重下降 5%—10% 为常见目标；肝功目标由医师评估", "肝功 8—12 周，影像按医嘱",
                    listOf("按医嘱复查", "体重记录", "不自行用保肝药"),
                ),
            ),
            methods = listOf(
                method("养正", "主法", "减重、戒酒与减少果糖是脂肪肝管理基础", listOf("体重下降 5%—10%", "戒酒", "减少含糖饮料")),
                method("定志", "协同", "用称重与每周复盘形成减重节律", listOf("每周称重", "饮食记录", "每周复盘")),
                method("开窍", "协同", "理解脂肪肝与肝功、纤维化的关系", listOf("疾病教育", "报告解读", "不盲目用保肝药")),
                method("解郁", "协同", "处理体重污名与情绪性进食", listOf("进食触发记录", "支持性沟通", "进食障碍转介")),
                method("安神", "协同", "睡眠不足与打鼾会加重代谢负担", listOf("固定作息", "睡眠筛查", "压力管理")),
            ),
            stages = listOf(
                stage("资料准备", "补齐肝功、影像与代谢指标", listOf("肝功与 FIB-4", "影像报告", "红旗排除")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "启动减重、戒酒与饮食调整", listOf("体重目标", "饮酒计划")),
                stage("强化调整", "第 8 周复盘体重与肝功", listOf("体重趋势", "肝功变化")),
                stage("巩固", "体重与肝功稳定并完成复查", listOf("复查完成", "复发预案")),
                stage("家庭维持", "家庭共同执行饮食与活动", listOf("家庭支持", "随访节点")),
            ),
            workflow = SchemeWorkflow(
                firstVisit = listOf(
                    "首诊 25 分钟：肝功、影像、饮酒与代谢风险",
                    "核对肝毒性药物与保健品",
                    "开 3 天饮食记录与每周称重",
                ),
                followUps = listOf(
                    "第 2 周：饮食与饮酒复盘",
                    "第 4 周：体重、腰围与活动复盘",
                    "第 12 周：肝功与影像复查，由医师评估",
                ),
                escalation = listOf(
                    "黄疸、腹胀、黑便或意识改变 → 急诊",
                    "ALT 明显升高 → 肝病科",
                    "影像提示占位或纤维化进展 → 专科",
                ),
                patientTasks = listOf("每周称重", "戒酒", "饮食记录", "久坐打断", "按医嘱复查"),
            ),
            quality = listOf(
                "饮酒量必须量化记录",
                "不推荐自行服用保肝药或保健品",
                "肝功异常需排除其他病因",
                "纤维化风险由医师评估",
            ),
        )
    }

    /**
     * Lung nodule follow-up scheme, cond-628 / NOD-01, in 呼吸耳鼻喉, written with named arguments
     * throughout. 开窍 is 主法 here, not 养正. Follow-ups are tied to events rather than fixed weeks:
     * two weeks before each CT recheck, a monthly review, and an early visit for new symptoms. The
     * 强化调整 stage is likewise monthly. The rule against judging benign or malignant from symptoms
     * or a single CT appears in the goal, the 轴神 output, the 开窍 actions and the first quality
     * line. The 稳态评估 exit checks anxiety and adherence rather than risk stratification.
     */
    private fun lungNodule(): ClinicalScheme = ClinicalScheme(
        id = "cond-628",
        code = "NOD-01",
        name = "肺结节（随访期）",
        category = "呼吸耳鼻喉",
        reviewState = "深度框架 · 待机构复核",
        positioning = SchemePositioning(
            inclusion = listOf(
                "CT 已发现肺结节，并由专科制定随访计划",
                "无咯血、进行性气促或不明原因体重下降",
                "愿意按节点复查并记录症状与吸烟情况"
            ),
            exclusion = listOf(
                "影像提示高危特征需立即专科评估",
                "咯血、发热或疑似活动性感染/结核",
                "免疫抑制、既往恶性肿瘤史需专科路径",
                "无法完成随访或拒绝复查"
            ),
            goal = "规范随访、戒烟与减少暴露，管理结节焦虑；不凭症状或单次 CT 判断良恶性。",
            baseline = listOf(
                "历次 CT 报告、影像号与结节大小/密度/位置",
                "专科随访计划与下次复查时间",
                "吸烟史、职业粉尘与家族史",
                "呼吸道症状与近期感染"
            )
        ),
        layers = listOf(
            SchemeLayer(
                "总神", "随访依从、焦虑与暴露风险的整体判断",
                listOf("随访计划", "焦虑评分", "吸烟与暴露"),
                "确定先稳随访节律、先戒烟，还是先处理焦虑"
            ),
            SchemeLayer(
                "轴神", "吸烟/粉尘暴露 ↔ 结节风险（关联假设）",
                listOf("吸烟记录", "职业暴露", "家族史"),
                "只保留关联假设，不向患者下良恶性结论"
            ),
            SchemeLayer(
                "藏神", "复查节点、戒烟与呼吸道症状等具体问题",
                listOf("复查记录", "戒烟天数", "症状日记"),
                "形成复查提醒、戒烟与感染预防动作"
            )
        ),
        domains = listOf(
            domain(
                "H", "人文神识", listOf("结节焦虑", "随访依从", "过度检查"),
                listOf("焦虑评分", "随访完成率"),
                "按计划随访，减少灾难化与过度检查", "每次复诊",
                listOf("随访逻辑解释", "焦虑支持", "心理转介")
            ),
            domain(
                "D", "饮食摄入", listOf("吸烟", "饮酒", "蔬果与蛋白"),
                listOf("吸烟支数/戒烟天数", "饮酒频次", "蔬果份量"),
                "戒烟、限酒、均衡饮食；不宣称食物可消结节",
                "每周复盘",
                listOf("戒烟计划", "戒烟门诊转介", "饮食记录")
            ),
            domain(
                "E", "环境参数", listOf("烟草与二手烟", "粉尘/厨房油烟", "通风与防护"),
                listOf("暴露记录", "防护使用", "通风时长"),
                "减少烟草与粉尘暴露，改善厨房通风",
                "每周复盘",
                listOf("戒烟", "厨房排风", "职业防护")
            ),
            domain(
                "B", "生理生化", listOf("结节大小与密度", "CT 随访节点", "呼吸道症状"),
                listOf("结节直径", "随访间隔", "症状记录"),
                "按专科计划随访；目标与间隔由专科设定",
                "按 CT 节点",
                listOf("复查提醒", "报告归档", "异常提前复诊")
            )
        ),
        methods = listOf(
            method(
                "开窍", "主法", "理解结节随访逻辑与影像边界，减少误判",
                listOf("随访计划解释", "CT 辐射与复查边界", "不凭症状下结论")
            ),
            method(
                "定志", "协同", "用固定复查节点与症状记录替代反复检查",
                listOf("复查提醒", "症状日记", "报告归档")
            ),
            method(
                "解郁", "协同", "结节焦虑常见，需要支持与分级转介",
                listOf("焦虑评估", "支持性沟通", "心理转介")
            ),
            method(
                "养正", "协同", "戒烟、活动与营养支持整体风险控制",
                listOf("戒烟", "规律活动", "蔬果与蛋白")
            ),
            method(
                "安神", "协同", "焦虑会影响睡眠与执行",
                listOf("固定作息", "放松训练", "睡眠筛查")
            )
        ),
        stages = listOf(
            stage(
                "资料准备", "核对 CT 报告与专科随访计划",
                listOf("影像与报告", "随访节点", "红旗排除")
            ),
            stage(
                "稳态评估", "完成三层与 HDEB 评估",
                listOf("焦虑与依从", "四域缺口")
            ),
            stage(
                "方案启动", "启动复查提醒、戒烟与症状记录",
                listOf("复查日期", "戒烟计划")
            ),
            stage(
                "强化调整", "每月复盘症状、戒烟与焦虑",
                listOf("戒烟天数", "焦虑变化")
            ),
            stage(
                "巩固", "按节点完成复查并稳定随访",
                listOf("复查完成", "随访计划更新")
            ),
            stage(
                "家庭维持", "家庭支持戒烟与复查提醒",
                listOf("家庭支持", "随访节点")
            )
        ),
        workflow = SchemeWorkflow(
            firstVisit = listOf(
                "首诊 20 分钟：核对 CT、影像号与专科随访计划",
                "说明结节随访逻辑与影像边界",
                "建立症状与戒烟记录"
            ),
            followUps = listOf(
                "复查前 2 周：提醒与准备",
                "每月：症状、戒烟与焦虑复盘",
                "出现新症状：提前复诊"
            ),
            escalation = listOf(
                "咯血、进行性气促、体重下降 → 呼吸科/急诊",
                "结节增大或高危特征 → 呼吸科/胸外科",
                "发热咳脓痰 → 感染评估"
            ),
            patientTasks = listOf(
                "按节点复查", "戒烟", "症状记录", "厨房通风", "复诊带报告"
            )
        ),
        quality = listOf(
            "不凭症状或单次 CT 判断良恶性",
            "随访节点以专科计划为准",
            "每次复诊复核戒烟与暴露",
            "结节焦虑高风险需留痕转介"
        )
    )

    /**
     * Kotlin object holding static clinical scheme data. osahs() has an expression body rather than
     * being a stored val, so every call builds a new ClinicalScheme. The entries are tied together
     * only by their text. The "稳态评估" stage cites three layers and HDEB, which match the three
     * SchemeLayer entries and the H, D, E, B domain keys. The week-4 review appears in both the stages
     * and the workflow. The "不以鼾声大小判断严重度" rule repeats across a layer, a method and the guardrails.
     * Changing one of these means editing the matching text elsewhere by hand.
     *
     * Builds the OSAHS scheme entry: positioning, layers, domains, methods, stages, workflow and guardrails. */
    private fun osahs() = ClinicalScheme(
        id = "cond-630", code = "ENT-09", name = "阻塞性睡眠呼吸暂停（OSAHS）",
        category = "呼吸耳鼻喉", reviewState = "深度框架 · 待机构复核",
        positioning = SchemePositioning(
            listOf("打鼾伴日间嗜睡，或睡眠监测提示轻中度 OSAHS", "愿意进行体重、睡姿与嗜睡记录", "无急性呼吸衰竭或需住院的严重合并症"),
            listOf("夜间严重低氧、心律失常或高危作业嗜睡需专科", "疑似中枢性睡眠呼吸暂停或复杂共病", "未控制的严重心衰、慢阻肺", "妊娠期需睡眠专科与产科协同"),
            "以体重、睡姿与监测降低呼吸暂停负荷，改善日间嗜睡；CPAP/矫治器由睡眠专科决定。",
            listOf("睡眠监测 AHI、最低血氧与体位分布", "Epworth 嗜睡评分与驾驶/高危作业情况", "体重、BMI、颈围、腰围", "血压、血糖、血脂与饮酒/镇静药", "鼻塞、过敏性鼻炎与颌面结构线索")
        ),
        layers = listOf(
            SchemeLayer("总神", "呼吸暂停负荷、日间功能与心血管风险的整体判断", listOf("AHI/血氧", "Epworth", "血压与代谢"), "确定先减重、先纠正睡姿，还是先转专科治疗"),
            SchemeLayer("轴神", "腹型肥胖/饮酒/仰卧 ↔ 气道塌陷；鼻塞 ↔ 张口呼吸", listOf("体重颈围", "饮酒与睡姿", "鼻塞记录"), "保留假设与反证，不以鼾声大小判断严重度"),
            SchemeLayer("藏神", "侧卧、减重、鼻塞与酒精等具体问题", listOf("侧卧比例", "体重趋势", "饮酒记录"), "形成侧卧、减重与鼻腔护理动作")
        ),
        domains = listOf(
            domain("H", "人文神识", listOf("日间嗜睡与驾驶风险", "治疗依从", "情绪"), listOf("Epworth", "依从性自评"),
                "避免疲劳驾驶，建立治疗信心", "每周复盘",
                listOf("驾驶安全沟通", "依从支持", "情绪转介")),
            domain("D", "饮食摄入", listOf("饮酒", "晚餐时间与份量", "总能量"), listOf("饮酒频次", "晚餐至入睡间隔", "体重"),
                "睡前避免酒精与大量进食，控制总能量", "3 天记录 + 每周复盘",
                listOf("戒酒或限酒", "晚餐前移", "餐盘法")),
            domain("E", "环境参数", listOf("睡姿", "卧室与寝具", "鼻塞与过敏原"), listOf("侧卧比例", "鼻塞评分", "卧室环境"),
                "侧卧睡眠、保持鼻腔通畅、减少过敏原", "每晚记录",
                listOf("侧卧辅助", "鼻腔清洗", "除螨通风")),
            domain("B", "生理生化", listOf("AHI/血氧", "体重颈围", "血压"), listOf("AHI", "最低血氧", "体重", "颈围", "血压"),
                "AHI 与体重目标由睡眠专科/医师设定", "体重每周，睡眠监测按专科",
                listOf("按专科复查", "体重记录", "血压监测"))
        ),
        methods = listOf(
            method("定志", "主法", "侧卧与固定监测节律可降低体位性呼吸暂停", listOf("侧卧睡眠", "睡眠记录", "每周复盘")),
            method("养正", "协同", "减重与活动是 OSAHS 的长期基础", listOf("体重管理", "规律活动", "戒酒")),
            method("开窍", "协同", "理解 AHI、血氧与 CPAP/矫治器边界", listOf("监测报告解读", "治疗方式认知", "不凭鼾声判断")),
            method("解郁", "协同", "嗜睡与治疗依从会带来挫败与焦虑", listOf("驾驶安全沟通", "依从支持", "高风险转介")),
            method("安神", "协同", "睡眠卫生与作息影响日间嗜睡", listOf("固定作息", "睡前放松", "午睡上限"))
        ),
        stages = listOf(
            stage("资料准备", "补齐睡眠监测、嗜睡评分与体重", listOf("AHI/血氧", "Epworth", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动侧卧、减重与鼻腔护理", listOf("侧卧方案", "体重计划")),
            stage("强化调整", "第 4 周复盘嗜睡、体重与依从", listOf("Epworth 变化", "体重趋势")),
            stage("巩固", "嗜睡稳定并明确专科随访", listOf("复查完成", "长期计划")),
            stage("家庭维持", "家庭支持侧卧与体重管理", listOf("家庭支持", "随访节点"))
        ),
        workflow = SchemeWorkflow(
            listOf("首诊 25 分钟：打鼾、嗜睡、驾驶与共病", "核对睡眠监测与体重颈围", "开睡眠与体重记录，评估专科转诊"),
            listOf("第 2 周：侧卧与饮酒复盘", "第 4 周：体重、Epworth 与依从复盘", "第 12 周：按专科安排复查"),
            listOf("夜间憋醒、严重嗜睡或驾驶中打瞌睡 → 睡眠专科", "血压难以控制或心律失常 → 心内科", "儿童、妊娠或颌面异常 → 专科"),
            listOf("侧卧睡眠", "每周体重", "戒酒或限酒", "睡眠记录", "避免疲劳驾驶")
        ),
        quality = listOf("不以鼾声大小判断严重度", "高危作业与驾驶嗜睡必须留痕", "CPAP/矫治器由专科决定", "体重与 AHI 复查按专科节点")
    )

    /**
     * Thyroid nodule follow-up scheme, cond-607 / MET-07, with 解郁 as 主法. It has the same shape as
     * the lung nodule scheme: event-based follow-ups, a monthly 强化调整 stage, and a 稳态评估 exit of
     * anxiety and adherence. Its domain calls pass every argument by name, which ties them to the
     * parameter names of domain below. The iodine rule, which rules out both heavy
     * self-supplementation and strict avoidance, recurs in domain D, the 开窍 actions, the patient
     * tasks and quality. The patient task list has four items rather than five.
     */
    private fun thyroidNodule() = ClinicalScheme(
        "cond-607",
        "MET-07",
        "甲状腺结节（随访期）",
        "代谢内分泌",
        "深度框架 · 待机构复核",
        SchemePositioning(
            listOf(
                "超声发现甲状腺结节，已由专科评估并制定随访计划",
                "甲功稳定，无压迫症状",
                "愿意按节点复查并记录颈部症状"
            ),
            listOf(
                "超声高危特征或穿刺指征需专科处理",
                "甲功明显异常、甲状腺炎急性期",
                "吞咽困难、声音嘶哑或呼吸受压",
                "妊娠期甲状腺结节需专科"
            ),
            "按专科计划随访，管理焦虑与甲功；不凭触诊或症状判断良恶性。",
            listOf(
                "甲状腺超声：大小、边界、钙化、TI-RADS",
                "TSH、FT4 与既往穿刺结果",
                "颈部症状、颈围与家族史",
                "碘摄入、辐射暴露与当前用药"
            )
        ),
        listOf(
            SchemeLayer("总神", "结节风险、甲功与随访依从的整体判断", listOf("超声特征", "甲功", "随访计划"), "确定先复查、先稳甲功，还是先处理焦虑"),
            SchemeLayer("轴神", "情绪压力/睡眠 ↔ 颈部不适感；碘摄入 ↔ 甲功", listOf("情绪与睡眠", "碘摄入", "症状记录"), "保留关联假设，不把颈部不适直接归因于结节"),
            SchemeLayer("藏神", "复查节点、焦虑与颈部症状等具体问题", listOf("复查记录", "焦虑评分", "症状日记"), "形成复查提醒、情绪支持与症状记录")
        ),
        listOf(
            domain(
                code = "H", name = "人文神识",
                required = listOf("结节焦虑", "随访依从", "过度检查"),
                metrics = listOf("焦虑评分", "随访完成率"),
                target = "按计划随访，减少灾难化与过度检查",
                frequency = "每次复诊",
                actions = listOf("随访逻辑解释", "焦虑支持", "心理转介")
            ),
            domain(
                code = "D", name = "饮食摄入",
                required = listOf("碘摄入", "海带紫菜频次", "饮酒"),
                metrics = listOf("碘摄入记录", "海产品频次", "饮酒频次"),
                target = "碘摄入按医嘱，不自行大量补碘或严格忌碘",
                frequency = "每周复盘",
                actions = listOf("碘摄入记录", "避免盲目补碘", "饮食均衡")
            ),
            domain(
                code = "E", name = "环境参数",
                required = listOf("颈部压迫与体位", "辐射暴露", "睡眠与压力"),
                metrics = listOf("颈部症状", "暴露记录", "睡眠时长"),
                target = "减少不必要辐射暴露，保持颈部舒适",
                frequency = "每周复盘",
                actions = listOf("避免不必要 CT", "颈部放松", "压力管理")
            ),
            domain(
                code = "B", name = "生理生化",
                required = listOf("结节大小", "甲功", "随访节点"),
                metrics = listOf("结节直径", "TSH/FT4", "随访间隔"),
                target = "复查间隔与甲功目标由专科/医师设定",
                frequency = "按专科节点",
                actions = listOf("复查提醒", "报告归档", "异常提前复诊")
            )
        ),
        listOf(
            method("解郁", "主法", "结节焦虑常高于实际风险，需要持续解释与支持", listOf("焦虑评估", "随访逻辑解释", "心理转介")),
            method("定志", "协同", "用固定复查节点替代反复检查", listOf("复查提醒", "症状日记", "报告归档")),
            method("开窍", "协同", "理解 TI-RADS、穿刺与甲功的边界", listOf("报告解读", "不凭触诊判断", "不盲目补碘")),
            method("养正", "协同", "规律作息与均衡饮食支持整体状态", listOf("固定作息", "均衡饮食", "温和运动")),
            method("安神", "协同", "焦虑会影响睡眠与颈部不适感", listOf("睡眠节律", "放松训练", "睡眠筛查"))
        ),
        listOf(
            stage("资料准备", "核对超声、甲功与专科随访计划", listOf("超声与 TI-RADS", "甲功", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("焦虑与依从", "四域缺口")),
            stage("方案启动", "启动复查提醒与焦虑管理", listOf("复查日期", "症状记录")),
            stage("强化调整", "每月复盘焦虑与颈部症状", listOf("焦虑变化", "症状稳定")),
            stage("巩固", "按节点完成复查并稳定随访", listOf("复查完成", "随访计划更新")),
            stage("家庭维持", "家庭支持复查提醒与情绪", listOf("家庭支持", "随访节点"))
        ),
        SchemeWorkflow(
            listOf(
                "首诊 20 分钟：超声、甲功与专科随访计划",
                "说明结节随访逻辑与穿刺边界",
                "建立症状与焦虑记录"
            ),
            listOf(
                "复查前 2 周：提醒与准备",
                "每月：症状、焦虑与睡眠复盘",
                "出现压迫症状：提前复诊"
            ),
            listOf("结节快速增大、声音嘶哑或吞咽困难 → 专科", "甲功明显异常 → 内分泌科", "妊娠或备孕 → 专科"),
            listOf("按节点复查", "症状记录", "不盲目补碘", "复诊带报告")
        ),
        listOf(
            "不凭触诊或症状判断良恶性",
            "随访间隔以专科计划为准",
            "不推荐自行大量补碘或严格忌碘",
            "焦虑高风险需留痕转介"
        )
    )

    /**
     * Holds no state. Each builder returns a freshly constructed scheme on every call, so callers
     * can't share or mutate one instance through this class.
     */
    // Builds the PCOS clinical scheme entry, with its positioning, layers, domains, methods, stages and workflow.
    private fun pcos(): ClinicalScheme {
        // The first five strings are passed by position, so their order must match
        // ClinicalScheme's constructor. Swapping two of them still compiles and shows the wrong
        // text. The same applies to the final constraint list, which is also plain strings. The
        // domain codes run H, D, E, B in the order the "稳态评估" stage names as HDEB, so keep the two
        // in step if a domain is added or reordered. The "强化调整" stage covers weeks 4–8, which
        // lines up with the week-4 follow-up in the workflow. The no-promise wording appears in
        // goal, the "开窍" method actions and the final constraints, so edit all three
        // together. The 5%–10% weight target is only a common range that the physician sets: for
        // an 80 kg patient it means losing 4–8 kg. Only "养正" carries the "主法" role; the other four
        // methods are "协同".
        return ClinicalScheme(
            "cond-610",
            "MET-10",
            "多囊卵巢综合征（PCOS）",
            "代谢内分泌",
            "深度框架 · 待机构复核",
            SchemePositioning(
                inclusion = listOf(
                    "符合 PCOS 诊断，无急性并发症",
                    "愿意进行体重、周期与饮食记录",
                    "已与妇科/内分泌协同，明确生育计划",
                ),
                exclusion = listOf(
                    "妊娠或疑似妊娠",
                    "疑似肾上腺/垂体疾病或严重胰岛素抵抗需专科",
                    "子宫内膜异常增厚或异常出血需妇科",
                    "进食障碍急性期",
                ),
                goal = "以体重、胰岛素抵抗与周期管理改善症状；是否促排卵或用药由妇科/内分泌决定。",
                baseline = listOf(
                    "月经周期记录与末次月经",
                    "体重、腰围、BMI、血压",
                    "空腹血糖/胰岛素、血脂、HbA1c",
                    "睾酮、LH/FSH 与妇科超声",
                    "生育计划与当前用药",
                ),
            ),
            listOf(
                SchemeLayer(
                    name = "总神",
                    focus = "体重、胰岛素抵抗、周期与生育计划的整体判断",
                    evidence = listOf("体重腰围", "血糖血脂", "周期记录"),
                    output = "确定先减重、先调周期，还是先转妇科评估",
                ),
                SchemeLayer(
                    name = "轴神",
                    focus = "腹型肥胖/胰岛素抵抗 ↔ 排卵障碍；压力睡眠 ↔ 周期紊乱",
                    evidence = listOf("腰围趋势", "血糖", "睡眠压力"),
                    output = "保留假设与反证，不把周期紊乱简单归因于压力",
                ),
                SchemeLayer(
                    name = "藏神",
                    focus = "含糖饮料、久坐、夜宵与用药依从",
                    evidence = listOf("饮食记录", "步数", "用药记录"),
                    output = "形成减重、活动与周期记录动作",
                ),
            ),
            listOf(
                domain(
                    code = "H",
                    name = "人文神识",
                    required = listOf("身体形象", "情绪", "依从性"),
                    metrics = listOf("情绪评分", "依从性自评"),
                    target = "减少身体形象压力，建立可持续节律",
                    frequency = "每周复盘",
                    actions = listOf("支持性沟通", "情绪转介", "体重污名沟通"),
                ),
                domain(
                    code = "D",
                    name = "饮食摄入",
                    required = listOf("含糖饮料", "精制碳水", "夜宵与外食"),
                    metrics = listOf("含糖饮料频次", "主食份量", "夜宵次数"),
                    target = "减少含糖饮料与精制碳水，控制总能量",
                    frequency = "3 天记录 + 每周复盘",
                    actions = listOf("低升糖替换", "餐盘法", "饮料替换"),
                ),
                domain(
                    code = "E",
                    name = "环境参数",
                    required = listOf("久坐", "运动条件", "工作压力"),
                    metrics = listOf("步数", "久坐时长", "睡眠时长"),
                    target = "增加日常活动，减少久坐",
                    frequency = "每周复盘",
                    actions = listOf("久坐打断", "有氧+抗阻", "压力管理"),
                ),
                domain(
                    code = "B",
                    name = "生理生化",
                    required = listOf("月经周期", "体重腰围", "血糖与雄激素"),
                    metrics = listOf("周期长度", "体重", "空腹血糖", "睾酮"),
                    target = "体重下降 5%—10% 为常见目标；由医师设定",
                    frequency = "周期每月，代谢指标按医嘱",
                    actions = listOf("周期记录", "体重记录", "按医嘱复查"),
                ),
            ),
            listOf(
                method(
                    name = "养正",
                    role = "主法",
                    rationale = "减重、低升糖饮食与运动是 PCOS 管理基础",
                    actions = listOf("体重管理", "低升糖饮食", "每周 150 分钟活动"),
                ),
                method(
                    name = "解郁",
                    role = "协同",
                    rationale = "身体形象与长期管理压力会影响执行",
                    actions = listOf("支持性沟通", "情绪记录", "高风险转介"),
                ),
                method(
                    name = "定志",
                    role = "协同",
                    rationale = "用周期与体重记录形成稳定节律",
                    actions = listOf("周期记录", "每周称重", "每周复盘"),
                ),
                method(
                    name = "开窍",
                    role = "协同",
                    rationale = "理解 PCOS、胰岛素抵抗与用药边界",
                    actions = listOf("疾病教育", "不承诺恢复排卵", "不自行用药"),
                ),
                method(
                    name = "安神",
                    role = "协同",
                    rationale = "睡眠不足会加重胰岛素抵抗与情绪",
                    actions = listOf("固定作息", "睡眠筛查", "压力管理"),
                ),
            ),
            listOf(
                stage("资料准备", "补齐周期、体重与代谢指标", listOf("周期记录", "血糖血脂", "红旗排除")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "启动减重、饮食与周期记录", listOf("体重目标", "周期记录")),
                stage("强化调整", "第 4—8 周复盘体重与周期", listOf("体重趋势", "周期变化")),
                stage("巩固", "体重与周期稳定并完成复查", listOf("复查完成", "长期计划")),
                stage("家庭维持", "家庭支持饮食与活动", listOf("家庭支持", "随访节点")),
            ),
            SchemeWorkflow(
                firstVisit = listOf(
                    "首诊 25 分钟：周期、体重、代谢与生育计划",
                    "核对妇科超声与激素检查",
                    "开周期与 3 天饮食记录",
                ),
                followUps = listOf(
                    "第 2 周：饮食与活动复盘",
                    "第 4 周：体重、周期与依从复盘",
                    "第 12 周：代谢复查，由医师/妇科评估",
                ),
                escalation = listOf(
                    "停经超过 3 个月或异常出血 → 妇科",
                    "快速体重变化或多毛加重 → 内分泌",
                    "妊娠或备孕 → 妇科/产科",
                ),
                patientTasks = listOf("周期记录", "每周称重", "饮食记录", "规律活动", "按医嘱复查"),
            ),
            listOf(
                "不承诺恢复排卵或治愈",
                "周期记录至少 3 个月",
                "促排卵与激素用药由专科决定",
                "体重与代谢指标按节点复查",
            ),
        )
    }

    /**
     * Perimenopause scheme, cond-611 / MET-11, in 代谢内分泌, with 安神 as 主法. A four-week span recurs:
     * the week-4 review in both the stages and the follow-ups, four stable weeks to complete 巩固,
     * and the quality rule that symptom records cover at least four weeks. Hormone therapy is left
     * to gynaecology in the exclusion, the goal, the week-12 follow-up and quality, and the 开窍
     * method names its boundary. Changing that stance means editing each of these places.
     */
    private fun perimenopause() = ClinicalScheme(
        "cond-611",
        "MET-11",
        "围绝经期综合征",
        "代谢内分泌",
        "深度框架 · 待机构复核",
        SchemePositioning(
            listOf("围绝经期潮热、睡眠或情绪症状影响生活", "无异常阴道出血", "愿意完成症状与睡眠记录"),
            listOf("异常阴道出血或疑似妇科肿瘤", "严重抑郁、自杀风险需精神科", "急性心血管事件", "激素治疗需妇科评估后决定"),
            "改善潮热、睡眠与情绪困扰，维护骨与心血管健康；激素治疗由妇科评估。",
            listOf("潮热频次与程度、睡眠时长", "情绪量表与月经史", "血压、血脂、血糖、体重腰围", "乳腺与妇科检查（按指南）", "骨密度与钙/蛋白摄入（按需）")
        ),
        listOf(
            SchemeLayer("总神", "潮热、睡眠、情绪与长期骨心血管风险的整体判断", listOf("潮热记录", "睡眠", "代谢与骨风险"), "确定先改善睡眠、先处理情绪，还是先评估激素治疗"),
            SchemeLayer("轴神", "雌激素波动 ↔ 潮热/睡眠；压力 ↔ 情绪与心悸", listOf("症状日记", "压力事件", "睡眠"), "保留关联假设，不把全部症状归因于更年期"),
            SchemeLayer("藏神", "夜间潮热、入睡困难、心悸与情绪波动", listOf("逐日记录", "诱因", "缓解方式"), "形成睡眠、运动与情绪管理动作")
        ),
        listOf(
            domain("H", "人文神识", listOf("情绪波动", "睡眠困扰", "身体感受"), listOf("情绪评分", "睡眠时长", "潮热困扰"), "减少症状困扰，建立支持系统", "每周复盘", listOf("支持性沟通", "睡眠管理", "高风险转介")),
            domain("D", "饮食摄入", listOf("咖啡因", "酒精", "辛辣与钙蛋白"), listOf("咖啡因频次", "饮酒频次", "钙/蛋白摄入"), "减少咖啡因与酒精，保证钙与蛋白", "3 天记录 + 每周复盘", listOf("咖啡因替代", "减少酒精", "奶豆补充")),
            domain("E", "环境参数", listOf("环境温度", "睡眠环境", "运动条件"), listOf("潮热诱因", "卧室温度", "运动频次"), "减少潮热诱因，保持睡眠环境舒适", "每周复盘", listOf("降温与通风", "分层穿衣", "规律运动")),
            domain("B", "生理生化", listOf("潮热与睡眠", "血压血脂", "骨密度"), listOf("潮热频次", "睡眠效率", "血压", "骨密度"), "症状与骨密度目标由医师设定", "症状每周，骨密度按医嘱", listOf("症状记录", "血压监测", "按医嘱复查"))
        ),
        listOf(
            method("安神", "主法", "固定作息与睡前降唤醒改善夜间潮热与睡眠", listOf("固定起床", "睡前放松", "卧室降温")),
            method("解郁", "协同", "情绪波动需要识别与支持", listOf("情绪记录", "支持性沟通", "心理转介")),
            method("养正", "协同", "负重运动与钙蛋白支持长期骨健康", listOf("负重运动", "钙与蛋白", "体重管理")),
            method("定志", "协同", "用症状记录与每周复盘形成节律", listOf("症状日记", "每周复盘", "复诊准备")),
            method("开窍", "协同", "理解围绝经期与激素治疗边界", listOf("症状教育", "激素治疗边界", "不自行用药"))
        ),
        listOf(
            stage("资料准备", "补齐症状、睡眠与妇科检查", listOf("症状记录", "妇科检查", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动睡眠、运动与饮食调整", listOf("睡眠计划", "运动计划")),
            stage("强化调整", "第 4 周复盘潮热、睡眠与情绪", listOf("症状变化", "依从性")),
            stage("巩固", "症状稳定并明确长期随访", listOf("连续 4 周稳定", "复查计划")),
            stage("家庭维持", "家庭理解与支持症状管理", listOf("家庭支持", "随访节点"))
        ),
        SchemeWorkflow(
            listOf("首诊 25 分钟：症状、月经史、妇科与代谢风险", "排除异常出血与红旗", "开症状与睡眠记录"),
            listOf("第 2 周：症状与睡眠复盘", "第 4 周：潮热、情绪与运动复盘", "第 12 周：由医师/妇科评估激素治疗与复查"),
            listOf("异常阴道出血或乳房肿块 → 妇科", "严重抑郁或自杀风险 → 精神科/急诊", "胸痛、心悸加重 → 心内科"),
            listOf("症状记录", "规律运动", "钙与蛋白摄入", "减少咖啡因酒精", "按医嘱复查")
        ),
        listOf("不把全部症状归因于围绝经期", "异常出血必须转诊", "激素治疗由妇科评估", "症状记录至少 4 周")
    )

    /**
     * Allergic rhinitis scheme, cond-621 / ENT-01, in 呼吸耳鼻喉. Only the domain list is built first
     * into a local value; everything else is passed inline and by position. 养正 is 主法. The limit on
     * long-term self-use of decongestants appears in domain B's target, the 开窍 rationale and
     * actions, and the first quality line. The third follow-up is a step taken before the season
     * rather than a fixed week, and it matches the seasonal plan in the 巩固 stage's exit.
     */
    private fun allergicRhinitis(): ClinicalScheme {
        // A local list of the four domains in H, D, E, B order. It is evaluated before the
        // constructor call and used only as the eighth argument below. Its D-domain actions are
        // the same as the diet actions in the 呼吸耳鼻喉 category profile.
        val domains = listOf(
            domain("H", "人文神识", listOf("睡眠与注意力", "长期困扰", "依从性"), listOf("睡眠时长", "症状困扰", "依从性自评"), "减少症状对睡眠与工作的影响", "每周复盘", listOf("支持性沟通", "睡眠管理", "焦虑转介")),
            domain("D", "饮食摄入", listOf("诱发食物", "饮酒", "饮水"), listOf("诱发食物记录", "饮酒频次", "饮水量"), "回避明确诱发食物，减少酒精", "3 天记录 + 每周复盘", listOf("饮食日记", "诱发回避", "温水")),
            domain("E", "环境参数", listOf("尘螨与花粉", "宠物与霉菌", "通风与湿度"), listOf("暴露记录", "通风时长", "湿度"), "减少过敏原暴露，保持通风与合适湿度", "每周复盘", listOf("除螨清洗", "花粉季防护", "通风除霉")),
            domain("B", "生理生化", listOf("鼻部症状", "鼻塞", "用药依从"), listOf("症状评分", "鼻塞评分", "用药依从"), "症状目标由医师设定；不长期自行用减充血剂", "症状每周", listOf("症状评分", "鼻腔冲洗", "按医嘱用药")),
        )
        // A positional constructor call. The domains value sits between layers and methods, the
        // same slot that named calls fill with domains =.
        return ClinicalScheme(
            "cond-621",
            "ENT-01",
            "过敏性鼻炎",
            "呼吸耳鼻喉",
            "深度框架 · 待机构复核",
            SchemePositioning(
                listOf("典型鼻痒、喷嚏、清涕或鼻塞，过敏原明确或季节相关", "愿意进行环境控制与症状记录", "无哮喘急性发作"),
                listOf("脓涕、发热或面部疼痛提示鼻窦炎", "反复鼻出血或鼻腔占位", "哮喘急性发作或呼吸困难", "妊娠期用药需耳鼻喉/产科评估"),
                "减少过敏原暴露与症状发作，改善睡眠与日间功能；用药由医师决定。",
                listOf("鼻部症状评分（鼻塞/喷嚏/鼻痒）", "过敏原检测与鼻内镜（按需）", "哮喘筛查与睡眠影响", "居住环境、宠物与霉菌暴露"),
            ),
            listOf(
                SchemeLayer("总神", "症状负荷、睡眠与气道高反应的整体判断", listOf("症状评分", "睡眠", "哮喘筛查"), "确定先环境控制、先鼻腔护理，还是先转专科"),
                SchemeLayer("轴神", "尘螨/花粉/宠物 ↔ 症状；冷空气与刺激气味 ↔ 鼻塞", listOf("暴露记录", "症状日记", "季节规律"), "保留关联假设，不把症状全部归因于体质"),
                SchemeLayer("藏神", "晨起喷嚏、夜间鼻塞与用药依从", listOf("逐日记录", "环境记录", "用药记录"), "形成清洗、回避与用药动作"),
            ),
            domains,
            listOf(
                method("养正", "主法", "环境控制、鼻腔清洗与规律活动减少发作", listOf("除螨通风", "鼻腔清洗", "规律运动")),
                method("开窍", "协同", "理解过敏原、用药时机与减充血剂边界", listOf("过敏原教育", "用药示范", "不长期自行喷鼻")),
                method("解郁", "协同", "长期鼻塞与睡眠差会带来情绪负担", listOf("支持性沟通", "睡眠支持", "高风险转介")),
                method("定志", "协同", "用清洗与回避节律减少反复", listOf("每日清洗", "每周复盘", "复查提醒")),
                method("安神", "协同", "夜间鼻塞影响睡眠", listOf("睡前清洗", "卧室环境", "睡眠筛查")),
            ),
            listOf(
                stage("资料准备", "补齐症状评分、过敏原与哮喘筛查", listOf("症状评分", "过敏原", "红旗排除")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "启动环境控制与鼻腔清洗", listOf("清洗示范", "环境调整")),
                stage("强化调整", "第 2—4 周复盘症状与暴露", listOf("症状变化", "依从性")),
                stage("巩固", "症状稳定并形成季节预案", listOf("连续 4 周稳定", "季节预案")),
                stage("家庭维持", "家庭共同减少过敏原暴露", listOf("家庭支持", "随访节点")),
            ),
            SchemeWorkflow(
                listOf("首诊 20 分钟：症状、过敏原、哮喘与用药", "示范鼻腔清洗与回避方法", "开症状与暴露记录"),
                listOf("第 2 周：清洗与环境复盘", "第 4 周：症状评分与依从复盘", "季节前：提前制定预案"),
                listOf("呼吸困难或喘息 → 急诊", "脓涕、发热、面痛 → 鼻窦炎评估", "反复鼻出血 → 耳鼻喉"),
                listOf("鼻腔清洗", "除螨通风", "症状记录", "花粉季防护", "按医嘱用药"),
            ),
            listOf("不长期自行使用减充血剂", "鼻腔冲洗方法需现场示范", "哮喘线索必须筛查", "症状评分每周记录"),
        )
    }

    /**
     * Chronic gastritis scheme, cond-633 / GIT-03, in 消化肝胆. Like allergicRhinitis, it builds the
     * four domains first into hdeb and passes the rest inline. 养正 is 主法. The check of NSAIDs and
     * anticoagulants appears in the baseline, the first visit and quality. Alarm symptoms such as
     * vomiting blood and black stools appear in inclusion, exclusion, escalation and quality, so a
     * change to either topic has to reach each of those places.
     */
    private fun chronicGastritis(): ClinicalScheme {
        // The name hdeb spells the four domain codes in the order they are built here, H, D, E, B,
        // which is also the order the 稳态评估 stage names. Domain B leaves Hp eradication and
        // rechecks to the physician, as does the last quality line.
        val hdeb = listOf(
            domain("H", "人文神识", listOf("进食焦虑", "压力", "依从性"), listOf("症状困扰", "压力评分"), "减少进食焦虑，建立规律节律", "每周复盘", listOf("支持性沟通", "压力管理", "焦虑转介")),
            domain("D", "饮食摄入", listOf("饮酒", "辛辣与浓茶咖啡", "进餐规律"), listOf("饮酒频次", "辛辣餐次", "进餐间隔"), "戒酒或限酒，减少辛辣与浓茶咖啡，规律进餐", "3 天记录 + 每周复盘", listOf("戒酒", "清淡烹调", "少量多餐")),
            domain("E", "环境参数", listOf("进餐环境", "工作压力", "作息"), listOf("进餐时长", "压力事件", "睡眠时长"), "专注进餐，减少压力性进食", "每周复盘", listOf("进餐专注", "压力管理", "作息调整")),
            domain("B", "生理生化", listOf("上腹症状", "Hp", "便隐血"), listOf("症状评分", "Hp 状态", "便隐血"), "Hp 根除与复查由医师决定", "症状每周，复查按医嘱", listOf("症状记录", "按医嘱复查", "不长期自行抑酸"))
        )
        // A positional call with hdeb in the domains slot after layers. The follow-up list ends
        // with a recheck set by the physician rather than at a numbered week.
        return ClinicalScheme(
            "cond-633",
            "GIT-03",
            "慢性胃炎",
            "消化肝胆",
            "深度框架 · 待机构复核",
            SchemePositioning(
                listOf("上腹不适、饱胀或隐痛，胃镜提示慢性胃炎", "幽门螺杆菌状态明确", "无呕血、黑便、体重下降等报警症状"),
                listOf("呕血、黑便、晕厥等消化道出血", "不明原因体重下降、吞咽困难或贫血", "活动性消化性溃疡或疑似肿瘤", "妊娠期用药需消化科/产科评估"),
                "通过规律进食、忌刺激与 Hp 管理减少症状复发；药物由医师决定。",
                listOf("胃镜与病理、幽门螺杆菌检测", "血常规、便隐血", "NSAIDs、抗凝药与保健品", "饮食、饮酒、咖啡与症状评分")
            ),
            listOf(
                SchemeLayer("总神", "症状负荷、Hp 状态与报警风险的整体判断", listOf("胃镜与病理", "Hp", "报警症状"), "确定先根除 Hp、先调整饮食，还是先转消化科"),
                SchemeLayer("轴神", "辛辣/酒精/咖啡 ↔ 症状；压力与进食不规律 ↔ 上腹不适", listOf("饮食日记", "压力事件", "症状时间"), "保留关联假设，不把症状全部归因于某一种食物"),
                SchemeLayer("藏神", "进餐时间、夜宵、饮酒与用药刺激", listOf("进食记录", "用药清单", "症状日记"), "形成规律进食、忌刺激与用药核对动作")
            ),
            hdeb,
            listOf(
                method("养正", "主法", "规律进食、忌刺激与戒酒是症状管理基础", listOf("规律进餐", "减少辛辣酒精", "清淡烹调")),
                method("定志", "协同", "用进餐节律与症状记录形成稳定习惯", listOf("固定进餐", "症状日记", "每周复盘")),
                method("解郁", "协同", "压力与焦虑会放大上腹不适", listOf("压力记录", "支持性沟通", "焦虑转介")),
                method("开窍", "协同", "理解 Hp、胃镜与抑酸药的边界", listOf("Hp 教育", "胃镜报告解读", "不长期自行抑酸")),
                method("安神", "协同", "睡眠与夜间进食影响症状", listOf("固定作息", "睡前不进食", "睡眠筛查"))
            ),
            listOf(
                stage("资料准备", "补齐胃镜、Hp 与报警症状筛查", listOf("胃镜与病理", "Hp", "红旗排除")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "启动规律进食与忌刺激", listOf("进餐计划", "忌口清单")),
                stage("强化调整", "第 4 周复盘症状与饮食", listOf("症状变化", "依从性")),
                stage("巩固", "症状稳定并完成复查", listOf("连续 4 周稳定", "复查完成")),
                stage("家庭维持", "家庭共同执行饮食调整", listOf("家庭支持", "随访节点"))
            ),
            SchemeWorkflow(
                listOf("首诊 20 分钟：症状、胃镜、Hp 与用药", "核对 NSAIDs/抗凝药与饮酒", "开 3 天饮食与症状记录"),
                listOf("第 2 周：饮食与症状复盘", "第 4 周：忌口执行与用药复核", "复查节点：按医嘱"),
                listOf("呕血、黑便或晕厥 → 急诊", "体重下降、吞咽困难或贫血 → 消化科", "Hp 未根除 → 消化科"),
                listOf("规律进餐", "戒酒", "症状记录", "核对用药", "按医嘱复查")
            ),
            listOf("报警症状必须转诊", "不长期自行使用抑酸药", "NSAIDs 与抗凝药需核对", "Hp 复查按医嘱")
        )
    }

    /**
     * Each scheme is built by a private function, so a new ClinicalScheme object is created on every
     * call.
     *
     * Arguments are positional, and most are plain string lists. Swapping two of them, such as the
     * inclusion and exclusion lists in SchemePositioning or the four SchemeWorkflow lists, still
     * compiles but mislabels the content. The domain codes H, D, E and B must stay in step with
     * the "HDEB" named in the 稳态评估 stage. Only one method is marked 主法, and the rest are 协同.
     */
    private fun chronicConstipation() = ClinicalScheme(
        "cond-636","GIT-06","慢性便秘","消化肝胆","深度框架 · 待机构复核",
        SchemePositioning(
            listOf(
                "排便少于每周 3 次，或费劲、干硬持续 3 个月以上",
                "无便血、黑便、体重下降等报警症状",
                "愿意完成饮水、纤维与排便记录"
            ),
            listOf(
                "便血、黑便、贫血或不明原因体重下降",
                "腹痛、呕吐、停止排便排气",
                "50 岁以上新发便秘需结肠镜评估",
                "妊娠期便秘需产科协同"
            ),
            "通过饮水、纤维、活动与排便节律改善排便；药物由医师决定。",
            listOf("排便日记：频次、Bristol 分型、费劲与不尽感","饮水、膳食纤维与活动量","阿片、钙剂、铁剂等可能致便秘药物","甲状腺功能与血糖（按需）")
        ),
        listOf(
            SchemeLayer("总神","排便模式、报警风险与生活方式的整体判断",listOf("排便日记","报警症状","用药清单"),"确定先补饮水纤维、先排查药物，还是先转消化科"),
            SchemeLayer("轴神","饮水不足/纤维不足/久坐 ↔ 便秘；焦虑与如厕习惯 ↔ 排便困难",listOf("饮水记录","纤维摄入","如厕习惯"),"保留关联假设，不把便秘简单归因于上火"),
            SchemeLayer("藏神","饮水、纤维、活动与定时排便等具体行为",listOf("饮水打卡","饮食记录","步数"),"形成饮水、纤维与定时排便动作")
        ),
        listOf(
            domain("H","人文神识",listOf("排便焦虑","如厕习惯","依从性"),listOf("排便焦虑","依从性自评"),"减少排便焦虑，建立放松的如厕节律","每周复盘",listOf("排便教育","如厕放松","焦虑转介")),
            domain("D","饮食摄入",listOf("饮水量","膳食纤维","油脂与主食"),listOf("饮水量","蔬果全谷份量","油脂摄入"),"逐步增加饮水与纤维，避免突然大量增加","3 天记录 + 每周复盘",listOf("饮水打卡","全谷蔬果","适量油脂")),
            domain("E","环境参数",listOf("如厕环境","久坐","活动条件"),listOf("如厕时间","久坐时长","步数"),"固定如厕时间，减少久坐","每日记录",listOf("定时如厕","久坐打断","步行计划")),
            domain("B","生理生化",listOf("排便频次","Bristol 分型","腹胀"),listOf("排便频次","Bristol 分型","腹胀评分"),"排便目标由医师设定；不长期依赖刺激性泻药","每日记录，复诊复盘",listOf("排便日记","按医嘱用药","不自行加量"))
        ),
        listOf(
            method("定志","主法","固定如厕时间与每日记录形成排便节律",listOf("定时如厕","排便日记","每周复盘")),
            method("养正","协同","饮水、纤维与活动是排便管理基础",listOf("足量饮水","全谷蔬果","规律步行")),
            method("开窍","协同","理解便秘分型、泻药与报警症状",listOf("便秘教育","泻药边界","报警症状识别")),
            method("解郁","协同","排便焦虑与压力会加重症状",listOf("如厕放松","压力管理","焦虑转介")),
            method("安神","协同","睡眠与作息影响排便节律",listOf("固定作息","晨起饮水","睡眠筛查"))
        ),
        listOf(
            stage("资料准备","补齐排便日记与报警症状筛查",listOf("排便日记","用药清单","红旗排除")),
            stage("稳态评估","完成三层与 HDEB 评估",listOf("风险分层","四域缺口")),
            stage("方案启动","启动饮水、纤维与定时如厕",listOf("饮水目标","如厕时间")),
            stage("强化调整","第 2—4 周复盘排便与依从",listOf("排便频次","Bristol 变化")),
            stage("巩固","排便稳定并减少泻药依赖",listOf("连续 4 周稳定","长期计划")),
            stage("家庭维持","家庭共同执行饮食与如厕环境",listOf("家庭支持","随访节点"))
        ),
        SchemeWorkflow(
            listOf("首诊 20 分钟：排便史、报警症状与用药","核对致便秘药物","开 2 周排便日记与饮水记录"),
            listOf("第 2 周：排便日记与饮水复盘","第 4 周：纤维、活动与如厕节律复盘","复查节点：按医嘱"),
            listOf("便血、黑便或体重下降 → 消化科","腹痛呕吐、停止排便排气 → 急诊","50 岁以上新发便秘 → 结肠镜评估"),
            listOf("足量饮水","全谷蔬果","定时如厕","排便记录","规律步行")
        ),
        listOf("不长期自行使用刺激性泻药","报警症状必须转诊","纤维增加需循序渐进","排便日记至少 2 周")
    )

    /**
     * Cervical spondylosis scheme, cond-650 / MSK-01, in 骨关节运动, with 定志 as 主法; its rationale puts
     * hourly movement and posture first. The red-flag screen for cord or nerve-root compression
     * recurs in exclusion, the 资料准备 stage, the first visit, escalation and the first quality rule.
     * Domain D is reviewed weekly, without the 3-day diet record that many schemes here use. The
     * week-8 follow-up is where a specialist referral is considered.
     */
    private fun cervicalSpine(): ClinicalScheme = ClinicalScheme(
        "cond-650",
        "MSK-01",
        "颈型颈椎病",
        "骨关节运动",
        "深度框架 · 待机构复核",
        SchemePositioning(
            listOf(
                "颈肩疼痛或僵硬，无上肢放射痛与无力",
                "愿意调整工位、姿势并完成活动记录",
                "无外伤、发热或肿瘤史",
            ),
            listOf(
                "上肢放射痛、麻木或无力提示神经根受压",
                "行走不稳、大小便异常提示脊髓受压 → 急诊",
                "外伤后剧痛、发热或疑似感染",
                "眩晕伴神经症状需先排除中枢",
            ),
            "通过姿势管理、活动与颈肩训练缓解疼痛，减少复发；影像与治疗由医师决定。",
            listOf("颈痛评分、活动度与压痛点", "久坐时长、工位高度与屏幕位置", "睡眠枕具与睡姿", "红旗筛查与影像（按需）"),
        ),
        listOf(
            SchemeLayer("总神", "疼痛、功能受限与工作负荷的整体判断", listOf("颈痛评分", "活动度", "工作姿势"), "确定先调整工位、先训练，还是先转专科"),
            SchemeLayer("轴神", "久坐低头 ↔ 颈肩负荷；疼痛恐惧 ↔ 活动回避", listOf("久坐记录", "姿势照片", "疼痛日记"), "保留关联假设，不把疼痛简单归因于骨刺"),
            SchemeLayer("藏神", "屏幕高度、每小时活动与枕具等具体问题", listOf("工位记录", "活动提醒", "睡眠记录"), "形成工位调整、定时活动与训练动作"),
        ),
        listOf(
            domain("H", "人文神识", listOf("疼痛恐惧", "睡眠", "依从性"), listOf("疼痛评分", "睡眠时长"), "减少疼痛灾难化，恢复安全活动", "每周复盘", listOf("疼痛教育", "睡眠支持", "焦虑转介")),
            domain("D", "饮食摄入", listOf("体重", "蛋白摄入", "饮酒"), listOf("体重", "蛋白摄入", "饮酒频次"), "控制体重，保证蛋白摄入", "每周复盘", listOf("体重管理", "蛋白分配", "限酒")),
            domain("E", "环境参数", listOf("工位与屏幕", "久坐", "枕具"), listOf("屏幕高度", "久坐时长", "枕具合适度"), "屏幕平视、每小时活动、枕具合适", "每日记录", listOf("工位调整", "定时活动", "枕具更换")),
            domain("B", "生理生化", listOf("颈痛", "活动度", "肌力"), listOf("疼痛评分", "活动度", "握力"), "疼痛与功能目标由医师设定", "每周评估", listOf("颈肩训练", "活动度记录", "按医嘱复查")),
        ),
        listOf(
            method("定志", "主法", "每小时活动与姿势调整是颈型颈椎病的基础", listOf("每小时活动", "屏幕平视", "工位调整")),
            method("养正", "协同", "颈肩与肩背训练增强耐受", listOf("颈肩训练", "肩背力量", "规律步行")),
            method("开窍", "协同", "理解影像与症状不总一致，避免过度静养", listOf("影像解读", "避免过度静养", "训练教育")),
            method("解郁", "协同", "疼痛恐惧与回避会延长恢复", listOf("疼痛教育", "分级活动", "焦虑转介")),
            method("安神", "协同", "睡眠与枕具影响晨起症状", listOf("枕具调整", "睡前放松", "睡眠筛查")),
        ),
        listOf(
            stage("资料准备", "补齐疼痛、活动度与红旗筛查", listOf("颈痛评分", "红旗排除", "工位记录")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动工位调整与颈肩训练", listOf("工位调整", "训练计划")),
            stage("强化调整", "第 2—4 周复盘疼痛与活动", listOf("疼痛变化", "训练依从")),
            stage("巩固", "疼痛稳定并形成长期姿势节律", listOf("连续 4 周稳定", "复发预案")),
            stage("家庭维持", "家庭与同事支持工位与活动", listOf("家庭支持", "随访节点")),
        ),
        SchemeWorkflow(
            listOf("首诊 20 分钟：疼痛、活动度、红旗与工作姿势", "核对影像与既往治疗", "开颈痛与久坐记录"),
            listOf("第 2 周：工位与训练复盘", "第 4 周：疼痛、活动度与依从复盘", "第 8 周：评估是否需专科"),
            listOf("上肢无力或肌肉萎缩 → 骨科/神经科", "行走不稳、大小便异常 → 急诊", "外伤后剧痛或发热 → 急诊"),
            listOf("每小时活动", "颈肩训练", "调整屏幕高度", "颈痛记录", "按医嘱复查"),
        ),
        listOf("先排除脊髓与神经根红旗", "不推荐暴力推拿或牵引", "训练循序渐进", "影像缺失不推断病因"),
    )

    /**
     * Scheme content lives in code as Chinese display text. Each builder is a function, so every call
     * creates a new ClinicalScheme rather than sharing one instance. Arguments are passed by position,
     * and the first five are all strings, so swapping any two still compiles. The domain list follows
     * the H, D, E, B order, and each domain() call gives items, metrics, a target, a review frequency
     * and actions in that same order.
     */
    // Anxiety state (mild to moderate): positioning, layers, HDEB domains, methods, stages, workflow and cautions.
    private fun anxietyState(): ClinicalScheme = ClinicalScheme(
        "cond-667",
        "NEU-01",
        "焦虑状态（轻中度）",
        "神经精神睡眠",
        "深度框架 · 待机构复核",
        SchemePositioning(
            listOf(
                "轻中度焦虑，GAD-7 处于轻中度范围",
                "无自杀或自伤风险",
                "愿意接受心理、行为与随访干预"
            ),
            listOf(
                "自杀/自伤风险、精神病性症状或双相 → 精神科",
                "酒精或药物依赖",
                "甲亢、心律失常等躯体病因未排除",
                "无法配合随访或急性功能崩溃"
            ),
            "降低焦虑与回避，恢复睡眠与日常功能；药物由精神科决定。",
            listOf("GAD-7、PHQ-9 与自杀风险筛查", "睡眠、躯体症状与回避行为", "咖啡因、酒精与当前用药", "甲状腺功能、心电图（按需）", "压力源与社会支持")
        ),
        listOf(
            SchemeLayer("总神", "焦虑、睡眠、躯体症状与功能受损的整体判断", listOf("GAD-7", "PHQ-9", "睡眠与功能"), "确定先心理干预、先处理睡眠，还是先转精神科"),
            SchemeLayer("轴神", "压力/睡眠不足 ↔ 焦虑；咖啡因 ↔ 心悸与紧张", listOf("压力事件", "咖啡因", "睡眠"), "保留关联假设，不把躯体症状简单归因于焦虑"),
            SchemeLayer("藏神", "反刍、回避、心悸与入睡困难等具体问题", listOf("焦虑日记", "回避清单", "睡眠记录"), "形成呼吸放松、暴露与睡眠动作")
        ),
        listOf(
            domain(
                "H",
                "人文神识",
                listOf("焦虑评分", "回避行为", "自杀风险"),
                listOf("GAD-7", "PHQ-9", "回避次数"),
                "焦虑与功能目标由医师设定；每次评估自杀风险",
                "每周复测",
                listOf("认知行为干预", "暴露练习", "高风险转介")
            ),
            domain(
                "D",
                "饮食摄入",
                listOf("咖啡因", "酒精", "规律进餐"),
                listOf("咖啡因频次", "饮酒频次", "进餐规律"),
                "减少咖啡因与酒精，规律进餐",
                "3 天记录 + 每周复盘",
                listOf("咖啡因替代", "减少酒精", "规律进餐")
            ),
            domain(
                "E",
                "环境参数",
                listOf("压力源", "工作节奏", "运动条件"),
                listOf("压力事件", "工作时长", "运动频次"),
                "减少可避免压力源，建立规律运动",
                "每周复盘",
                listOf("压力清单", "工作节奏", "有氧运动")
            ),
            domain(
                "B",
                "生理生化",
                listOf("心率血压", "睡眠", "躯体症状"),
                listOf("静息心率", "睡眠时长", "躯体症状"),
                "躯体症状需先排除器质病因",
                "每周记录",
                listOf("心率记录", "睡眠记录", "按需检查")
            )
        ),
        listOf(
            method("解郁", "主法", "认知行为与分级暴露是轻中度焦虑的核心", listOf("认知重构", "分级暴露", "支持性沟通")),
            method("安神", "协同", "呼吸放松与睡眠稳定降低唤醒", listOf("呼吸放松", "固定作息", "睡前降唤醒")),
            method("定志", "协同", "每日练习与每周复盘形成稳定节律", listOf("每日练习", "焦虑日记", "每周复盘")),
            method("开窍", "协同", "理解焦虑的躯体表现与量表边界", listOf("焦虑教育", "量表边界", "不自行用药")),
            method("养正", "协同", "运动、咖啡因与酒精管理支持恢复", listOf("规律有氧", "减少咖啡因", "限酒"))
        ),
        listOf(
            stage("资料准备", "补齐量表、自杀风险与躯体筛查", listOf("GAD-7/PHQ-9", "自杀风险", "器质排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动心理干预、放松与睡眠计划", listOf("练习计划", "睡眠计划")),
            stage("强化调整", "第 1—4 周复盘焦虑与回避", listOf("量表变化", "练习依从")),
            stage("巩固", "焦虑稳定并形成复发预案", listOf("连续 4 周稳定", "复发预案")),
            stage("家庭维持", "家庭支持练习与复诊", listOf("家庭支持", "随访节点"))
        ),
        SchemeWorkflow(
            listOf("首诊 30 分钟：焦虑、睡眠、躯体症状与自杀风险", "排除甲亢/心律失常等躯体病因", "制定练习与随访计划"),
            listOf("第 1 周：练习依从与睡眠复盘", "第 2—4 周：GAD-7 复测与暴露调整", "第 8 周：巩固或转精神科"),
            listOf("自杀或自伤风险 → 精神科/急诊", "惊恐发作频繁或无法工作 → 精神科", "心悸、消瘦、手抖 → 内科排查"),
            listOf("每日放松练习", "焦虑日记", "规律运动", "减少咖啡因", "按约随访")
        ),
        listOf("不单独用量表下诊断", "每次复诊评估自杀风险", "药物由精神科决定", "躯体症状先排除器质病因")
    )

    /**
     * A thin wrapper that passes name, role, rationale and actions to SchemeMethod in the same
     * order. The builders pass one of the five method names first and either 主法 or 协同 second.
     * generic may pass names outside the five, together with fallback rationale and actions. The
     * first three parameters are all strings, so swapping name and role in a call still compiles.
     */
    private fun method(name: String, role: String, rationale: String, actions: List<String>): SchemeMethod =
        SchemeMethod(name, role, rationale, actions)

    /**
     * A seven-argument wrapper that copies its arguments to SchemeDomain in the same order. Every
     * call in this object passes a code of H, D, E or B. generic fills the required, metrics,
     * target and actions of D and E from a CategoryProfile's diet and environment fields.
     * thyroidNodule and pcos call it with named arguments, so renaming a parameter here breaks
     * those calls at compile time; positional callers are unaffected.
     */
    private fun domain(code: String, name: String, required: List<String>, metrics: List<String>, target: String, frequency: String, actions: List<String>): SchemeDomain =
        SchemeDomain(code, name, required, metrics, target, frequency, actions)

    /**
     * Copies name, goal and exit into SchemeStage. Each scheme in this object passes six stages
     * with the same six names in the same order, from 资料准备 to 家庭维持; only the goal and exit text
     * differ.
     */
    private fun stage(name: String, goal: String, exit: List<String>): SchemeStage = SchemeStage(name, goal, exit)

    /**
     * A private holder of category defaults, read only by generic. The four diet fields become
     * domain D and the four environment fields become domain E, word for word. methodHints supply
     * the primary method when the framework gives none, and the secondary when the framework's is
     * missing or equals the primary. focus fills the 藏神 layer when the framework focus is blank or
     * absent, and it always appears in the quality list. As a data class it has value equality,
     * though no code here compares profiles.
     */
    private data class CategoryProfile(
        val dietRequired: List<String>,
        val dietMetrics: List<String>,
        val dietTarget: String,
        val dietActions: List<String>,
        val envRequired: List<String>,
        val envMetrics: List<String>,
        val envTarget: String,
        val envActions: List<String>,
        val methodHints: List<String>,
        val focus: String
    )
}
