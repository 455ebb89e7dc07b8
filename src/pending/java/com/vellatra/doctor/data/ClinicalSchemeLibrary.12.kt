package com.vellatra.doctor.data

// This file shows part 13 of 23 of the ClinicalSchemeLibrary class. This part builds the lung nodule
// clinical scheme, with its positioning, layers, domains, methods, stages and workflow.
// Members used here but declared in other parts:
//   private fun method(name: String, role: String, rationale: String, actions: List<String>): SchemeMethod
//   private fun domain(code: String, name: String, required: List<String>, metrics: List<String>, target: String, frequency: String, actions: List<String>): SchemeDomain
//   private fun stage(name: String, goal: String, exit: List<String>): SchemeStage
object ClinicalSchemeLibrary {

    /**
     * Builds a new ClinicalScheme on every call, so callers never share one instance. The second
     * stage asks for a three-layer and HDEB assessment, so the three layers and the domain codes
     * H, D, E and B must keep matching that text if any are added, removed or renamed. Domain B
     * sets no numeric size target or interval, and the follow-up timing in the workflow and safety
     * notes defers to the specialist plan, in line with the objective that symptoms or a single CT
     * never decide benign or malignant. The same rule appears as a layer action, a method action
     * and the first safety note, so any change to it should be made in all four places. Stages are
     * listed in the order they are worked through, from preparing materials to family maintenance,
     * and each carries its own exit items. Red flags pair a finding with a referral target,
     * written as one string joined by an arrow.
     */
    private fun lungNodule(): ClinicalScheme = ClinicalScheme(
        id = "cond-628",
        ruleId = "NOD-01",
        conditionName = "肺结节（随访期）",
        deptName = "呼吸耳鼻喉",
        tag = "深度框架 · 待机构复核",
        positioning = SchemePositioning(
            characteristics = listOf(
                "CT 已发现肺结节，并由专科制定随访计划",
                "无咯血、进行性气促或不明原因体重下降",
                "愿意按节点复查并记录症状与吸烟情况"
            ),
            exclusions = listOf(
                "影像提示高危特征需立即专科评估",
                "咯血、发热或疑似活动性感染/结核",
                "免疫抑制、既往恶性肿瘤史需专科路径",
                "无法完成随访或拒绝复查"
            ),
            objective = "规范随访、戒烟与减少暴露，管理结节焦虑；不凭症状或单次 CT 判断良恶性。",
            materials = listOf(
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
            first20 = listOf(
                "首诊 20 分钟：核对 CT、影像号与专科随访计划",
                "说明结节随访逻辑与影像边界",
                "建立症状与戒烟记录"
            ),
            weeklyCheck = listOf(
                "复查前 2 周：提醒与准备",
                "每月：症状、戒烟与焦虑复盘",
                "出现新症状：提前复诊"
            ),
            redFlags = listOf(
                "咯血、进行性气促、体重下降 → 呼吸科/急诊",
                "结节增大或高危特征 → 呼吸科/胸外科",
                "发热咳脓痰 → 感染评估"
            ),
            touchNodes = listOf(
                "按节点复查", "戒烟", "症状记录", "厨房通风", "复诊带报告"
            )
        ),
        safetyNotes = listOf(
            "不凭症状或单次 CT 判断良恶性",
            "随访节点以专科计划为准",
            "每次复诊复核戒烟与暴露",
            "结节焦虑高风险需留痕转介"
        )
    )
}
