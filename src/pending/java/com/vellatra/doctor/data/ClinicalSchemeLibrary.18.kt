package com.vellatra.doctor.data

// This file is one section of the ClinicalSchemeLibrary class. It builds the chronic gastritis
// scheme and relies on the helper builders below, which are declared in the other sections:
//   private fun method(name: String, role: String, rationale: String, actions: List<String>): SchemeMethod
//   private fun domain(code: String, name: String, required: List<String>, metrics: List<String>, target: String, frequency: String, actions: List<String>): SchemeDomain
//   private fun stage(name: String, goal: String, exit: List<String>): SchemeStage
class ClinicalSchemeLibrary {

    /**
     * Builds the chronic gastritis scheme entirely from literals. It takes no input, and each call
     * returns a new ClinicalScheme rather than a shared one.
     */
    private fun chronicGastritis(): ClinicalScheme {
        // Four domains in H, D, E, B order. The "稳态评估" stage names HDEB and "四域缺口", so adding or
        // dropping a domain puts that stage text out of step.
        val hdeb = listOf(
            domain("H", "人文神识", listOf("进食焦虑", "压力", "依从性"), listOf("症状困扰", "压力评分"), "减少进食焦虑，建立规律节律", "每周复盘", listOf("支持性沟通", "压力管理", "焦虑转介")),
            domain("D", "饮食摄入", listOf("饮酒", "辛辣与浓茶咖啡", "进餐规律"), listOf("饮酒频次", "辛辣餐次", "进餐间隔"), "戒酒或限酒，减少辛辣与浓茶咖啡，规律进餐", "3 天记录 + 每周复盘", listOf("戒酒", "清淡烹调", "少量多餐")),
            domain("E", "环境参数", listOf("进餐环境", "工作压力", "作息"), listOf("进餐时长", "压力事件", "睡眠时长"), "专注进餐，减少压力性进食", "每周复盘", listOf("进餐专注", "压力管理", "作息调整")),
            domain("B", "生理生化", listOf("上腹症状", "Hp", "便隐血"), listOf("症状评分", "Hp 状态", "便隐血"), "Hp 根除与复查由医师决定", "症状每周，复查按医嘱", listOf("症状记录", "按医嘱复查", "不长期自行抑酸"))
        )
        // Arguments are positional, so two same-typed strings can be swapped without a compile
        // error. The three SchemeLayer entries back the "三层" in the stage list, and the week-4
        // review appears in both the stages and the workflow follow-ups, so edit them together.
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

}
