package com.vellatra.doctor.data

/**
 * Holds fixed clinical scheme definitions. Each builder is a function, so every call constructs a
 * new ClinicalScheme rather than sharing one instance. All lists are built with listOf and are
 * read-only.
 */
object ClinicalSchemeLibrary {

    // Scheme for fatty liver disease linked to metabolism (MAFLD): positioning,
    // layers, domains, methods, stages, workflow and boundaries.
    private fun mafld(): ClinicalScheme {
        // Several facts are repeated across fields and must be edited together. The domain letters
        // H, D, E and B match the "HDEB" assessment named in the second stage. The 5%—10% weight
        // target appears in both domain B and the 养正 method; for a 90 kg patient that is a 4.5–9
        // kg loss. The liver-function recheck timing is stated three times: as 8—12 weeks in
        // domain B, as week 8 in the adjustment stage, and as week 12 in follow-up. Only the first
        // method is marked 主法; the others are 协同. The tierLabel marks the scheme as still awaiting
        // institutional review.
        return ClinicalScheme(
            id = "cond-606",
            code = "MET-06",
            name = "代谢相关脂肪性肝病（MAFLD）",
            department = "代谢内分泌",
            tierLabel = "深度框架 · 待机构复核",
            positioning = SchemePositioning(
                indicationNotes = listOf(
                    "影像或受控衰减参数提示脂肪肝，无黄疸与腹水",
                    "饮酒量低于酒精性肝病阈值",
                    "愿意完成体重、饮食与活动记录",
                ),
                contraindications = listOf(
                    "大量饮酒或已诊断酒精性肝病",
                    "肝功明显异常、黄疸、腹水或肝性脑病",
                    "影像提示肝占位需专科评估",
                    "妊娠或严重心肾功能不全",
                ),
                mainGoal = "以减重、戒酒与代谢管理改善肝功与脂肪沉积；肝纤维化风险由医师评估。",
                keyIndicators = listOf("ALT、AST、GGT、胆红素", "肝脏超声或 FibroScan、FIB-4", "血脂、血糖、尿酸、血压", "体重、腰围、饮酒与肝毒性药物/保健品"),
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
                followUp = listOf(
                    "第 2 周：饮食与饮酒复盘",
                    "第 4 周：体重、腰围与活动复盘",
                    "第 12 周：肝功与影像复查，由医师评估",
                ),
                refer = listOf(
                    "黄疸、腹胀、黑便或意识改变 → 急诊",
                    "ALT 明显升高 → 肝病科",
                    "影像提示占位或纤维化进展 → 专科",
                ),
                tools = listOf("每周称重", "戒酒", "饮食记录", "久坐打断", "按医嘱复查"),
            ),
            boundaries = listOf(
                "饮酒量必须量化记录",
                "不推荐自行服用保肝药或保健品",
                "肝功异常需排除其他病因",
                "纤维化风险由医师评估",
            ),
        )
    }

}
