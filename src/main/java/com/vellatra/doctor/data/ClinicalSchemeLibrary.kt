package com.vellatra.doctor.data

/**
 * Holds the fixed scheme catalogue. Kotlin creates the object's single instance on first access,
 * so every property below is built once, in declaration order, at that moment.
 */
object ClinicalSchemeLibrary {

    /**
     * The ten CategoryProfile arguments are positional, and several neighbours share a type, so a
     * swapped list or string still compiles. Keep the order used in every entry below: diet focus,
     * diet metrics, diet target, diet actions, environment focus, environment metrics, environment
     * target, environment actions, the three-item tag list, and the monitoring summary. List
     * lengths are not enforced; here the environment metrics list has two items, while the
     * category entries have three. Category keys in the map below are matched as exact strings,
     * and mapOf keeps them in the order written.
     */
    private val defaultProfile = CategoryProfile(
        listOf("饮食结构", "饮酒/忌口", "体重变化"),
        listOf("饮食记录", "饮酒频次", "体重"),
        "按病种路径调整，个体化设定",
        listOf("饮食记录", "替代方案", "应酬预案"),
        listOf("诱因暴露", "工作/居住环境", "测量条件"),
        listOf("诱因暴露记录", "测量完成率"),
        "减少可避免诱因，建立稳定监测环境",
        listOf("环境调整", "诱因回避", "测量示范"),
        listOf("养正", "定志", "解郁"),
        "病种核心指标的稳定监测与生活方式节律",
    )

