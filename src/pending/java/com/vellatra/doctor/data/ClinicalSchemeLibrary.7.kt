package com.vellatra.doctor.data

/**
 * Holds the fixed clinical scheme definitions. Each builder constructs a new ClinicalScheme on
 * every call, so callers never share one instance.
 */
object ClinicalSchemeLibrary {

    // Central obesity / metabolic syndrome scheme
    private fun metabolicSyndrome(): ClinicalScheme {
        // Arguments are positional and the first five are plain strings, so reordering
        // ClinicalScheme's parameters would silently swap these texts without a compile error. The
        // domain codes H, D, E and B must stay in step with the "HDEB" wording in the second
        // stage, and the three layers with its "三层" wording. Every target is left to the
        // physician, and the closing rules keep each indicator recorded separately rather than
        // merged into one health score.
        return ClinicalScheme(
            "cond-602",
            "MET-02",
            "中心性肥胖 / 代谢综合征",
            "代谢内分泌",
            "深度框架 · 待机构复核",
            SchemePositioning(
                listOf(
                    "腹型肥胖合并血压、血糖、血脂或尿酸异常",
                    "愿意进行多指标协同管理",
                    "无急性心脑血管事件"
                ),
                listOf(
                    "胸痛、卒中征象、严重高血糖或急性并发症",
                    "妊娠、严重肝肾功能不全",
                    "需住院或专科强化治疗"
                ),
                "优先处理血压与血糖风险，同时改善腰围、血脂与生活方式；目标由医师设定。",
                listOf(
                    "腰围、BMI、血压",
                    "空腹/餐后血糖、HbA1c",
                    "血脂、尿酸、肝肾功能",
                    "7 天饮食活动与睡眠记录"
                )
            ),
            listOf(
                SchemeLayer("总神", "多代谢风险的整体负担与优先级", listOf("腰围", "血压血糖血脂", "靶器官风险"), "确定先处理血压、血糖还是体重"),
                SchemeLayer("轴神", "腹型肥胖 ↔ 胰岛素抵抗 ↔ 血压/血脂异常", listOf("腰围趋势", "血糖血脂", "饮食活动"), "保留关联假设，不把多指标异常简单归因"),
                SchemeLayer("藏神", "夜宵、久坐、应酬与漏服等具体问题", listOf("饮食日记", "步数", "用药记录"), "形成可执行的多指标管理动作")
            ),
            listOf(
                domain("H", "人文神识", listOf("多病负担", "依从性", "情绪"), listOf("依从性自评", "睡眠时长"), "减少多病管理疲劳，建立可执行优先级", "每周复盘", listOf("优先级沟通", "服药提醒", "情绪支持")),
                domain("D", "饮食摄入", listOf("盐、糖、酒与总能量", "外食与夜宵"), listOf("盐摄入估算", "含糖饮料", "饮酒频次"), "限盐、减少含糖饮料与酒精，控制总能量", "3 天记录 + 每周复盘", listOf("限盐", "饮料替换", "应酬预案")),
                domain("E", "环境参数", listOf("家庭食物环境", "久坐与运动条件", "血压测量环境"), listOf("步数", "久坐时长", "测量完成率"), "建立活动与家庭监测环境", "每周复盘", listOf("步行路线", "家庭监测", "食物整理")),
                domain("B", "生理生化", listOf("腰围体重", "血压血糖", "血脂尿酸"), listOf("腰围", "体重", "血压", "空腹血糖", "HbA1c", "TG/HDL", "尿酸"), "多指标目标由医师分别设定；不自行停药", "血压每日/体重每周/化验按医嘱", listOf("家庭血压", "体重腰围", "按医嘱复查"))
            ),
            listOf(
                method("养正", "主法", "限盐、饮食结构、活动与体重是多指标共同基础", listOf("限盐", "餐盘法", "每周 150 分钟活动")),
                method("定志", "协同", "用固定监测与复盘管理多病负担", listOf("家庭血压", "体重记录", "每周复盘")),
                method("解郁", "协同", "处理多病管理疲劳与情绪性进食", listOf("优先级沟通", "进食触发记录", "高风险转介")),
                method("开窍", "协同", "理解多指标关系与药物边界", listOf("指标教育", "不自行停药", "设备数据边界")),
                method("安神", "协同", "睡眠与压力影响血压血糖", listOf("固定作息", "睡眠筛查", "压力管理"))
            ),
            listOf(
                stage("资料准备", "补齐多代谢指标与生活方式记录", listOf("腰围血压", "血糖血脂", "饮食活动")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "先处理最危险指标并启动生活方式", listOf("优先级确定", "家庭监测")),
                stage("强化调整", "第 2—4 周复盘多指标与依从", listOf("血压血糖趋势", "依从性")),
                stage("巩固", "多指标稳定并完成复查", listOf("复查完成", "复发预案")),
                stage("家庭维持", "家庭共同执行监测与生活方式", listOf("家庭支持", "随访节点"))
            ),
            SchemeWorkflow(
                listOf("首诊 25 分钟：多指标、用药与靶器官风险", "确定先处理血压/血糖/体重的优先级", "开 7 天家庭血压与 3 天饮食记录"),
                listOf("第 1—2 周：家庭血压与依从复核", "第 4 周：体重、饮食与活动复盘", "第 12 周：血糖血脂复查与目标调整"),
                listOf("胸痛、卒中征象、严重高血糖 → 急诊", "血压/血糖持续异常 → 提前复诊或专科", "肾功能恶化或尿酸急性发作 → 专科"),
                listOf("家庭血压", "每周体重腰围", "限盐", "餐后步行", "按医嘱复查")
            ),
            listOf("多指标分别记录，不合成健康总分", "每次复诊核对用药与依从", "不自行停药或改药", "靶器官检查缺失标待补")
        )
    }

}
