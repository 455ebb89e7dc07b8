package com.vellatra.doctor.data

// This file shows part 11 of 23 of the ClinicalSchemeLibrary class. This part builds the gout-interval
// scheme and its positioning, layers, domains, methods, stages and workflow. It uses these members,
// declared in other parts:
//   private fun method(name: String, role: String, rationale: String, actions: List<String>): SchemeMethod
//   private fun domain(code: String, name: String, required: List<String>, metrics: List<String>, target: String, frequency: String, actions: List<String>): SchemeDomain
//   private fun stage(name: String, goal: String, exit: List<String>): SchemeStage
class ClinicalSchemeLibrary {
    /**
     * Each call builds a new gout-interval scheme from positional arguments, so every list must
     * keep its place and order. Stages are listed in sequence, and "稳态评估" checks "三层与 HDEB". That
     * only holds while there are exactly three layers and four domains coded H, D, E and B, so
     * renaming or dropping one breaks that stage's wording. Intervals such as "4—12 周" and "24—48
     * 小时" are plain display strings and are not parsed here. Domain B's target and the closing
     * rules leave uric-acid goals and drug changes to the physician, so no numeric target appears.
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

}
