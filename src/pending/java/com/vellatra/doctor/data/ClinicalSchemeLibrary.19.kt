package com.vellatra.doctor.data

/**
 * Each scheme is built by a private function, so a new ClinicalScheme object is created on every
 * call.
 */
class ClinicalSchemeLibrary {

    /**
     * Arguments are positional, and most are plain string lists. Swapping two of them, such as the
     * inclusion and exclusion lists in SchemePositioning or the four SchemeWorkflow lists, still
     * compiles but mislabels the content. The domain codes H, D, E and B must stay in step with
     * the "HDEB" named in the 稳态评估 stage. Only one method is marked 主法, and the rest are 协同.
     */
    private fun chronicConstipation() = ClinicalScheme(
        "cond-636","GIT-06","慢性便秘","消化肝胆","深度框架 · 待机构复核",
        SchemePositioning(
            listOf(
                "排便少于每周 3 次，或费劲、干硬持续 3 个月以上",
                "无便血、黑便、体重下降等报警症状",
                "愿意完成饮水、纤维与排便记录"
            ),
            listOf(
                "便血、黑便、贫血或不明原因体重下降",
                "腹痛、呕吐、停止排便排气",
                "50 岁以上新发便秘需结肠镜评估",
                "妊娠期便秘需产科协同"
            ),
            "通过饮水、纤维、活动与排便节律改善排便；药物由医师决定。",
            listOf("排便日记：频次、Bristol 分型、费劲与不尽感","饮水、膳食纤维与活动量","阿片、钙剂、铁剂等可能致便秘药物","甲状腺功能与血糖（按需）")
        ),
        listOf(
            SchemeLayer("总神","排便模式、报警风险与生活方式的整体判断",listOf("排便日记","报警症状","用药清单"),"确定先补饮水纤维、先排查药物，还是先转消化科"),
            SchemeLayer("轴神","饮水不足/纤维不足/久坐 ↔ 便秘；焦虑与如厕习惯 ↔ 排便困难",listOf("饮水记录","纤维摄入","如厕习惯"),"保留关联假设，不把便秘简单归因于上火"),
            SchemeLayer("藏神","饮水、纤维、活动与定时排便等具体行为",listOf("饮水打卡","饮食记录","步数"),"形成饮水、纤维与定时排便动作")
        ),
        listOf(
            domain("H","人文神识",listOf("排便焦虑","如厕习惯","依从性"),listOf("排便焦虑","依从性自评"),"减少排便焦虑，建立放松的如厕节律","每周复盘",listOf("排便教育","如厕放松","焦虑转介")),
            domain("D","饮食摄入",listOf("饮水量","膳食纤维","油脂与主食"),listOf("饮水量","蔬果全谷份量","油脂摄入"),"逐步增加饮水与纤维，避免突然大量增加","3 天记录 + 每周复盘",listOf("饮水打卡","全谷蔬果","适量油脂")),
            domain("E","环境参数",listOf("如厕环境","久坐","活动条件"),listOf("如厕时间","久坐时长","步数"),"固定如厕时间，减少久坐","每日记录",listOf("定时如厕","久坐打断","步行计划")),
            domain("B","生理生化",listOf("排便频次","Bristol 分型","腹胀"),listOf("排便频次","Bristol 分型","腹胀评分"),"排便目标由医师设定；不长期依赖刺激性泻药","每日记录，复诊复盘",listOf("排便日记","按医嘱用药","不自行加量"))
        ),
        listOf(
            method("定志","主法","固定如厕时间与每日记录形成排便节律",listOf("定时如厕","排便日记","每周复盘")),
            method("养正","协同","饮水、纤维与活动是排便管理基础",listOf("足量饮水","全谷蔬果","规律步行")),
            method("开窍","协同","理解便秘分型、泻药与报警症状",listOf("便秘教育","泻药边界","报警症状识别")),
            method("解郁","协同","排便焦虑与压力会加重症状",listOf("如厕放松","压力管理","焦虑转介")),
            method("安神","协同","睡眠与作息影响排便节律",listOf("固定作息","晨起饮水","睡眠筛查"))
        ),
        listOf(
            stage("资料准备","补齐排便日记与报警症状筛查",listOf("排便日记","用药清单","红旗排除")),
            stage("稳态评估","完成三层与 HDEB 评估",listOf("风险分层","四域缺口")),
            stage("方案启动","启动饮水、纤维与定时如厕",listOf("饮水目标","如厕时间")),
            stage("强化调整","第 2—4 周复盘排便与依从",listOf("排便频次","Bristol 变化")),
            stage("巩固","排便稳定并减少泻药依赖",listOf("连续 4 周稳定","长期计划")),
            stage("家庭维持","家庭共同执行饮食与如厕环境",listOf("家庭支持","随访节点"))
        ),
        SchemeWorkflow(
            listOf("首诊 20 分钟：排便史、报警症状与用药","核对致便秘药物","开 2 周排便日记与饮水记录"),
            listOf("第 2 周：排便日记与饮水复盘","第 4 周：纤维、活动与如厕节律复盘","复查节点：按医嘱"),
            listOf("便血、黑便或体重下降 → 消化科","腹痛呕吐、停止排便排气 → 急诊","50 岁以上新发便秘 → 结肠镜评估"),
            listOf("足量饮水","全谷蔬果","定时如厕","排便记录","规律步行")
        ),
        listOf("不长期自行使用刺激性泻药","报警症状必须转诊","纤维增加需循序渐进","排便日记至少 2 周")
    )

}
