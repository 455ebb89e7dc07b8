package com.vellatra.doctor.data

// This file shows part 17 of 23 of the class ClinicalSchemeLibrary. It builds the
// perimenopause scheme, combining its positioning, layers, domains, methods, stages
// and workflow. The other parts of the class declare the members listed below.
//
// Members used here, declared in other parts:
//   private fun method(name: String, role: String, rationale: String, actions: List<String>): SchemeMethod
//   private fun domain(code: String, name: String, required: List<String>, metrics: List<String>, target: String, frequency: String, actions: List<String>): SchemeDomain
//   private fun stage(name: String, goal: String, exit: List<String>): SchemeStage
object ClinicalSchemeLibrary {
    /**
     * Every argument is positional, so the order of strings and lists must match the
     * ClinicalScheme constructor. The domain codes H, D, E and B spell out the "HDEB" that the
     * stage "稳态评估" asks to assess. The three SchemeLayer entries are the "三层" that the same stage
     * refers to. The four-week figure appears in several places and should change together: the
     * "强化调整" stage review, the week-4 follow-up in the workflow, the "连续 4 周稳定" exit rule, and the
     * closing rule that symptom records last at least four weeks. Hormone therapy is always routed
     * to gynecology.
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
}