    // Category profiles keyed by clinical category name.
    private val categoryProfiles: Map<String, CategoryProfile> = mapOf(
        "代谢内分泌" to CategoryProfile(
            listOf("主食结构与份量", "含糖饮料与夜宵", "饮酒"),
            listOf("主食份量", "含糖饮料频次", "饮酒频次"),
            "主食定量、减少含糖饮料与夜宵，按个体耐受调整",
            listOf("主食替换", "餐盘法", "饮料替换"),
            listOf("外食与应酬", "久坐与运动条件", "家庭食物环境"),
            listOf("外卖/应酬频次", "步数", "久坐时长"),
            "减少高能量食物暴露，建立餐后活动条件",
            listOf("应酬预案", "步行路线", "家庭食物整理"),
            listOf("养正", "定志", "解郁"),
            "主食定量、餐后活动与体重腰围",
        ),
        "心脑血管" to CategoryProfile(
            listOf("盐摄入", "饮酒", "油炸与加工肉"),
            listOf("盐摄入估算", "饮酒频次", "油炸次数"),
            "限盐、限酒、减少油炸与加工肉",
            listOf("限盐勺", "低钠调味", "外食减盐"),
            listOf("家庭测量环境", "血压/心率测量条件", "久坐与运动"),
            listOf("测量完成率", "步数", "久坐时长"),
            "建立稳定的家庭监测与活动环境",
            listOf("测量示范", "设备核对", "步行计划"),
            listOf("定志", "养正", "安神"),
            "家庭监测、限盐与规律活动",
        ),
        "神经精神睡眠" to CategoryProfile(
            listOf("咖啡因时间", "酒精与夜宵", "进餐节律"),
            listOf("咖啡因截止时间", "酒精频次", "晚餐至入睡间隔"),
            "下午后减少咖啡因，酒精不作助眠，规律进餐",
            listOf("咖啡因替代", "晚餐调整", "夜宵替代"),
            listOf("卧室光噪温", "屏幕与寝具", "工作/休息节奏"),
            listOf("睡前屏幕时长", "卧室环境记录", "休息间隔"),
            "减少睡前刺激，建立固定睡前仪式",
            listOf("遮光降噪", "睡前仪式", "休息提醒"),
            listOf("安神", "解郁", "定志"),
            "睡眠节律、情绪负荷与诱因回避",
        ),
        "呼吸耳鼻喉" to CategoryProfile(
            listOf("诱发食物", "饮水", "饮酒"),
            listOf("诱发食物记录", "饮水量", "饮酒频次"),
            "回避明确诱发食物，保持足量饮水",
            listOf("饮食日记", "诱发回避", "温水"),
            listOf("过敏原与粉尘", "通风与湿度", "吸烟/二手烟"),
            listOf("过敏原暴露", "通风时长", "吸烟支数"),
            "减少烟雾粉尘暴露，保持通风与合适湿度",
            listOf("鼻腔清洗", "通风除螨", "戒烟"),
            listOf("开窍", "养正", "解郁"),
            "过敏原/刺激物回避与气道护理",
        ),
        "消化肝胆" to CategoryProfile(
            listOf("饮酒", "油腻与辛辣", "进餐节律"),
            listOf("饮酒频次", "油腻餐次", "进餐间隔"),
            "戒酒或限酒，减少油腻辛辣，规律进餐",
            listOf("戒酒", "清淡烹饪", "少量多餐"),
            listOf("外食卫生", "压力与进餐环境", "排便节律"),
            listOf("外食次数", "进餐时长", "排便记录"),
            "规律进餐与排便，减少不洁外食",
            listOf("外食选择", "进餐专注", "排便记录"),
            listOf("养正", "解郁", "定志"),
            "饮食规律、戒酒与排便记录",
        ),
        "骨关节运动" to CategoryProfile(
            listOf("蛋白与钙摄入", "体重", "吸烟饮酒"),
            listOf("蛋白摄入", "奶/豆制品份量", "体重"),
            "保证蛋白与钙摄入，控制体重",
            listOf("蛋白分配", "奶豆补充", "体重管理"),
            listOf("运动场地与鞋具", "居家防跌倒", "久坐与负重"),
            listOf("负重运动频次", "跌倒风险", "久坐时长"),
            "建立安全负重运动与防跌倒环境",
            listOf("居家防跌倒", "鞋具核对", "运动分级"),
            listOf("养正", "定志", "安神"),
            "安全负重运动、蛋白钙摄入与防跌倒",
        ),
        "皮肤" to CategoryProfile(
            listOf("诱发食物", "饮酒/辛辣", "饮水"),
            listOf("诱发食物记录", "饮酒频次", "饮水量"),
            "回避明确诱发食物，减少酒精与辛辣",
            listOf("饮食日记", "诱发回避", "饮水"),
            listOf("洗护用品", "温湿度与衣物", "搔抓/摩擦"),
            listOf("洗护记录", "温湿度", "搔抓频次"),
            "温和清洁保湿，减少搔抓与刺激",
            listOf("保湿", "衣物选择", "搔抓替代"),
            listOf("养正", "解郁", "定志"),
            "诱因回避、保湿与搔抓管理",
        ),
        "妇科生殖" to CategoryProfile(
            listOf("体重与节律", "含糖饮料", "饮酒"),
            listOf("体重", "含糖饮料", "饮酒"),
            "控制体重与含糖饮料，规律进餐",
            listOf("体重管理", "饮料替换", "规律进餐"),
            listOf("周期与症状记录", "工作压力", "保暖"),
            listOf("月经周期", "症状评分", "睡眠"),
            "建立周期记录与压力管理",
            listOf("周期记录", "压力管理", "保暖"),
            listOf("养正", "解郁", "安神"),
            "体重、周期记录与情绪睡眠",
        ),
        "泌尿男科" to CategoryProfile(
            listOf("饮水量", "咖啡因/酒精", "辛辣"),
            listOf("饮水量", "咖啡因", "饮酒"),
            "足量饮水，减少刺激饮品与酒精",
            listOf("饮水打卡", "饮品替换", "睡前饮水安排"),
            listOf("久坐与憋尿", "如厕环境", "保暖"),
            listOf("排尿记录", "久坐时长", "憋尿次数"),
            "避免久坐憋尿，规律排尿",
            listOf("定时排尿", "久坐打断", "保暖"),
            listOf("养正", "定志", "开窍"),
            "饮水排尿节律与久坐打断",
        ),
        "眼耳口" to CategoryProfile(
            listOf("用眼/用嗓负荷", "饮水", "辛辣/烟酒"),
            listOf("用眼时长", "饮水量", "烟酒"),
            "控制用眼用嗓负荷，保持饮水",
            listOf("20-20-20 休息", "用嗓休息", "戒烟酒"),
            listOf("照明与屏幕", "粉尘与干燥", "用嗓环境"),
            listOf("屏幕时长", "环境湿度", "用嗓时长"),
            "改善照明与湿度，减少持续刺激",
            listOf("照明调整", "加湿", "用嗓保护"),
            listOf("养正", "开窍", "定志"),
            "用眼用嗓节律与环境刺激控制",
        ),
        "免疫血液" to CategoryProfile(
            listOf("蛋白与铁/叶酸", "饮酒", "感染期饮食"),
            listOf("蛋白摄入", "饮酒", "感染期进食"),
            "保证蛋白与造血原料，感染期清淡足量",
            listOf("蛋白分配", "铁/叶酸食物", "感染期饮食"),
            listOf("感染暴露", "旅行/宠物", "用药与复查"),
            listOf("感染暴露", "发热记录", "用药依从"),
            "减少感染暴露，按医嘱复查",
            listOf("手卫生", "口罩", "复查提醒"),
            listOf("养正", "定志", "开窍"),
            "蛋白营养、感染防护与复查依从",
        ),
        "老年康复" to CategoryProfile(
            listOf("蛋白与饮水", "吞咽安全", "体重"),
            listOf("蛋白摄入", "饮水量", "体重"),
            "保证蛋白与饮水，按吞咽能力调整性状",
            listOf("蛋白分配", "吞咽安全", "体重监测"),
            listOf("居家防跌倒", "照护支持", "辅具"),
            listOf("跌倒风险", "辅具使用", "家庭支持"),
            "建立安全居家与照护支持",
            listOf("防跌倒改造", "辅具核对", "家属协同"),
            listOf("养正", "定志", "安神"),
            "防跌倒、蛋白营养与家庭照护",
        ),
    )

    /**
     * Declared after both profile properties. Kotlin initializes object properties top to bottom,
     * so a builder that reads defaultProfile or categoryProfiles during this call sees them
     * already set. Moving this property above them would expose them before assignment. Each
     * builder runs exactly once, and this list order is the order callers see.
     */
    val all: List<ClinicalScheme> = listOf(
        insomnia(),
        hypertension(),
        prediabetes(),
        earlyT2dm(),
        obesity(),
        metabolicSyndrome(),
        hyperuricemia(),
        dyslipidemia(),
        goutInterval(),
        mafld(),
        lungNodule(),
        osahs(),
        thyroidNodule(),
        pcos(),
        perimenopause(),
        allergicRhinitis(),
        chronicGastritis(),
        chronicConstipation(),
        cervicalSpine(),
        anxietyState(),
    )
}
