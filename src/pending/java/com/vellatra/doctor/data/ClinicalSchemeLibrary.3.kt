package com.vellatra.doctor.data

/**
 * Scheme definitions are built from literal data here, so nothing checks the clinical text against
 * itself. Some entries refer to each other by wording. The "稳态评估" stage names "三层与 HDEB", which
 * assumes three layers and the domain codes H, D, E and B. The 180/110 threshold appears both in
 * caution and in redFlags. If you change one of these, change the others with it.
 */
object ClinicalSchemeLibrary {
    /**
     * Being a function rather than a property, each call constructs a new ClinicalScheme. No
     * numeric blood-pressure target is stored; the strings leave the target to the physician. The
     * 7-day home record asks for 2 readings morning and evening, which is 28 readings in all. The
     * pearl's 70% completion rule therefore needs at least 20 of them (28 × 0.7 = 19.6, rounded
     * up) before trends are judged. Missing organ checks are to be marked pending, not assumed
     * normal.
     */
    private fun hypertension(): ClinicalScheme = ClinicalScheme(
        id = "cond-504",
        code = "HBP-01",
        disease = "高血压（1 级 / 血压高值）",
        specialty = "心脑血管",
        depth = "深度框架 · 待机构复核",
        positioning = SchemePositioning(
            fit = listOf(
                "成年原发性高血压 1 级或血压高值，无急性靶器官损害",
                "能完成 7 天家庭血压记录",
                "愿意进行限盐、体重与活动管理",
            ),
            caution = listOf(
                "血压 ≥ 180/110 mmHg 或高血压急症",
                "妊娠、疑似继发性高血压、eGFR 明显下降",
                "近期 ACS、卒中、心衰失代偿或严重心律失常",
            ),
            notThis = "家庭血压逐步进入医师设定目标区间，同时管理靶器官风险与依从性。",
            before = listOf(
                "7 天家庭血压：早晚各 2 次",
                "当前降压药与全部用药清单",
                "血脂、血糖、肾功能、尿常规/尿微量白蛋白",
                "心电图、体重、腰围、睡眠呼吸暂停线索",
            ),
        ),
        layers = listOf(
            SchemeLayer(
                "总神", "血压负荷、靶器官风险与执行负担的整体判断",
                listOf("7 天家庭血压", "靶器官检查", "用药与依从性"),
                "确定先强化监测、先处理共病，还是先调整生活方式",
            ),
            SchemeLayer(
                "轴神", "盐敏感、交感/睡眠、依从性与白大衣效应",
                listOf("盐摄入估算", "睡眠与打鼾", "家庭与诊室血压差异"),
                "保留关联假设，未证实前不直接归因",
            ),
            SchemeLayer(
                "藏神", "晨峰、夜间血压、测量误差等具体问题",
                listOf("分时血压", "测量姿势与袖带", "症状与用药时间"),
                "形成测量、限盐、复诊与升级的具体动作",
            ),
        ),
        domains = listOf(
            domain(
                "H", "人文神识",
                listOf("压力与睡眠", "服药依从", "测量焦虑"),
                listOf("依从性自评", "睡眠时长", "PHQ-9/GAD-7（按需）"),
                "依从性稳定、睡眠与情绪可管理；目标由医师设定",
                "每周复盘",
                listOf("服药提醒", "压力与睡眠支持", "测量焦虑脱敏"),
            ),
            domain(
                "D", "饮食摄入",
                listOf("盐摄入", "外卖与腌制食品", "饮酒"),
                listOf("盐摄入估算", "饮酒频次", "外卖次数"),
                "盐摄入逐步接近 5 g/日；饮酒限制，按个体情况调整",
                "3 天饮食记录 + 每周复盘",
                listOf("限盐勺", "低钠调味替代", "外卖减盐策略"),
            ),
            domain(
                "E", "环境参数",
                listOf("家庭测量环境", "袖带与设备", "测量时间"),
                listOf("测量姿势合格率", "早晚测量完成率"),
                "静坐 5 分钟后测量，袖带合适，早晚固定时间",
                "每日早晚",
                listOf("测量示范", "设备核对", "记录模板"),
            ),
            domain(
                "B", "生理生化",
                listOf("家庭血压", "心率与体重", "血脂/肾功能"),
                listOf("家庭血压", "静息心率", "体重", "腰围", "尿微量白蛋白"),
                "家庭血压目标由医师个体化设定；不自行停药",
                "血压每日，体重每周，化验按医嘱",
                listOf("7 天血压记录", "体重与腰围", "按医嘱复查"),
            ),
        ),
        methods = listOf(
            method(
                "养正", "主法",
                "限盐、体重、活动与睡眠是血压管理的基础动作",
                listOf("限盐与低钠调味", "每周 150 分钟中等强度活动", "体重与腰围管理"),
            ),
            method(
                "安神", "协同",
                "睡眠与压力会影响血压波动与依从性",
                listOf("睡眠节律", "呼吸放松", "打鼾/憋醒转介"),
            ),
            method(
                "解郁", "协同",
                "识别测量焦虑与长期服药抵触",
                listOf("测量焦虑脱敏", "服药信念沟通", "情绪高风险转介"),
            ),
            method(
                "开窍", "协同",
                "让患者理解家庭血压、白大衣效应与设备边界",
                listOf("正确测量教育", "设备数据边界", "不自行加减药"),
            ),
            method(
                "定志", "协同",
                "用固定测量与复盘节律替代临时冲刺",
                listOf("早晚测量打卡", "每周复盘", "复诊前整理记录"),
            ),
        ),
        stages = listOf(
            stage(
                "资料准备", "补齐 7 天家庭血压与靶器官资料",
                listOf("血压记录完整", "用药清单完整", "化验补齐或标注待补"),
            ),
            stage(
                "稳态评估", "完成三层与 HDEB 评估",
                listOf("风险分层", "四域缺口明确"),
            ),
            stage(
                "方案启动", "启动限盐、测量与活动处方",
                listOf("测量示范完成", "限盐开始"),
            ),
            stage(
                "强化调整", "第 2 周复盘依从性与测量质量",
                listOf("家庭血压趋势", "依从性复盘"),
            ),
            stage(
                "巩固", "血压稳定并处理复发因素",
                listOf("连续 4 周记录稳定", "复诊计划确定"),
            ),
            stage(
                "家庭维持", "转为家庭日常监测",
                listOf("家庭成员会测量", "异常升级路径明确"),
            ),
        ),
        workflow = SchemeWorkflow(
            firstVisit = listOf(
                "首诊 20 分钟：病史、用药、靶器官与红旗",
                "现场教会家庭血压测量并核对袖带",
                "开 7 天血压记录与 3 天饮食记录",
            ),
            followUp = listOf(
                "第 1 周：测量质量与记录复核",
                "第 2 周：限盐/活动/依从性复盘",
                "第 4—8 周：按医师安排复诊，评估是否需调整药物",
            ),
            redFlags = listOf(
                "血压 ≥ 180/110 或胸痛、言语不清、单侧无力 → 急诊",
                "家庭血压持续高于目标且伴症状 → 提前复诊",
                "疑似继发性高血压或肾功能恶化 → 专科评估",
            ),
            nursing = listOf(
                "早晚血压",
                "限盐",
                "每周体重",
                "按医嘱服药",
                "复诊前整理记录",
            ),
        ),
        pearl = listOf(
            "7 天家庭血压完成率 ≥ 70% 才做趋势判断",
            "每次复诊核对测量姿势、袖带与设备",
            "药物调整必须由医师完成并留痕",
            "靶器官检查缺失只标待补，不推断正常",
        ),
    )

}
