package com.vellatra.doctor.data

// This file holds one part of the ClinicalSchemeLibrary class: the builder for the
// obesity (overweight) clinical scheme, with its positioning, layers, domains,
// methods, stages, workflow and red lines. The helpers it calls are declared in other parts:
//   private fun method(name: String, role: String, rationale: String, actions: List<String>): SchemeMethod
//   private fun domain(code: String, name: String, required: List<String>, metrics: List<String>, target: String, frequency: String, actions: List<String>): SchemeDomain
//   private fun stage(name: String, goal: String, exit: List<String>): SchemeStage

class ClinicalSchemeLibrary {
    /**
     * Every argument is positional and most are plain strings, so swapping two of them still
     * compiles but puts text in the wrong field. The data is also cross-linked by hand: the stage
     * "稳态评估" expects exactly the three SchemeLayer entries and the four domains H, D, E and B,
     * whose codes spell out "HDEB". The 5%—10% target appears in both the positioning and domain
     * B. The week-4 review in "强化调整" matches the week-4 follow-up in the workflow. Editing one of
     * these means editing its partner. Each call builds a new ClinicalScheme.
     */
    private fun obesity(): ClinicalScheme = ClinicalScheme(
        "cond-601",
        "MET-01",
        "超重 / 肥胖",
        "代谢内分泌",
        "深度框架 · 待机构复核",
        SchemePositioning(
            listOf("BMI 达到超重/肥胖范围，或腰围超标", "愿意进行饮食、活动与体重记录", "无进食障碍急性期"),
            listOf("疑似内分泌性肥胖、快速消瘦、明显水肿", "妊娠、严重心肝肾功能不全", "暴食/催吐等进食障碍需专科"),
            "以 5%—10% 体重下降为常见管理目标，改善腰围与代谢风险；具体目标由医师设定。",
            listOf("体重、身高、BMI、腰围", "血压、血糖、血脂、尿酸、肝功", "7 天饮食与活动记录", "睡眠、情绪与进食行为")
        ),
        listOf(
            SchemeLayer("总神", "体重、代谢风险与执行负担的整体判断", listOf("BMI/腰围", "代谢指标", "睡眠与情绪"), "确定先减重、先稳代谢还是先处理进食行为"),
            SchemeLayer("轴神", "能量摄入 ↔ 活动不足；情绪性进食 ↔ 体重反弹", listOf("饮食记录", "活动步数", "进食触发"), "保留假设与反证，不把肥胖简单归因于意志"),
            SchemeLayer("藏神", "夜宵、含糖饮料、久坐与周末失控", listOf("饮食日记", "步数", "体重趋势"), "形成可执行的环境与行为动作")
        ),
        listOf(
            domain("H", "人文神识", listOf("进食情绪", "体重污名", "执行信心"), listOf("情绪性进食频次", "暴食次数"), "减少情绪性进食与羞耻感，建立支持", "每周复盘", listOf("进食触发记录", "支持性沟通", "进食障碍转介")),
            domain("D", "饮食摄入", listOf("总能量与份量", "含糖饮料/夜宵", "外食与应酬"), listOf("主食份量", "含糖饮料", "夜宵次数"), "建立可持续的能量缺口，不极端节食", "3 天记录 + 每周复盘", listOf("餐盘法", "饮料替换", "应酬预案")),
            domain("E", "环境参数", listOf("家庭食物环境", "工作久坐", "运动条件"), listOf("零食可见度", "久坐时长", "步数"), "减少高能量食物暴露，增加日常活动", "每周复盘", listOf("食物整理", "站立/步行", "运动路线")),
            domain("B", "生理生化", listOf("体重腰围", "血压血糖血脂", "睡眠"), listOf("体重", "腰围", "BMI", "血压", "血糖", "血脂"), "体重下降 5%—10%；具体目标由医师设定", "体重每周，代谢指标按医嘱", listOf("每周称重", "腰围", "按医嘱复查"))
        ),
        listOf(
            method("养正", "主法", "饮食结构与日常活动是体重管理的基础", listOf("餐盘法", "含糖饮料替换", "每周 150 分钟活动")),
            method("定志", "协同", "用记录、称重与复盘形成节律", listOf("每周称重", "饮食记录", "每周复盘")),
            method("解郁", "协同", "处理情绪性进食与体重污名", listOf("触发记录", "支持性沟通", "进食障碍转介")),
            method("开窍", "协同", "理解能量平衡、体重波动与平台期", listOf("食物标签", "体重波动教育", "不极端节食")),
            method("安神", "协同", "睡眠不足会增加食欲与体重反弹", listOf("固定作息", "睡眠筛查", "睡前放松"))
        ),
        listOf(
            stage("资料准备", "补齐体重、腰围与饮食活动记录", listOf("基线体重", "饮食记录", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动饮食、活动与称重节律", listOf("餐盘法", "称重计划")),
            stage("强化调整", "第 4 周复盘体重与执行", listOf("体重趋势", "记录依从性")),
            stage("巩固", "形成可维持的饮食与活动节律", listOf("连续 4 周执行", "平台期预案")),
            stage("家庭维持", "家庭共同执行食物与活动环境", listOf("家庭支持", "随访节点"))
        ),
        SchemeWorkflow(
            listOf("首诊 25 分钟：体重史、饮食、活动与进食行为", "开 3 天饮食记录与每周称重", "排除进食障碍与内分泌线索"),
            listOf("第 2 周：饮食记录与饮料/夜宵复盘", "第 4 周：体重、腰围与活动复盘", "第 12 周：代谢指标复查与目标调整"),
            listOf("快速消瘦、水肿或内分泌线索 → 专科", "暴食/催吐/明显抑郁 → 进食障碍或精神科", "血压/血糖显著异常 → 相应专科"),
            listOf("每周称重", "饮食记录", "餐后步行", "含糖饮料替换", "每周复盘")
        ),
        listOf("体重与腰围记录完整", "不以单次体重判断成败", "进食障碍线索必须转介", "不推荐极端节食或未批准药物")
    )

}
