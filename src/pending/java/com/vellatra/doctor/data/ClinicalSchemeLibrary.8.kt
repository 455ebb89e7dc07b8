package com.vellatra.doctor.data

/**
 * Holds clinical scheme definitions as fixed data built in code. ClinicalScheme and its parts take
 * positional arguments, and several neighbouring ones are all String (the two identifiers, name,
 * department and status label). Swapping two of them still compiles but quietly files the text
 * under the wrong field. The four domains are listed H, D, E, B to match the "HDEB" assessment
 * named in the staging step. Throughout the scheme, medication choices and uric acid targets are
 * left to the physician rather than given as fixed numbers.
 */
object ClinicalSchemeLibrary {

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

}
