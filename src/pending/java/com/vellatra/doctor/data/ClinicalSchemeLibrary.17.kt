package com.vellatra.doctor.data

class ClinicalSchemeLibrary {
    private fun allergicRhinitis(): ClinicalScheme {
        // The four domain codes H, D, E and B spell out the "HDEB" assessment named in the second
        // stage, and the three SchemeLayer entries match its "三层". Renaming, adding or reordering
        // a domain or layer means editing that stage text too.
        val domains = listOf(
            domain("H", "人文神识", listOf("睡眠与注意力", "长期困扰", "依从性"), listOf("睡眠时长", "症状困扰", "依从性自评"), "减少症状对睡眠与工作的影响", "每周复盘", listOf("支持性沟通", "睡眠管理", "焦虑转介")),
            domain("D", "饮食摄入", listOf("诱发食物", "饮酒", "饮水"), listOf("诱发食物记录", "饮酒频次", "饮水量"), "回避明确诱发食物，减少酒精", "3 天记录 + 每周复盘", listOf("饮食日记", "诱发回避", "温水")),
            domain("E", "环境参数", listOf("尘螨与花粉", "宠物与霉菌", "通风与湿度"), listOf("暴露记录", "通风时长", "湿度"), "减少过敏原暴露，保持通风与合适湿度", "每周复盘", listOf("除螨清洗", "花粉季防护", "通风除霉")),
            domain("B", "生理生化", listOf("鼻部症状", "鼻塞", "用药依从"), listOf("症状评分", "鼻塞评分", "用药依从"), "症状目标由医师设定；不长期自行用减充血剂", "症状每周", listOf("症状评分", "鼻腔冲洗", "按医嘱用药")),
        )
        // The first five arguments are plain strings passed by position, so swapping two still
        // compiles; keep their order. The workflow's week 2 and week 4 reviews and the stage texts
        // "第 2—4 周" and "连续 4 周稳定" describe one schedule, so change them together.
        return ClinicalScheme(
            "cond-621",
            "ENT-01",
            "过敏性鼻炎",
            "呼吸耳鼻喉",
            "深度框架 · 待机构复核",
            SchemePositioning(
                listOf("典型鼻痒、喷嚏、清涕或鼻塞，过敏原明确或季节相关", "愿意进行环境控制与症状记录", "无哮喘急性发作"),
                listOf("脓涕、发热或面部疼痛提示鼻窦炎", "反复鼻出血或鼻腔占位", "哮喘急性发作或呼吸困难", "妊娠期用药需耳鼻喉/产科评估"),
                "减少过敏原暴露与症状发作，改善睡眠与日间功能；用药由医师决定。",
                listOf("鼻部症状评分（鼻塞/喷嚏/鼻痒）", "过敏原检测与鼻内镜（按需）", "哮喘筛查与睡眠影响", "居住环境、宠物与霉菌暴露"),
            ),
            listOf(
                SchemeLayer("总神", "症状负荷、睡眠与气道高反应的整体判断", listOf("症状评分", "睡眠", "哮喘筛查"), "确定先环境控制、先鼻腔护理，还是先转专科"),
                SchemeLayer("轴神", "尘螨/花粉/宠物 ↔ 症状；冷空气与刺激气味 ↔ 鼻塞", listOf("暴露记录", "症状日记", "季节规律"), "保留关联假设，不把症状全部归因于体质"),
                SchemeLayer("藏神", "晨起喷嚏、夜间鼻塞与用药依从", listOf("逐日记录", "环境记录", "用药记录"), "形成清洗、回避与用药动作"),
            ),
            domains,
            listOf(
                method("养正", "主法", "环境控制、鼻腔清洗与规律活动减少发作", listOf("除螨通风", "鼻腔清洗", "规律运动")),
                method("开窍", "协同", "理解过敏原、用药时机与减充血剂边界", listOf("过敏原教育", "用药示范", "不长期自行喷鼻")),
                method("解郁", "协同", "长期鼻塞与睡眠差会带来情绪负担", listOf("支持性沟通", "睡眠支持", "高风险转介")),
                method("定志", "协同", "用清洗与回避节律减少反复", listOf("每日清洗", "每周复盘", "复查提醒")),
                method("安神", "协同", "夜间鼻塞影响睡眠", listOf("睡前清洗", "卧室环境", "睡眠筛查")),
            ),
            listOf(
                stage("资料准备", "补齐症状评分、过敏原与哮喘筛查", listOf("症状评分", "过敏原", "红旗排除")),
                stage("稳态评估", "完成三层与 HDEB 评估", listOf("风险分层", "四域缺口")),
                stage("方案启动", "启动环境控制与鼻腔清洗", listOf("清洗示范", "环境调整")),
                stage("强化调整", "第 2—4 周复盘症状与暴露", listOf("症状变化", "依从性")),
                stage("巩固", "症状稳定并形成季节预案", listOf("连续 4 周稳定", "季节预案")),
                stage("家庭维持", "家庭共同减少过敏原暴露", listOf("家庭支持", "随访节点")),
            ),
            SchemeWorkflow(
                listOf("首诊 20 分钟：症状、过敏原、哮喘与用药", "示范鼻腔清洗与回避方法", "开症状与暴露记录"),
                listOf("第 2 周：清洗与环境复盘", "第 4 周：症状评分与依从复盘", "季节前：提前制定预案"),
                listOf("呼吸困难或喘息 → 急诊", "脓涕、发热、面痛 → 鼻窦炎评估", "反复鼻出血 → 耳鼻喉"),
                listOf("鼻腔清洗", "除螨通风", "症状记录", "花粉季防护", "按医嘱用药"),
            ),
            listOf("不长期自行使用减充血剂", "鼻腔冲洗方法需现场示范", "哮喘线索必须筛查", "症状评分每周记录"),
        )
    }
}
