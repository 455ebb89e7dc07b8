package com.vellatra.doctor.data

/**
 * Clinical schemes kept as static data. Each call to earlyT2dm() builds a new ClinicalScheme,
 * because it is a function rather than a stored val. The stage text "完成三层与 HDEB 评估" refers to the
 * three layers and the domain keys H, D, E and B, so changing the layers or domain letters means
 * updating that wording too. The purpose and redlines say the scheme does not replace or adjust
 * glucose-lowering prescriptions, and method steps should stay consistent with that.
 * conditionPresetId and presetCode are fixed string identifiers for this scheme.
 */
object ClinicalSchemeLibrary {
    // Early type 2 diabetes scheme, co-managed with the treating physician.
    private fun earlyT2dm() = ClinicalScheme(
        conditionPresetId = "cond-603",
        presetCode = "MET-03",
        title = "2 型糖尿病早期（确诊，协同管理）",
        category = "代谢内分泌",
        level = "深度框架 · 待机构复核",
        positioning = SchemePositioning(
            includes = listOf("已确诊 2 型糖尿病，病情相对稳定", "愿意与内分泌/全科协同管理", "能完成血糖、体重与饮食记录"),
            excludes = listOf("酮症、严重高血糖、感染或急性并发症", "妊娠、严重肝肾功能不全", "需要胰岛素强化或住院治疗"),
            purpose = "在医师主导下稳定血糖与体重，减少低血糖与并发症风险；不替代降糖处方。",
            indicators = listOf("HbA1c、空腹与餐后血糖", "eGFR、尿微量白蛋白、血脂、肝功", "体重、腰围、血压", "当前降糖药、低血糖史与饮食记录")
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
            entry = listOf("首诊 25 分钟：血糖、用药、低血糖与并发症", "核对血糖仪与监测时点", "建立低血糖应急卡"),
            review = listOf("第 1—2 周：血糖谱与低血糖复核", "第 4 周：饮食、活动与依从复盘", "第 12 周：HbA1c 与并发症筛查，由医师评估"),
            stop = listOf("酮症、持续高血糖、感染 → 急诊/内分泌", "反复低血糖 → 立即复核用药与饮食", "妊娠或肾功能快速下降 → 专科"),
            followup = listOf("按医嘱监测", "定时进餐", "餐后活动", "低血糖应急", "复诊带记录")
        ),
        redlines = listOf("低血糖事件每次必须记录与复核", "HbA1c 与肾功能按节点复查", "五法不调整降糖药", "并发症筛查缺失标待补")
    )
}
