package com.vellatra.doctor.data

/**
 * Kotlin object holding static clinical scheme data. osahs() has an expression body rather than
 * being a stored val, so every call builds a new ClinicalScheme. The entries are tied together
 * only by their text. The "稳态评估" stage cites three layers and HDEB, which match the three
 * SchemeLayer entries and the H, D, E, B domain keys. The week-4 review appears in both the stages
 * and the workflow. The "不以鼾声大小判断严重度" rule repeats across a layer, a method and the guardrails.
 * Changing one of these means editing the matching text elsewhere by hand.
 */
object ClinicalSchemeLibrary {

    /** Builds the OSAHS scheme entry: positioning, layers, domains, methods, stages, workflow and guardrails. */
    private fun osahs() = ClinicalScheme(
        conditionId = "cond-630", code = "ENT-09", conditionName = "阻塞性睡眠呼吸暂停（OSAHS）",
        collectionName = "呼吸耳鼻喉", directionName = "深度框架 · 待机构复核",
        positioning = SchemePositioning(
            listOf("打鼾伴日间嗜睡，或睡眠监测提示轻中度 OSAHS", "愿意进行体重、睡姿与嗜睡记录", "无急性呼吸衰竭或需住院的严重合并症"),
            listOf("夜间严重低氧、心律失常或高危作业嗜睡需专科", "疑似中枢性睡眠呼吸暂停或复杂共病", "未控制的严重心衰、慢阻肺", "妊娠期需睡眠专科与产科协同"),
            "以体重、睡姿与监测降低呼吸暂停负荷，改善日间嗜睡；CPAP/矫治器由睡眠专科决定。",
            listOf("睡眠监测 AHI、最低血氧与体位分布", "Epworth 嗜睡评分与驾驶/高危作业情况", "体重、BMI、颈围、腰围", "血压、血糖、血脂与饮酒/镇静药", "鼻塞、过敏性鼻炎与颌面结构线索")
        ),
        layers = listOf(
            SchemeLayer("总神", "呼吸暂停负荷、日间功能与心血管风险的整体判断", listOf("AHI/血氧", "Epworth", "血压与代谢"), "确定先减重、先纠正睡姿，还是先转专科治疗"),
            SchemeLayer("轴神", "腹型肥胖/饮酒/仰卧 ↔ 气道塌陷；鼻塞 ↔ 张口呼吸", listOf("体重颈围", "饮酒与睡姿", "鼻塞记录"), "保留假设与反证，不以鼾声大小判断严重度"),
            SchemeLayer("藏神", "侧卧、减重、鼻塞与酒精等具体问题", listOf("侧卧比例", "体重趋势", "饮酒记录"), "形成侧卧、减重与鼻腔护理动作")
        ),
        domains = listOf(
            domain("H", "人文神识", listOf("日间嗜睡与驾驶风险", "治疗依从", "情绪"), listOf("Epworth", "依从性自评"),
                "避免疲劳驾驶，建立治疗信心", "每周复盘",
                listOf("驾驶安全沟通", "依从支持", "情绪转介")),
            domain("D", "饮食摄入", listOf("饮酒", "晚餐时间与份量", "总能量"), listOf("饮酒频次", "晚餐至入睡间隔", "体重"),
                "睡前避免酒精与大量进食，控制总能量", "3 天记录 + 每周复盘",
                listOf("戒酒或限酒", "晚餐前移", "餐盘法")),
            domain("E", "环境参数", listOf("睡姿", "卧室与寝具", "鼻塞与过敏原"), listOf("侧卧比例", "鼻塞评分", "卧室环境"),
                "侧卧睡眠、保持鼻腔通畅、减少过敏原", "每晚记录",
                listOf("侧卧辅助", "鼻腔清洗", "除螨通风")),
            domain("B", "生理生化", listOf("AHI/血氧", "体重颈围", "血压"), listOf("AHI", "最低血氧", "体重", "颈围", "血压"),
                "AHI 与体重目标由睡眠专科/医师设定", "体重每周，睡眠监测按专科",
                listOf("按专科复查", "体重记录", "血压监测"))
        ),
        methods = listOf(
            method("定志", "主法", "侧卧与固定监测节律可降低体位性呼吸暂停", listOf("侧卧睡眠", "睡眠记录", "每周复盘")),
            method("养正", "协同", "减重与活动是 OSAHS 的长期基础", listOf("体重管理", "规律活动", "戒酒")),
            method("开窍", "协同", "理解 AHI、血氧与 CPAP/矫治器边界", listOf("监测报告解读", "治疗方式认知", "不凭鼾声判断")),
            method("解郁", "协同", "嗜睡与治疗依从会带来挫败与焦虑", listOf("驾驶安全沟通", "依从支持", "高风险转介")),
            method("安神", "协同", "睡眠卫生与作息影响日间嗜睡", listOf("固定作息", "睡前放松", "午睡上限"))
        ),
        stages = listOf(
            stage("资料准备", "补齐睡眠监测、嗜睡评分与体重", listOf("AHI/血氧", "Epworth", "红旗排除")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动侧卧、减重与鼻腔护理", listOf("侧卧方案", "体重计划")),
            stage("强化调整", "第 4 周复盘嗜睡、体重与依从", listOf("Epworth 变化", "体重趋势")),
            stage("巩固", "嗜睡稳定并明确专科随访", listOf("复查完成", "长期计划")),
            stage("家庭维持", "家庭支持侧卧与体重管理", listOf("家庭支持", "随访节点"))
        ),
        workflow = SchemeWorkflow(
            listOf("首诊 25 分钟：打鼾、嗜睡、驾驶与共病", "核对睡眠监测与体重颈围", "开睡眠与体重记录，评估专科转诊"),
            listOf("第 2 周：侧卧与饮酒复盘", "第 4 周：体重、Epworth 与依从复盘", "第 12 周：按专科安排复查"),
            listOf("夜间憋醒、严重嗜睡或驾驶中打瞌睡 → 睡眠专科", "血压难以控制或心律失常 → 心内科", "儿童、妊娠或颌面异常 → 专科"),
            listOf("侧卧睡眠", "每周体重", "戒酒或限酒", "睡眠记录", "避免疲劳驾驶")
        ),
        guardrails = listOf("不以鼾声大小判断严重度", "高危作业与驾驶嗜睡必须留痕", "CPAP/矫治器由专科决定", "体重与 AHI 复查按专科节点")
    )

}
