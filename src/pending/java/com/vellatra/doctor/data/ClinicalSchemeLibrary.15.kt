package com.vellatra.doctor.data

/**
 * Holds no state. Each builder returns a freshly constructed scheme on every call, so callers
 * can't share or mutate one instance through this class.
 */
class ClinicalSchemeLibrary {

    // Builds the PCOS clinical scheme entry, with its positioning, layers, domains, methods, stages and workflow.
    private fun pcos(): ClinicalScheme {
        // The first five strings are passed by position, so their order must match
        // ClinicalScheme's constructor. Swapping two of them still compiles and shows the wrong
        // text. The same applies to the final constraint list, which is also plain strings. The
        // domain codes run H, D, E, B in the order the "稳态评估" stage names as HDEB, so keep the two
        // in step if a domain is added or reordered. The "强化调整" stage covers weeks 4–8, which
        // lines up with the week-4 follow-up in the workflow. The no-promise wording appears in
        // cannotPromise, the "开窍" method actions and the final constraints, so edit all three
        // together. The 5%–10% weight target is only a common range that the physician sets: for
        // an 80 kg patient it means losing 4–8 kg. Only "养正" carries the "主法" role; the other four
        // methods are "协同".
        return ClinicalScheme(
            "cond-610",
            "MET-10",
            "多囊卵巢综合征（PCOS）",
            "代谢内分泌",
            "深度框架 · 待机构复核",
            SchemePositioning(
                targetPopulation = listOf(
                    "符合 PCOS 诊断，无急性并发症",
                    "愿意进行体重、周期与饮食记录",
                    "已与妇科/内分泌协同，明确生育计划",
                ),
                excludePopulation = listOf(
                    "妊娠或疑似妊娠",
                    "疑似肾上腺/垂体疾病或严重胰岛素抵抗需专科",
                    "子宫内膜异常增厚或异常出血需妇科",
                    "进食障碍急性期",
                ),
                cannotPromise = "以体重、胰岛素抵抗与周期管理改善症状；是否促排卵或用药由妇科/内分泌决定。",
                requiredData = listOf(
                    "月经周期记录与末次月经",
                    "体重、腰围、BMI、血压",
                    "空腹血糖/胰岛素、血脂、HbA1c",
                    "睾酮、LH/FSH 与妇科超声",
                    "生育计划与当前用药",
                ),
            ),
            listOf(
                SchemeLayer(
                    dimension = "总神",
                    weight = "体重、胰岛素抵抗、周期与生育计划的整体判断",
                    items = listOf("体重腰围", "血糖血脂", "周期记录"),
                    clinicalQuestion = "确定先减重、先调周期，还是先转妇科评估",
                ),
                SchemeLayer(
                    dimension = "轴神",
                    weight = "腹型肥胖/胰岛素抵抗 ↔ 排卵障碍；压力睡眠 ↔ 周期紊乱",
                    items = listOf("腰围趋势", "血糖", "睡眠压力"),
                    clinicalQuestion = "保留假设与反证，不把周期紊乱简单归因于压力",
                ),
                SchemeLayer(
                    dimension = "藏神",
                    weight = "含糖饮料、久坐、夜宵与用药依从",
                    items = listOf("饮食记录", "步数", "用药记录"),
                    clinicalQuestion = "形成减重、活动与周期记录动作",
                ),
            ),
            listOf(
                domain(
                    code = "H",
                    name = "人文神识",
                    required = listOf("身体形象", "情绪", "依从性"),
                    metrics = listOf("情绪评分", "依从性自评"),
                    target = "减少身体形象压力，建立可持续节律",
                    frequency = "每周复盘",
                    actions = listOf("支持性沟通", "情绪转介", "体重污名沟通"),
                ),
                domain(
                    code = "D",
                    name = "饮食摄入",
                    required = listOf("含糖饮料", "精制碳水", "夜宵与外食"),
                    metrics = listOf("含糖饮料频次", "主食份量", "夜宵次数"),
                    target = "减少含糖饮料与精制碳水，控制总能量",
                    frequency = "3 天记录 + 每周复盘",
                    actions = listOf("低升糖替换", "餐盘法", "饮料替换"),
                ),
                domain(
                    code = "E",
                    name = "环境参数",
                    required = listOf("久坐", "运动条件", "工作压力"),
                    metrics = listOf("步数", "久坐时长", "睡眠时长"),
                    target = "增加日常活动，减少久坐",
                    frequency = "每周复盘",
                    actions = listOf("久坐打断", "有氧+抗阻", "压力管理"),
                ),
                domain(
                    code = "B",
                    name = "生理生化",
                    required = listOf("月经周期", "体重腰围", "血糖与雄激素"),
                    metrics = listOf("周期长度", "体重", "空腹血糖", "睾酮"),
                    target = "体重下降 5%—10% 为常见目标；由医师设定",
                    frequency = "周期每月，代谢指标按医嘱",
                    actions = listOf("周期记录", "体重记录", "按医嘱复查"),
                ),
            ),
            listOf(
                method(
                    name = "养正",
                    role = "主法",
                    rationale = "减重、低升糖饮食与运动是 PCOS 管理基础",
                    actions = listOf("体重管理", "低升糖饮食", "每周 150 分钟活动"),
                ),
                method(
                    name = "解郁",
                    role = "协同",
                    rationale = "身体形象与长期管理压力会影响执行",
                    actions = listOf("支持性沟通", "情绪记录", "高风险转介"),
                ),
                method(
                    name = "定志",
                    role = "协同",
                    rationale = "用周期与体重记录形成稳定节律",
                    actions = listOf("周期记录", "每周称重", "每周复盘"),
                ),
                method(
                    name = "开窍",
                    role = "协同",
                    rationale = "理解 PCOS、胰岛素抵抗与用药边界",
                    actions = listOf("疾病教育", "不承诺恢复排卵", "不自行用药"),
                ),
                method(
                    name = "安神",
                    role = "协同",
                    rationale = "睡眠不足会加重胰岛素抵抗与情绪",
                    actions = listOf("固定作息", "睡眠筛查", "压力管理"),
                ),
            ),
            listOf(
                stage("资料准备", "补齐周期、体重与代谢指标", listOf("周期记录", "血糖血脂", "红旗排除")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "启动减重、饮食与周期记录", listOf("体重目标", "周期记录")),
                stage("强化调整", "第 4—8 周复盘体重与周期", listOf("体重趋势", "周期变化")),
                stage("巩固", "体重与周期稳定并完成复查", listOf("复查完成", "长期计划")),
                stage("家庭维持", "家庭支持饮食与活动", listOf("家庭支持", "随访节点")),
            ),
            SchemeWorkflow(
                initialVisit = listOf(
                    "首诊 25 分钟：周期、体重、代谢与生育计划",
                    "核对妇科超声与激素检查",
                    "开周期与 3 天饮食记录",
                ),
                followUp = listOf(
                    "第 2 周：饮食与活动复盘",
                    "第 4 周：体重、周期与依从复盘",
                    "第 12 周：代谢复查，由医师/妇科评估",
                ),
                redFlags = listOf(
                    "停经超过 3 个月或异常出血 → 妇科",
                    "快速体重变化或多毛加重 → 内分泌",
                    "妊娠或备孕 → 妇科/产科",
                ),
                documentation = listOf("周期记录", "每周称重", "饮食记录", "规律活动", "按医嘱复查"),
            ),
            listOf(
                "不承诺恢复排卵或治愈",
                "周期记录至少 3 个月",
                "促排卵与激素用药由专科决定",
                "体重与代谢指标按节点复查",
            ),
        )
    }

}
