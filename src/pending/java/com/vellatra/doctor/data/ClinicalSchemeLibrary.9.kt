package com.vellatra.doctor.data

class ClinicalSchemeLibrary {

    /**
     * The domain keys H, D, E and B spell the "HDEB" named in the second stage's text. The week-8
     * stage, the week-8 follow-up and the 8–12 week lipid recheck all point to the same
     * checkpoint. Change these together, or the texts will disagree.
     */
    private fun dyslipidemia(): ClinicalScheme {
        // Every argument is positional, so the order must follow ClinicalScheme's parameters. The
        // five leading strings share one type, so swapping any two still compiles and only shows
        // up as misplaced text.
        return ClinicalScheme(
            "cond-604",
            "MET-04",
            "血脂异常",
            "代谢内分泌",
            "深度框架 · 待机构复核",
            SchemePositioning(
                listOf(
                    "LDL-C 或甘油三酯升高，无急性胰腺炎与 ASCVD 急性事件",
                    "愿意完成饮食、活动与体重记录",
                    "无严重肝肾功能异常与未控制的甲状腺疾病"
                ),
                listOf(
                    "甘油三酯显著升高需先防急性胰腺炎",
                    "妊娠、哺乳期或计划妊娠",
                    "疑似家族性高胆固醇血症需专科",
                    "疑似他汀相关肌病或严重肝损"
                ),
                "通过脂肪结构、膳食纤维、活动与体重管理改善血脂；是否用药由医师按危险分层决定。",
                listOf(
                    "血脂四项：LDL-C、TG、HDL-C、TC",
                    "肝功与 CK（如已用药）",
                    "血压、血糖、体重、腰围",
                    "ASCVD 危险分层与家族史",
                    "饮食脂肪结构、饮酒与外食频次"
                )
            ),
            listOf(
                SchemeLayer("总神", "血脂水平、ASCVD 风险与执行负担的整体判断", listOf("血脂四项", "危险分层", "代谢共病"), "确定先处理 LDL-C、先降甘油三酯，还是先减重"),
                SchemeLayer("轴神", "反式脂肪/油炸 ↔ LDL-C；酒精与精制碳水 ↔ 甘油三酯", listOf("饮食脂肪记录", "饮酒", "体重腰围"), "保留假设与反证，不把单次血脂归因于某一餐"),
                SchemeLayer("藏神", "油炸外卖、加工肉、膳食纤维不足与久坐", listOf("外食记录", "步数", "体重趋势"), "形成可执行的替代与活动动作")
            ),
            listOf(
                domain("H", "人文神识", listOf("长期用药顾虑", "家族史焦虑", "依从性"), listOf("用药顾虑", "依从性自评"), "能理解分层风险与用药必要性；由医师沟通", "每周复盘", listOf("风险沟通", "用药顾虑记录", "焦虑转介")),
                domain("D", "饮食摄入", listOf("油炸与反式脂肪", "红肉与加工肉", "膳食纤维", "饮酒"), listOf("油炸次数", "蔬菜/全谷份量", "饮酒频次"), "减少反式脂肪与加工肉，增加可溶性纤维，限酒；目标由医师设定", "3 天记录 + 每周复盘", listOf("烹调方式替换", "全谷与豆类", "外食选择")),
                domain("E", "环境参数", listOf("外卖与外食", "久坐", "运动条件"), listOf("外卖次数", "步数", "久坐时长"), "减少高油外食暴露，建立规律活动条件", "每周复盘", listOf("外食选择", "久坐打断", "步行计划")),
                domain("B", "生理生化", listOf("LDL-C", "甘油三酯", "肝功/CK", "体重"), listOf("LDL-C", "TG", "HDL-C", "体重", "肝功"), "LDL-C 目标按危险分层由医师设定；不自行停药", "血脂 8—12 周复查，肝功按医嘱", listOf("按医嘱复查", "肌痛记录", "不自行停药"))
            ),
            listOf(
                method("养正", "主法", "脂肪结构、纤维、活动与体重是血脂管理的基础", listOf("减少油炸与加工肉", "增加全谷豆类", "每周 150 分钟活动")),
                method("定志", "协同", "用外食选择与复查节律形成长期执行", listOf("外食预案", "每周复盘", "复查提醒")),
                method("开窍", "协同", "理解 LDL-C、甘油三酯与危险分层的差异", listOf("血脂教育", "报告解读", "不自行停药")),
                method("解郁", "协同", "处理长期用药顾虑与饮食限制疲劳", listOf("用药顾虑沟通", "执行障碍记录", "高风险转介")),
                method("安神", "协同", "睡眠不足与压力会影响饮食选择与代谢", listOf("固定作息", "压力管理", "睡眠筛查"))
            ),
            listOf(
                stage("资料准备", "补齐血脂四项、肝功与危险分层", listOf("血脂报告", "危险分层", "红旗排除")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "启动脂肪替换与活动处方", listOf("烹调替换", "活动计划")),
                stage("强化调整", "第 8 周复盘饮食、活动与体重", listOf("执行率", "体重趋势")),
                stage("巩固", "血脂趋势稳定并明确复查节点", listOf("复查完成", "长期计划")),
                stage("家庭维持", "家庭共同执行烹调与活动改变", listOf("家庭支持", "随访节点"))
            ),
            SchemeWorkflow(
                listOf("首诊 20 分钟：血脂、危险分层、用药与家族史", "核对饮食脂肪结构与饮酒", "开 3 天饮食记录与活动计划"),
                listOf("第 2 周：外食与烹调替换复盘", "第 8 周：体重、活动与血脂复查", "第 12 周：由医师评估是否调整用药"),
                listOf("胸痛、卒中征象 → 急诊", "剧烈腹痛疑胰腺炎 → 急诊", "肌痛伴酱油色尿 → 立即就医评估"),
                listOf("饮食记录", "外食选择", "每周活动", "体重记录", "按医嘱复查")
            ),
            listOf("血脂报告须含 LDL-C 与 TG，缺失标待补", "不自行停用或调整降脂药", "肌痛与肝功异常必须留痕", "目标值按危险分层由医师设定")
        )
    }
}
