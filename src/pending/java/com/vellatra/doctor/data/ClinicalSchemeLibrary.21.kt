package com.vellatra.doctor.data

/**
 * Scheme content lives in code as Chinese display text. Each builder is a function, so every call
 * creates a new ClinicalScheme rather than sharing one instance. Arguments are passed by position,
 * and the first five are all strings, so swapping any two still compiles. The domain list follows
 * the H, D, E, B order, and each domain() call gives items, metrics, a target, a review frequency
 * and actions in that same order.
 */
object ClinicalSchemeLibrary {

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

}
