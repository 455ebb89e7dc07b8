package com.vellatra.doctor.data

/**
 * Holds clinical schemes as literal data. In the prediabetes scheme, the second stage asks for a
 * "three layers and HDEB" assessment, so the three layers and the domain codes H, D, E and B need
 * to stay in step with that text. The scheme is labelled as a framework awaiting institutional
 * review. Figures such as a 5%–7% weight loss or a 70% record completion rate are given as common
 * targets; the text leaves individual targets and medication changes to the physician.
 */
class ClinicalSchemeLibrary {
    // Prediabetes scheme: positioning, layers, domains, methods, stages and workflow.
    private fun prediabetes() = ClinicalScheme(
        "cond-502", "GLU-01", "糖代谢管理路径（糖尿病前期）", "代谢内分泌", "深度框架 · 待机构复核",
        SchemePositioning(
            listOf("空腹血糖受损、糖耐量减低或 HbA1c 处于糖尿病前期范围", "无妊娠、无 1 型糖尿病或急性代谢紊乱", "愿意完成饮食与活动记录"),
            listOf("已确诊糖尿病需按糖尿病路径管理", "妊娠期高血糖、严重肝肾功能异常", "进食障碍、近期明显体重下降或消耗性疾病"),
            "通过体重、饮食与活动管理改善血糖趋势，目标区间由医师个体化设定。",
            listOf("空腹血糖、餐后 2 小时血糖或 OGTT、HbA1c", "血脂、尿酸、肝肾功能", "体重、腰围、血压", "7 天饮食与活动记录"),
        ),
        listOf(
            SchemeLayer("总神", "血糖趋势、体重与生活方式负担的整体判断", listOf("血糖与 HbA1c", "体重腰围", "饮食活动记录"), "确定先减重、先稳餐后血糖，还是先处理睡眠与情绪性进食"),
            SchemeLayer("轴神", "胰岛素抵抗 ↔ 腹型肥胖；情绪性进食 ↔ 血糖波动", listOf("腰围与体重趋势", "进食触发记录", "餐后血糖"), "保留假设与反证，不把单次血糖归因于某一种食物"),
            SchemeLayer("藏神", "主食结构、餐后活动、夜宵与含糖饮料", listOf("3 天饮食记录", "餐后 2 小时血糖", "活动步数"), "形成可执行的主食替换、餐后步行与记录任务"),
        ),
        listOf(
            domain("H", "人文神识", listOf("进食情绪", "疾病认知", "执行信心"), listOf("情绪性进食频次", "依从性自评"), "减少情绪性进食，建立可坚持的节律", "每周复盘", listOf("进食触发记录", "替代行为", "必要转介")),
            domain("D", "饮食摄入", listOf("主食结构与份量", "含糖饮料", "夜宵与外卖"), listOf("主食份量", "含糖饮料频次", "夜宵次数"), "主食定量、减少含糖饮料与夜宵；按个体耐受调整", "3 天记录 + 每周复盘", listOf("主食替换", "餐盘法", "外卖选择策略")),
            domain("E", "环境参数", listOf("家庭食物环境", "工作餐与应酬", "运动条件"), listOf("家中含糖零食可见度", "应酬频次"), "减少高糖零食暴露，建立可执行的餐后活动环境", "每周复盘", listOf("家庭食物整理", "应酬预案", "步行路线")),
            domain("B", "生理生化", listOf("血糖", "体重腰围", "血脂/肝肾功能"), listOf("空腹血糖", "餐后 2h 血糖", "HbA1c", "体重", "腰围"), "体重下降 5%—7% 为常见管理目标；具体目标由医师设定", "体重每周，血糖按医嘱，HbA1c 3—6 个月", listOf("体重记录", "按医嘱复查", "不自行停药")),
        ),
        listOf(
            method("养正", "主法", "饮食结构与活动是糖代谢管理的基础", listOf("主食定量与替换", "餐后步行 10—15 分钟", "每周 150 分钟活动")),
            method("定志", "协同", "用记录与每周复盘形成可持续节律", listOf("饮食记录", "体重打卡", "每周复盘")),
            method("解郁", "协同", "处理情绪性进食与疾病焦虑", listOf("触发记录", "替代行为", "高风险转介")),
            method("开窍", "协同", "理解血糖单位、监测时点与数据边界", listOf("血糖监测教育", "食物与血糖关系", "不迷信单次数据")),
            method("安神", "协同", "睡眠不足会影响食欲与血糖", listOf("固定作息", "打鼾/憋醒转介", "睡前放松")),
        ),
        listOf(
            stage("资料准备", "补齐血糖、体重与饮食记录", listOf("基线指标", "饮食记录", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动饮食与餐后活动处方", listOf("主食定量", "餐后步行")),
            stage("强化调整", "第 4 周复盘体重与餐后血糖", listOf("体重趋势", "记录依从性")),
            stage("巩固", "形成稳定饮食与活动节律", listOf("连续 4 周执行", "复查计划")),
            stage("家庭维持", "家庭共同执行饮食与活动", listOf("家庭支持", "随访节点")),
        ),
        SchemeWorkflow(
            listOf("首诊 20 分钟：血糖、体重、饮食与家族史", "开 3 天饮食记录与每周体重记录", "说明糖尿病前期的可逆窗口与复查节点"),
            listOf("第 2 周：饮食记录复盘与主食定量", "第 4 周：体重、腰围与餐后血糖复盘", "第 12 周：复查 HbA1c/OGTT，由医师评估"),
            listOf("血糖显著升高或出现酮症、明显口渴多尿 → 提前复诊", "反复低血糖 → 复核用药与饮食", "妊娠或计划妊娠 → 转专科"),
            listOf("主食定量", "餐后步行", "每周体重", "饮食记录", "按医嘱复查"),
            listOf("体重与腰围记录完成率 ≥ 70%", "每次复诊复核含糖饮料、夜宵与活动", "不以单次指尖血糖判断疗效", "药物调整由医师完成并留痕"),
        ),
    )

}
