package com.vellatra.doctor.data

// Builds the thyroid nodule scheme, with its positioning, layers, domains, methods, stages and workflow.
class ClinicalSchemeLibrary {

    /**
     * The ClinicalScheme and SchemePositioning arguments are positional, and several neighbouring
     * ones share the same String or List<String> type. Swapping two of them still compiles but
     * silently moves the text into the wrong field. The stage text "完成三层与 HDEB 评估" matches the
     * data below: three layers, and four domains in the order H, D, E, B. Adding or reordering
     * layers or domains makes that text wrong. Only the first method is marked "主法"; the other
     * four are "协同". The workflow's referral lines repeat exclusions from the positioning
     * (pressure symptoms, markedly abnormal thyroid function, pregnancy), so a change to one needs
     * the same change in the other.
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
}
