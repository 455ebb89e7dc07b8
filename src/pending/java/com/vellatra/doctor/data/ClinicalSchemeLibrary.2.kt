package com.vellatra.doctor.data

// This file shows part 2 of the ClinicalSchemeLibrary object. It holds the lookup of schemes by id
// and the generic scheme builder that fills in missing details from a disease framework and its category profile.
// Members used here but declared in other parts:
//   private val defaultProfile: CategoryProfile
//   private fun method(name: String, role: String, rationale: String, actions: List<String>): SchemeMethod
//   private fun domain(code: String, name: String, required: List<String>, metrics: List<String>, target: String, frequency: String, actions: List<String>): SchemeDomain
//   private fun stage(name: String, goal: String, exit: List<String>): SchemeStage
//   private class CategoryProfile
object ClinicalSchemeLibrary {
    private val categoryProfiles: Map<String, CategoryProfile>
    private val all: List<ClinicalScheme>

    fun has(id: String): Boolean = all.any { it.id == id }

    fun isSpecific(id: String): Boolean = byId(id) != null

    /**
     * If ids repeat, the first match is returned.
     */
    fun byId(id: String): ClinicalScheme? = all.find { it.id == id }

    fun resolve(id: String, name: String, category: String, framework: DiseaseFramework?): ClinicalScheme {
        // A stored scheme with this id always wins, and the framework is then ignored. Otherwise a
        // new generic scheme is built on every call.
        byId(id)?.let { return it }
        return generic(id, name, category, framework)
    }

    private fun generic(id: String, name: String, category: String, framework: DiseaseFramework?): ClinicalScheme {
        // A null framework or empty metrics gives three default metrics. This list feeds
        // positioning, the 总神 layer and the B domain.
        val metrics = framework?.metrics.orEmpty().ifEmpty {
            listOf("病种核心指标", "当前用药清单", "生活方式记录")
        }
        // An unknown category falls back to defaultProfile.
        val profile = categoryProfiles[category] ?: defaultProfile
        // 主法优先取框架设定，否则取类别偏好顺序中的首位
        val primary = framework?.primary?.takeIf { it.isNotBlank() }
            ?: profile.methodHints.firstOrNull() ?: "养正"
        // Secondary never equals primary. The fallback list has five distinct names, so first can
        // always find one that differs and never throws.
        val secondary = framework?.secondary?.takeIf { it.isNotBlank() && it != primary }
            ?: profile.methodHints.firstOrNull { it != primary }
            ?: listOf("安神", "解郁", "开窍", "定志", "养正").first { it != primary }
        val methodRole = mapOf(
            "安神" to "睡眠、压力与情绪会影响执行与指标", "解郁" to "识别情绪负荷与执行障碍", "开窍" to "理解疾病、指标与数据边界",
            "定志" to "用固定记录与复盘形成节律", "养正" to "用饮食、活动与体重管理支持长期管理"
        )
        val methodBenefit = mapOf(
            "安神" to listOf("固定作息", "压力管理", "必要时转介"), "解郁" to listOf("情绪与执行障碍记录", "支持性沟通", "高风险转介"),
            "开窍" to listOf("病种教育", "指标记录方法", "不自行改药"), "定志" to listOf("固定监测节律", "每周复盘", "复诊前整理记录"),
            "养正" to listOf("饮食与活动", "体重/腰围", "每周复盘")
        )
        // Primary comes first, then secondary, then the remaining standard methods in fixed order.
        // For example, primary 解郁 and secondary 安神 give 解郁, 安神, 开窍, 定志, 养正. A primary outside the
        // five adds a sixth entry.
        val methodYi = listOf(primary, secondary).distinct() +
            listOf("安神", "解郁", "开窍", "定志", "养正").filter { it != primary && it != secondary }
        // Only index 0 is marked 主法. Names missing from both maps get the generic 按病种路径执行 text.
        val methods = methodYi.mapIndexed { i, it ->
            method(it, if (i == 0) "主法" else "协同",
                methodRole[it] ?: "按病种路径执行",
                methodBenefit[it] ?: listOf("按病种路径执行"))
        }
        // Without a framework, the disease id is the requested scheme id.
        val diseaseId = framework?.id ?: id
        val positioning = SchemePositioning(
            listOf("主病已确认，处于「$category」管理范围", "无急性期、红旗或需住院指征", "愿意完成基线与随访记录"),
            listOf("急性期、红旗或需住院", "妊娠、严重肝肾功能异常等按病种另行处理", "目录状态未复核时只作参考，不作为已批准路径"),
            framework?.overall ?: "以病种核心指标与生活方式为抓手的稳态管理；目标由医师个体化设定。",
            listOf("主病诊断与分期", "当前用药与过敏史") + metrics
        )
        val layers = listOf(
            SchemeLayer("总神", "整体负担、共病与执行条件", metrics, "确定先补证据、先处理风险，还是先建立生活方式节律"),
            SchemeLayer("轴神", framework?.patterns.orEmpty().joinToString("；").ifBlank { "病种相关关联假设" }, listOf("症状与指标的时间关联", "用药与生活方式变化"), "保留主假设与反证，未证实前标「待验证」"),
            SchemeLayer("藏神", framework?.focus?.takeIf { it.isNotBlank() } ?: profile.focus, listOf("逐次记录", "复诊复盘"), "形成 1—2 个可执行动作与复盘节点")
        )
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
}
