package com.vellatra.doctor.data

// This file is an excerpt of ClinicalSchemeLibrary. It shows one builder function that assembles
// the cervical spine scheme from its positioning, layers, domains, methods, stages, workflow and doctor cautions.
// Members of the class used here but declared elsewhere:
//   private fun method(name: String, role: String, rationale: String, actions: List<String>): SchemeMethod
//   private fun domain(code: String, name: String, required: List<String>, metrics: List<String>, target: String, frequency: String, actions: List<String>): SchemeDomain
//   private fun stage(name: String, goal: String, exit: List<String>): SchemeStage
class ClinicalSchemeLibrary {

    /**
     * Builds a new scheme on every call from fixed literals. All arguments are positional, so
     * swapping two string or list arguments still compiles but fills the wrong field. The domain
     * codes H, D, E and B are the four named by "HDEB" in the second stage's goal, so renaming a
     * code breaks that match. Review weeks 2, 4 and 8 in the workflow line up with the fourth
     * stage's "第 2—4 周" window. The spinal-cord and trauma red flags appear three times: in the
     * positioning exclusions, the referral list and the first doctor caution, so change them
     * together.
     */
    private fun cervicalSpine(): ClinicalScheme = ClinicalScheme(
        "cond-650",
        "MSK-01",
        "颈型颈椎病",
        "骨关节运动",
        "深度框架 · 待机构复核",
        SchemePositioning(
            listOf(
                "颈肩疼痛或僵硬，无上肢放射痛与无力",
                "愿意调整工位、姿势并完成活动记录",
                "无外伤、发热或肿瘤史",
            ),
            listOf(
                "上肢放射痛、麻木或无力提示神经根受压",
                "行走不稳、大小便异常提示脊髓受压 → 急诊",
                "外伤后剧痛、发热或疑似感染",
                "眩晕伴神经症状需先排除中枢",
            ),
            "通过姿势管理、活动与颈肩训练缓解疼痛，减少复发；影像与治疗由医师决定。",
            listOf("颈痛评分、活动度与压痛点", "久坐时长、工位高度与屏幕位置", "睡眠枕具与睡姿", "红旗筛查与影像（按需）"),
        ),
        listOf(
            SchemeLayer("总神", "疼痛、功能受限与工作负荷的整体判断", listOf("颈痛评分", "活动度", "工作姿势"), "确定先调整工位、先训练，还是先转专科"),
            SchemeLayer("轴神", "久坐低头 ↔ 颈肩负荷；疼痛恐惧 ↔ 活动回避", listOf("久坐记录", "姿势照片", "疼痛日记"), "保留关联假设，不把疼痛简单归因于骨刺"),
            SchemeLayer("藏神", "屏幕高度、每小时活动与枕具等具体问题", listOf("工位记录", "活动提醒", "睡眠记录"), "形成工位调整、定时活动与训练动作"),
        ),
        listOf(
            domain("H", "人文神识", listOf("疼痛恐惧", "睡眠", "依从性"), listOf("疼痛评分", "睡眠时长"), "减少疼痛灾难化，恢复安全活动", "每周复盘", listOf("疼痛教育", "睡眠支持", "焦虑转介")),
            domain("D", "饮食摄入", listOf("体重", "蛋白摄入", "饮酒"), listOf("体重", "蛋白摄入", "饮酒频次"), "控制体重，保证蛋白摄入", "每周复盘", listOf("体重管理", "蛋白分配", "限酒")),
            domain("E", "环境参数", listOf("工位与屏幕", "久坐", "枕具"), listOf("屏幕高度", "久坐时长", "枕具合适度"), "屏幕平视、每小时活动、枕具合适", "每日记录", listOf("工位调整", "定时活动", "枕具更换")),
            domain("B", "生理生化", listOf("颈痛", "活动度", "肌力"), listOf("疼痛评分", "活动度", "握力"), "疼痛与功能目标由医师设定", "每周评估", listOf("颈肩训练", "活动度记录", "按医嘱复查")),
        ),
        listOf(
            method("定志", "主法", "每小时活动与姿势调整是颈型颈椎病的基础", listOf("每小时活动", "屏幕平视", "工位调整")),
            method("养正", "协同", "颈肩与肩背训练增强耐受", listOf("颈肩训练", "肩背力量", "规律步行")),
            method("开窍", "协同", "理解影像与症状不总一致，避免过度静养", listOf("影像解读", "避免过度静养", "训练教育")),
            method("解郁", "协同", "疼痛恐惧与回避会延长恢复", listOf("疼痛教育", "分级活动", "焦虑转介")),
            method("安神", "协同", "睡眠与枕具影响晨起症状", listOf("枕具调整", "睡前放松", "睡眠筛查")),
        ),
        listOf(
            stage("资料准备", "补齐疼痛、活动度与红旗筛查", listOf("颈痛评分", "红旗排除", "工位记录")),
            stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
            stage("方案启动", "启动工位调整与颈肩训练", listOf("工位调整", "训练计划")),
            stage("强化调整", "第 2—4 周复盘疼痛与活动", listOf("疼痛变化", "训练依从")),
            stage("巩固", "疼痛稳定并形成长期姿势节律", listOf("连续 4 周稳定", "复发预案")),
            stage("家庭维持", "家庭与同事支持工位与活动", listOf("家庭支持", "随访节点")),
        ),
        SchemeWorkflow(
            listOf("首诊 20 分钟：疼痛、活动度、红旗与工作姿势", "核对影像与既往治疗", "开颈痛与久坐记录"),
            listOf("第 2 周：工位与训练复盘", "第 4 周：疼痛、活动度与依从复盘", "第 8 周：评估是否需专科"),
            listOf("上肢无力或肌肉萎缩 → 骨科/神经科", "行走不稳、大小便异常 → 急诊", "外伤后剧痛或发热 → 急诊"),
            listOf("每小时活动", "颈肩训练", "调整屏幕高度", "颈痛记录", "按医嘱复查"),
        ),
        listOf("先排除脊髓与神经根红旗", "不推荐暴力推拿或牵引", "训练循序渐进", "影像缺失不推断病因"),
    )
}
