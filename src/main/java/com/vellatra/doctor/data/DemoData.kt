package com.vellatra.doctor.data

/**
 * 预置示例数据。
 */
object DemoData {
    // 经典条文与方剂条目
    val knowledge = listOf(
        KnowledgeItem(KnowledgeKind.CLASSIC, "《素问·上古天真论》", "《黄帝内经》", "恬淡虚无，真气从之，精神内守，病安从来。", "情志调护与养生宣教；出处已核"),
        KnowledgeItem(KnowledgeKind.CLASSIC, "《灵枢·本神》", "《黄帝内经》", "故生之来谓之精，两精相搏谓之神。", "神分三层理论讲解的总纲引用；出处已核"),
        KnowledgeItem(KnowledgeKind.CLASSIC, "《金匮要略·血痹虚劳病脉证并治》", "《金匮要略》", "虚劳虚烦不得眠，酸枣仁汤主之。", "不寐虚烦证的经典方依据；出处已核"),
        KnowledgeItem(KnowledgeKind.FORMULA, "酸枣仁汤", "《金匮要略》", "酸枣仁、甘草、知母、茯苓、川芎", "虚劳虚烦不得眠；须医师辨证使用（公共经典）"),
        KnowledgeItem(KnowledgeKind.FORMULA, "归脾汤", "《正体类要》", "白术、当归、白茯苓、黄芪、龙眼肉、远志、酸枣仁、木香、甘草、人参", "心脾两虚所致失眠、健忘；须医师辨证使用（公共经典）"),
    )

    // 扩展经典/方剂
    val knowledgeExtra = listOf(
        KnowledgeItem(KnowledgeKind.CLASSIC, "《景岳全书·不寐》", "《景岳全书》", "不寐证虽病有不一，然惟知邪正二字则尽之矣。", "辨证先分邪正虚实；出处已核"),
        KnowledgeItem(KnowledgeKind.CLASSIC, "《医宗必读·不得卧》", "《医宗必读》", "不寐之故，大约有五：一曰气虚，一曰阴虚，一曰痰滞，一曰水停，一曰胃不和。", "分型框架参考；出处已核"),
        KnowledgeItem(KnowledgeKind.FORMULA, "天王补心丹", "《校注妇人良方》", "生地黄、人参、玄参、丹参、茯苓、远志、桔梗、五味子、当归、天冬、麦冬、柏子仁、酸枣仁", "阴虚火旺、心悸失眠；须医师辨证（公共经典）"),
        KnowledgeItem(KnowledgeKind.FORMULA, "温胆汤", "《三因极一病证方论》", "半夏、竹茹、枳实、陈皮、茯苓、甘草", "痰热内扰型失眠；须医师辨证（公共经典）"),
    )

    // 大师私人经验：默认未授权，授权与撤销由大师本人操作
    val privateExperience = listOf(
        KnowledgeItem(KnowledgeKind.TEACHING, "失眠三法", "大师手记", "先安神，后调脾，终以养阴收功。", "私人经验", "私人经验 · 未授权", granted = false, restricted = true),
    )

    // 外院会诊邀请
    val consults = listOf(
        ConsultCase("CS01", "EXT-CS01", "王建国", 61, "高血压伴头晕，降压后仍晨起头胀，请协助辨证调方。", "市中医院", "本馆", ConsultStatus.INVITED, "今天 09:00"),
    )

    // 宣教任务模板：(类别, 内容)
    val taskTemplates = listOf(
        "an" to "睡前放松练习 10 分钟",
        "yang" to "晚餐清淡、睡前 3 小时不进食",
        "an" to "记录睡眠日志（入睡/觉醒/晨起感受）",
    )
}
