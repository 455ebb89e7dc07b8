/*
 * Keeps a fixed, in-memory catalogue of DiseaseFramework records and looks them up by id string.
 * The private list is the single source; the id index and the count are both derived from it when
 * the object is initialised, so they cannot fall out of step at runtime. Callers use of() to
 * resolve one id at a time and getCount() to learn how many entries the list holds. No member of
 * the object writes to the list or the index after construction, so repeated calls with the same
 * id return the same instance or the same null.
 */
package com.vellatra.doctor.data

/** 疾病框架目录（条件 ID cond-501 ~ cond-696），可按 ID 查询。 */
object DiseaseFrameworks {
    /**
     * The catalogue is built once, when DiseaseFrameworks is first touched, and the JVM's class
     * initialisation makes that single build visible to every thread. Entry order carries no
     * meaning for lookup; it matters only for duplicate ids, where the later entry wins in byId.
     * The ids fall within cond-501 to cond-696, but the range is not filled: only the ids listed
     * here resolve, and any other id in that span returns null from of(). Every entry here gives
     * two patterns and three metrics. Its tier is one of "A", "B" or "C". Its
     * primary and secondary both come from the same five values: 养正, 解郁, 开窍, 定志 and 安神. Code
     * reading these fields by position or by exact string keeps working only while new entries
     * follow the same shape. Ids must stay unique; a repeated id would hide the earlier framework,
     * as described at byId. Some entries close their argument list without a trailing comma, such
     * as cond-651 and cond-681; both forms compile the same way.
     */
    private val all: List<DiseaseFramework> = listOf(
        DiseaseFramework(
            id = "cond-502", name = "糖代谢管理路径（糖尿病前期 / 糖代谢异常）", tier = "A",
            overall = "血糖波动与体重、饮食节律相互影响",
            patterns = listOf("脾虚湿阻", "肝郁气滞"), metrics = listOf("空腹血糖", "餐后 2h 血糖", "腰围"),
            primary = "养正", secondary = "解郁", focus = "三餐定时与餐后步行",
        ),
        DiseaseFramework(
            id = "cond-503", name = "尿酸管理路径（高尿酸血症）", tier = "A",
            overall = "尿酸波动与饮食、饮酒和饮水不足相关",
            patterns = listOf("湿热蕴结", "脾虚湿浊"), metrics = listOf("血尿酸", "饮水记录", "关节症状"),
            primary = "养正", secondary = "开窍", focus = "限高嘌呤与足量饮水",
        ),
        DiseaseFramework(
            id = "cond-601", name = "超重 / 肥胖", tier = "A",
            overall = "体重受饮食结构、活动量与睡眠共同影响",
            patterns = listOf("脾虚湿盛", "胃热湿阻"), metrics = listOf("体重", "腰围", "每日步数"),
            primary = "养正", secondary = "定志", focus = "晚餐减量与每日步行",
        ),
        DiseaseFramework(
            id = "cond-602", name = "中心性肥胖 / 代谢综合征", tier = "A",
            overall = "腹型肥胖与代谢风险叠加，需长期节律管理",
            patterns = listOf("痰湿内阻", "肝郁脾虚"), metrics = listOf("腰围", "血压", "空腹血糖"),
            primary = "养正", secondary = "解郁", focus = "久坐打断与晚餐时间前移",
        ),
        DiseaseFramework(
            id = "cond-603", name = "2 型糖尿病早期（确诊，协同）", tier = "B",
            overall = "确诊糖尿病早期以稳定血糖与延缓进展为主",
            patterns = listOf("气阴两虚", "痰湿内阻"), metrics = listOf("空腹血糖", "餐后血糖", "糖化血红蛋白"),
            primary = "养正", secondary = "定志", focus = "按医嘱监测与餐后活动",
        ),
        DiseaseFramework(
            id = "cond-604", name = "血脂异常", tier = "A",
            overall = "血脂异常与饮食脂肪结构、运动和遗传相关",
            patterns = listOf("痰浊内阻", "脾虚湿盛"), metrics = listOf("低密度脂蛋白", "甘油三酯", "腰围"),
            primary = "养正", secondary = "定志", focus = "减少反式脂肪与规律运动",
        ),
        DiseaseFramework(
            id = "cond-605", name = "痛风间歇期", tier = "A",
            overall = "痛风间歇期重点是尿酸控制与诱因回避",
            patterns = listOf("湿热内蕴", "脾虚湿浊"), metrics = listOf("血尿酸", "饮酒频次", "发作记录"),
            primary = "养正", secondary = "开窍", focus = "戒酒与足量饮水",
        ),
        DiseaseFramework(
            id = "cond-606", name = "代谢相关脂肪性肝病（MAFLD）", tier = "A",
            overall = "脂肪肝与体重、饮食结构和久坐相关",
            patterns = listOf("痰湿内阻", "肝郁脾虚"), metrics = listOf("肝功", "肝脏超声", "腰围"),
            primary = "养正", secondary = "解郁", focus = "减重 5% 与久坐打断",
        ),
        DiseaseFramework(
            id = "cond-607", name = "甲状腺结节（随访期）", tier = "C",
            overall = "甲状腺结节以随访与情绪睡眠管理为主",
            patterns = listOf("气滞痰凝", "肝郁脾虚"), metrics = listOf("结节超声", "甲功", "颈围"),
            primary = "解郁", secondary = "定志", focus = "复查节律与情绪记录",
        ),
        DiseaseFramework(
            id = "cond-608", name = "桥本甲状腺炎（甲减期）", tier = "B",
            overall = "桥本甲减期以用药依从与疲劳管理为主",
            patterns = listOf("脾肾阳虚", "气血两虚"), metrics = listOf("TSH", "乏力评分", "体重"),
            primary = "养正", secondary = "定志", focus = "按医嘱服药与保暖",
        ),
        DiseaseFramework(
            id = "cond-609", name = "单纯性甲状腺肿", tier = "B",
            overall = "单纯性甲状腺肿以随访和碘摄入管理为主",
            patterns = listOf("气滞痰凝", "脾虚湿盛"), metrics = listOf("甲状腺体积", "尿碘", "压迫症状"),
            primary = "解郁", secondary = "养正", focus = "碘摄入记录与复查",
        ),
        DiseaseFramework(
            id = "cond-610", name = "多囊卵巢综合征（PCOS）", tier = "B",
            overall = "PCOS 与体重、胰岛素抵抗和周期紊乱相关",
            patterns = listOf("痰湿内阻", "肾虚肝郁"), metrics = listOf("月经周期", "腰围", "空腹血糖"),
            primary = "养正", secondary = "解郁", focus = "减重与周期记录",
        ),
        DiseaseFramework(
            id = "cond-611", name = "围绝经期综合征", tier = "A",
            overall = "围绝经期以睡眠、情绪与潮热管理为主",
            patterns = listOf("肾阴虚", "肝郁气滞"), metrics = listOf("潮热频次", "睡眠时长", "情绪评分"),
            primary = "安神", secondary = "解郁", focus = "睡眠节律与温和运动",
        ),
        DiseaseFramework(
            id = "cond-612", name = "骨质疏松症", tier = "B",
            overall = "骨质疏松以负重运动、蛋白钙摄入和防跌倒为主",
            patterns = listOf("肾虚骨痿", "脾虚"), metrics = listOf("骨密度", "握力", "跌倒史"),
            primary = "养正", secondary = "定志", focus = "负重训练与防跌倒",
        ),
        DiseaseFramework(
            id = "cond-504", name = "高血压（1 级 / 血压高值）", tier = "A",
            overall = "血压受盐摄入、压力、睡眠与测量规范共同影响",
            patterns = listOf("肝阳上亢", "痰湿内阻"), metrics = listOf("家庭血压", "静息心率", "睡眠时长"),
            primary = "定志", secondary = "养正", focus = "早晚测压与限盐",
        ),
        DiseaseFramework(
            id = "cond-613", name = "血压波动 / 低血压倾向", tier = "B",
            overall = "血压波动与体位、情绪和用药时间相关",
            patterns = listOf("气血两虚", "肝阳上亢"), metrics = listOf("卧位/立位血压", "头晕记录", "用药时间"),
            primary = "定志", secondary = "养正", focus = "起身缓慢与测量记录",
        ),
        DiseaseFramework(
            id = "cond-614", name = "心悸 / 功能性早搏（需排除器质）", tier = "C",
            overall = "功能性心悸需先排除器质，再管理压力与睡眠",
            patterns = listOf("心神不宁", "气阴两虚"), metrics = listOf("静息心率", "心悸频次", "睡眠"),
            primary = "安神", secondary = "解郁", focus = "咖啡因控制与呼吸放松",
        ),
        DiseaseFramework(
            id = "cond-615", name = "慢性静脉功能不全", tier = "B",
            overall = "静脉功能不全与久站久坐、活动不足相关",
            patterns = listOf("气虚血瘀", "湿热下注"), metrics = listOf("下肢围度", "久站时长", "步数"),
            primary = "定志", secondary = "养正", focus = "抬高下肢与步行",
        ),
        DiseaseFramework(
            id = "cond-616", name = "动脉粥样硬化早期 / 斑块（随访）", tier = "C",
            overall = "动脉粥样硬化早期以危险因素控制和随访为主",
            patterns = listOf("痰瘀互结", "气虚血瘀"), metrics = listOf("血脂", "血压", "颈动脉超声"),
            primary = "养正", secondary = "定志", focus = "戒烟与规律有氧",
        ),
        DiseaseFramework(
            id = "cond-617", name = "脑卒中恢复期", tier = "C",
            overall = "卒中恢复期以康复训练、吞咽安全与二级预防为主",
            patterns = listOf("气虚血瘀", "肝阳上亢"), metrics = listOf("肢体功能评分", "血压", "步态"),
            primary = "定志", secondary = "养正", focus = "分级康复与防跌倒",
        ),
        DiseaseFramework(
            id = "cond-618", name = "眩晕 / 前庭功能紊乱", tier = "B",
            overall = "眩晕与前庭功能紊乱需先排除中枢征象",
            patterns = listOf("痰湿上蒙", "肝阳上亢"), metrics = listOf("眩晕发作", "血压", "睡眠"),
            primary = "定志", secondary = "开窍", focus = "前庭训练与体位记录",
        ),
        DiseaseFramework(
            id = "cond-619", name = "偏头痛", tier = "B",
            overall = "偏头痛与诱因、睡眠和压力相关",
            patterns = listOf("肝阳上亢", "瘀血阻络"), metrics = listOf("头痛频次", "诱因", "睡眠"),
            primary = "安神", secondary = "解郁", focus = "诱因日记与规律作息",
        ),
        DiseaseFramework(
            id = "cond-620", name = "雷诺现象", tier = "B",
            overall = "雷诺现象与寒冷、情绪和结缔组织病相关",
            patterns = listOf("阳虚寒凝", "气滞血瘀"), metrics = listOf("发作频次", "指端温度", "诱因"),
            primary = "养正", secondary = "定志", focus = "保暖与情绪管理",
        ),
        DiseaseFramework(
            id = "cond-621", name = "过敏性鼻炎", tier = "A",
            overall = "过敏性鼻炎与过敏原暴露和体质相关",
            patterns = listOf("肺脾气虚", "风寒犯肺"), metrics = listOf("发作频次", "过敏原", "睡眠"),
            primary = "养正", secondary = "开窍", focus = "鼻腔清洗与过敏原回避",
        ),
        DiseaseFramework(
            id = "cond-622", name = "慢性鼻炎 / 鼻窦炎", tier = "B",
            overall = "慢性鼻窦炎与鼻腔通气、感染和过敏相关",
            patterns = listOf("肺经风热", "胆腑郁热"), metrics = listOf("鼻塞评分", "脓涕", "头痛"),
            primary = "开窍", secondary = "养正", focus = "鼻腔冲洗与复查",
        ),
        DiseaseFramework(
            id = "cond-623", name = "慢性咽炎", tier = "B",
            overall = "慢性咽炎与用嗓、反流和环境刺激相关",
            patterns = listOf("阴虚火旺", "痰气互结"), metrics = listOf("咽部症状", "用嗓时长", "反流"),
            primary = "养正", secondary = "开窍", focus = "用嗓休息与饮水",
        ),
        DiseaseFramework(
            id = "cond-624", name = "慢性咳嗽", tier = "B",
            overall = "慢性咳嗽需先排除器质与感染因素",
            patterns = listOf("肺气不足", "痰湿蕴肺"), metrics = listOf("咳嗽频次", "夜间症状", "诱因"),
            primary = "养正", secondary = "解郁", focus = "环境控制与咳嗽日记",
        ),
        DiseaseFramework(
            id = "cond-625", name = "咳嗽变异性哮喘（稳定期）", tier = "B",
            overall = "咳嗽变异性哮喘稳定期以诱因回避和规范用药为主",
            patterns = listOf("风邪犯肺", "肺脾气虚"), metrics = listOf("夜间咳嗽", "峰流速", "诱因"),
            primary = "养正", secondary = "定志", focus = "按医嘱用药与诱因记录",
        ),
        DiseaseFramework(
            id = "cond-626", name = "支气管哮喘（稳定期）", tier = "C",
            overall = "哮喘稳定期以控制诱因、规范吸入和监测为主",
            patterns = listOf("肺脾气虚", "痰饮伏肺"), metrics = listOf("发作频次", "峰流速", "急救用药"),
            primary = "定志", secondary = "养正", focus = "吸入技术与行动计划",
        ),
        DiseaseFramework(
            id = "cond-627", name = "COPD 稳定期", tier = "C",
            overall = "COPD 稳定期以呼吸训练、戒烟和防加重为主",
            patterns = listOf("肺气虚", "痰瘀阻肺"), metrics = listOf("血氧", "呼吸困难评分", "急性加重"),
            primary = "养正", secondary = "定志", focus = "缩唇呼吸与戒烟",
        ),
        DiseaseFramework(
            id = "cond-628", name = "肺结节（随访期）", tier = "C",
            overall = "肺结节以规范随访和戒烟为主，不凭症状判断性质",
            patterns = listOf("痰瘀互结", "肺气不足"), metrics = listOf("结节大小", "CT 复查", "吸烟"),
            primary = "开窍", secondary = "定志", focus = "随访节律与戒烟",
        ),
        DiseaseFramework(
            id = "cond-629", name = "反复呼吸道感染", tier = "B",
            overall = "反复呼吸道感染与免疫、睡眠和营养相关",
            patterns = listOf("肺脾气虚", "卫外不固"), metrics = listOf("感染频次", "睡眠", "蛋白摄入"),
            primary = "养正", secondary = "定志", focus = "睡眠与手卫生",
        ),
        DiseaseFramework(
            id = "cond-630", name = "阻塞性睡眠呼吸暂停（OSAHS）", tier = "B",
            overall = "OSAHS 以体重、睡姿和睡眠监测为主",
            patterns = listOf("痰湿内阻", "肺脾气虚"), metrics = listOf("夜间血氧", "鼾声", "日间嗜睡"),
            primary = "定志", secondary = "养正", focus = "侧卧睡眠与减重",
        ),
        DiseaseFramework(
            id = "cond-631", name = "功能性消化不良", tier = "A",
            overall = "功能性消化不良与进食节律、情绪相关",
            patterns = listOf("脾虚气滞", "肝胃不和"), metrics = listOf("餐后饱胀", "进食节律", "情绪"),
            primary = "定志", secondary = "解郁", focus = "细嚼慢咽与三餐定时",
        ),
        DiseaseFramework(
            id = "cond-632", name = "胃食管反流病（GERD）", tier = "B",
            overall = "GERD 与晚餐时间、体重和睡姿相关",
            patterns = listOf("肝胃郁热", "痰气互结"), metrics = listOf("反酸频次", "夜间症状", "体重"),
            primary = "定志", secondary = "养正", focus = "晚餐前移与抬高床头",
        ),
        DiseaseFramework(
            id = "cond-633", name = "慢性胃炎", tier = "B",
            overall = "慢性胃炎以规律进食、忌口和复查为主",
            patterns = listOf("脾胃虚弱", "肝胃不和"), metrics = listOf("上腹症状", "幽门螺杆菌", "饮食"),
            primary = "养正", secondary = "定志", focus = "规律进食与忌辛辣",
        ),
        DiseaseFramework(
            id = "cond-634", name = "幽门螺杆菌根除后管理", tier = "B",
            overall = "根除后管理以复查、分餐和症状记录为主",
            patterns = listOf("脾胃虚弱", "湿热未清"), metrics = listOf("复查结果", "上腹症状", "分餐"),
            primary = "养正", secondary = "定志", focus = "分餐与复查",
        ),
        DiseaseFramework(
            id = "cond-635", name = "肠易激综合征（IBS）", tier = "A",
            overall = "IBS 与情绪、饮食触发和排便节律相关",
            patterns = listOf("肝郁脾虚", "脾肾阳虚"), metrics = listOf("排便频次", "腹痛评分", "诱因"),
            primary = "解郁", secondary = "定志", focus = "低 FODMAP 试探与情绪记录",
        ),
        DiseaseFramework(
            id = "cond-636", name = "慢性便秘", tier = "A",
            overall = "慢性便秘与饮水、纤维和活动不足相关",
            patterns = listOf("气虚秘", "阴虚肠燥"), metrics = listOf("排便频次", "饮水量", "步数"),
            primary = "定志", secondary = "养正", focus = "足量饮水与定时排便",
        ),
        DiseaseFramework(
            id = "cond-637", name = "功能性腹泻", tier = "B",
            overall = "功能性腹泻与情绪、饮食和肠道敏感相关",
            patterns = listOf("脾虚湿盛", "肝郁脾虚"), metrics = listOf("排便频次", "诱因", "体重"),
            primary = "养正", secondary = "解郁", focus = "忌生冷与情绪记录",
        ),
        DiseaseFramework(
            id = "cond-638", name = "胆囊息肉（随访期）", tier = "C",
            overall = "胆囊息肉以随访和饮食节律为主",
            patterns = listOf("肝胆湿热", "气滞血瘀"), metrics = listOf("息肉大小", "超声复查", "油腻饮食"),
            primary = "定志", secondary = "养正", focus = "规律早餐与低脂",
        ),
        DiseaseFramework(
            id = "cond-639", name = "胆石症（无症状 / 术后）", tier = "C",
            overall = "胆石症无症状/术后以饮食节律和复查为主",
            patterns = listOf("肝胆气滞", "湿热内蕴"), metrics = listOf("右上腹症状", "超声", "油腻耐受"),
            primary = "定志", secondary = "养正", focus = "低脂饮食与规律早餐",
        ),
        DiseaseFramework(
            id = "cond-640", name = "慢性胰腺炎（稳定期）", tier = "C",
            overall = "慢性胰腺炎稳定期以低脂、戒酒和随访为主",
            patterns = listOf("脾胃虚弱", "湿热瘀阻"), metrics = listOf("腹痛", "脂肪泻", "体重"),
            primary = "养正", secondary = "定志", focus = "戒酒与低脂少量多餐",
        ),
        DiseaseFramework(
            id = "cond-641", name = "痔病", tier = "B",
            overall = "痔病与排便习惯、久坐和纤维摄入相关",
            patterns = listOf("湿热下注", "气虚下陷"), metrics = listOf("出血", "排便", "久坐时长"),
            primary = "养正", secondary = "定志", focus = "避免久坐与足量饮水",
        ),
        DiseaseFramework(
            id = "cond-642", name = "原发性痛经", tier = "A",
            overall = "痛经与寒凝、气滞和周期节律相关",
            patterns = listOf("寒凝血瘀", "气滞血瘀"), metrics = listOf("疼痛评分", "周期", "保暖"),
            primary = "定志", secondary = "解郁", focus = "经前保暖与记录",
        ),
        DiseaseFramework(
            id = "cond-643", name = "月经不调", tier = "B",
            overall = "月经不调与周期记录、情绪和体重相关",
            patterns = listOf("肝郁气滞", "气血两虚"), metrics = listOf("周期长度", "经量", "情绪"),
            primary = "解郁", secondary = "养正", focus = "周期记录与作息",
        ),
        DiseaseFramework(
            id = "cond-644", name = "子宫内膜异位症（协同）", tier = "C",
            overall = "子宫内膜异位症协同管理以疼痛与周期记录为主",
            patterns = listOf("气滞血瘀", "寒凝血瘀"), metrics = listOf("疼痛评分", "周期", "影像"),
            primary = "定志", secondary = "解郁", focus = "疼痛日记与复诊",
        ),
        DiseaseFramework(
            id = "cond-645", name = "子宫肌瘤（随访期）", tier = "C",
            overall = "子宫肌瘤随访期以周期、经量和复查为主",
            patterns = listOf("气滞血瘀", "痰湿互结"), metrics = listOf("经量", "肌瘤大小", "贫血"),
            primary = "定志", secondary = "养正", focus = "经量记录与复查",
        ),
        DiseaseFramework(
            id = "cond-646", name = "乳腺增生 / 乳腺结节（随访期）", tier = "C",
            overall = "乳腺增生/结节以随访、情绪和内衣习惯为主",
            patterns = listOf("肝郁气滞", "痰凝"), metrics = listOf("结节大小", "疼痛", "情绪"),
            primary = "解郁", secondary = "定志", focus = "复查节律与情绪记录",
        ),
        DiseaseFramework(
            id = "cond-647", name = "经前期综合征（PMS）", tier = "A",
            overall = "PMS 与周期相关情绪、睡眠和压力相关",
            patterns = listOf("肝郁气滞", "心脾两虚"), metrics = listOf("情绪评分", "睡眠", "周期"),
            primary = "解郁", secondary = "安神", focus = "经前作息与情绪记录",
        ),
        DiseaseFramework(
            id = "cond-648", name = "产后恢复（非急性）", tier = "B",
            overall = "产后恢复以睡眠、营养和盆底康复为主",
            patterns = listOf("气血两虚", "肝郁"), metrics = listOf("睡眠", "盆底功能", "情绪"),
            primary = "养正", secondary = "安神", focus = "分段休息与盆底训练",
        ),
        DiseaseFramework(
            id = "cond-649", name = "慢性盆腔炎（稳定期）", tier = "B",
            overall = "慢性盆腔炎稳定期以症状记录、保暖和复查为主",
            patterns = listOf("湿热瘀阻", "气滞血瘀"), metrics = listOf("疼痛评分", "分泌物", "复查"),
            primary = "定志", secondary = "养正", focus = "保暖与避免久坐",
        ),
        DiseaseFramework(
            id = "cond-650", name = "颈型颈椎病", tier = "A",
            overall = "颈型颈椎病与姿势、久坐和睡眠相关",
            patterns = listOf("风寒湿痹", "气血瘀滞"), metrics = listOf("颈痛评分", "久坐时长", "活动度"),
            primary = "定志", secondary = "养正", focus = "每小时活动与姿势调整",
        ),
        DiseaseFramework(
            id = "cond-651", name = "神经根型颈椎病", tier = "B",
            overall = "神经根型颈椎病以康复训练和红旗监测为主",
            patterns = listOf("气滞血瘀", "风寒湿痹"), metrics = listOf("放射痛", "肌力", "活动度"),
            primary = "定志", secondary = "开窍", focus = "分级训练与红旗识别"),
        DiseaseFramework(
            id = "cond-652", name = "腰肌劳损 / 非特异性腰痛", tier = "A",
            overall = "非特异性腰痛与久坐、核心力量和睡眠相关",
            patterns = listOf("寒湿腰痛", "肾虚腰痛"), metrics = listOf("疼痛评分", "步数", "久坐"),
            primary = "定志", secondary = "养正", focus = "核心训练与久坐打断",
        ),
        DiseaseFramework(
            id = "cond-653", name = "腰椎间盘突出（保守期）", tier = "B",
            overall = "腰椎间盘突出保守期以分级活动和红旗监测为主",
            patterns = listOf("气滞血瘀", "肝肾亏虚"), metrics = listOf("放射痛", "直腿抬高", "步态"),
            primary = "定志", secondary = "养正", focus = "避免久坐与分级步行",
        ),
        DiseaseFramework(
            id = "cond-654", name = "膝骨关节炎", tier = "B",
            overall = "膝骨关节炎以减重、股四头肌训练和负荷管理为主",
            patterns = listOf("肝肾亏虚", "寒湿痹阻"), metrics = listOf("疼痛评分", "步数", "上下楼"),
            primary = "定志", secondary = "养正", focus = "股四头肌训练与减重",
        ),
        DiseaseFramework(
            id = "cond-655", name = "肩周炎", tier = "A",
            overall = "肩周炎以分期活动和疼痛管理为主",
            patterns = listOf("风寒湿痹", "气血瘀滞"), metrics = listOf("活动度", "夜间痛", "梳头动作"),
            primary = "定志", secondary = "解郁", focus = "爬墙训练与保暖",
        ),
        DiseaseFramework(
            id = "cond-656", name = "网球肘", tier = "A",
            overall = "网球肘与重复负荷、握力和恢复相关",
            patterns = listOf("气滞血瘀", "寒湿痹阻"), metrics = listOf("疼痛评分", "握力", "负荷"),
            primary = "定志", secondary = "养正", focus = "负荷调整与离心训练",
        ),
        DiseaseFramework(
            id = "cond-657", name = "足底筋膜炎", tier = "A",
            overall = "足底筋膜炎与久站、足弓和负荷相关",
            patterns = listOf("寒湿痹阻", "肝肾亏虚"), metrics = listOf("晨起痛", "步数", "足弓"),
            primary = "定志", secondary = "养正", focus = "足底筋膜拉伸与鞋垫",
        ),
        DiseaseFramework(
            id = "cond-658", name = "肌少症", tier = "B",
            overall = "肌少症以蛋白摄入、抗阻训练和日照为主",
            patterns = listOf("脾肾亏虚", "气血不足"), metrics = listOf("握力", "步速", "小腿围"),
            primary = "养正", secondary = "定志", focus = "抗阻训练与蛋白分配",
        ),
        DiseaseFramework(
            id = "cond-659", name = "痤疮", tier = "A",
            overall = "痤疮与皮脂、饮食、睡眠和压力相关",
            patterns = listOf("肺经风热", "湿热蕴结"), metrics = listOf("皮损照片", "饮食", "睡眠"),
            primary = "养正", secondary = "解郁", focus = "低糖饮食与规律作息",
        ),
        DiseaseFramework(
            id = "cond-660", name = "湿疹 / 特应性皮炎（稳定期）", tier = "B",
            overall = "湿疹稳定期以保湿、诱因回避和瘙痒管理为主",
            patterns = listOf("湿热蕴肤", "血虚风燥"), metrics = listOf("皮损照片", "瘙痒评分", "诱因"),
            primary = "养正", secondary = "解郁", focus = "保湿与诱因日记",
        ),
        DiseaseFramework(
            id = "cond-661", name = "慢性荨麻疹", tier = "B",
            overall = "慢性荨麻疹与诱因、压力和用药依从相关",
            patterns = listOf("风热犯表", "气血两虚"), metrics = listOf("风团频次", "诱因", "用药"),
            primary = "解郁", secondary = "养正", focus = "诱因记录与按医嘱用药",
        ),
        DiseaseFramework(
            id = "cond-662", name = "银屑病（稳定期）", tier = "C",
            overall = "银屑病稳定期以规范外用药、保湿和诱因管理为主",
            patterns = listOf("血热内蕴", "血虚风燥"), metrics = listOf("皮损面积", "瘙痒", "诱因"),
            primary = "养正", secondary = "解郁", focus = "保湿与感染预防",
        ),
        DiseaseFramework(
            id = "cond-663", name = "脂溢性皮炎", tier = "B",
            overall = "脂溢性皮炎与皮脂、睡眠和压力相关",
            patterns = listOf("湿热蕴结", "风燥"), metrics = listOf("皮损照片", "睡眠", "洗护"),
            primary = "养正", secondary = "定志", focus = "温和洗护与作息",
        ),
        DiseaseFramework(
            id = "cond-664", name = "雄激素性脱发", tier = "B",
            overall = "雄激素性脱发以长期管理、睡眠和营养为主",
            patterns = listOf("肝肾不足", "血热"), metrics = listOf("脱发量", "头皮照片", "睡眠"),
            primary = "养正", secondary = "安神", focus = "睡眠与温和洗护",
        ),
        DiseaseFramework(
            id = "cond-665", name = "斑秃", tier = "B",
            overall = "斑秃与压力、睡眠和免疫相关",
            patterns = listOf("气血两虚", "肝郁"), metrics = listOf("脱发面积", "睡眠", "压力"),
            primary = "安神", secondary = "解郁", focus = "睡眠与压力管理",
        ),
        DiseaseFramework(
            id = "cond-666", name = "黄褐斑", tier = "B",
            overall = "黄褐斑与紫外线、激素和睡眠相关",
            patterns = listOf("肝郁血瘀", "脾虚湿盛"), metrics = listOf("皮损照片", "防晒", "睡眠"),
            primary = "解郁", secondary = "养正", focus = "防晒与作息",
        ),
        DiseaseFramework(
            id = "cond-501", name = "睡眠困扰路径（失眠障碍）", tier = "A",
            overall = "睡眠困扰与节律、压力和睡前行为相关",
            patterns = listOf("心脾两虚", "肝郁化火"), metrics = listOf("睡眠时长", "入睡潜伏期", "夜醒次数"),
            primary = "安神", secondary = "定志", focus = "固定起床与睡前减光",
        ),
        DiseaseFramework(
            id = "cond-667", name = "焦虑状态（轻中度）", tier = "B",
            overall = "焦虑状态与压力、睡眠和回避行为相关",
            patterns = listOf("肝郁气滞", "心胆气虚"), metrics = listOf("焦虑评分", "睡眠", "回避行为"),
            primary = "解郁", secondary = "安神", focus = "呼吸放松与暴露练习",
        ),
        DiseaseFramework(
            id = "cond-668", name = "抑郁状态（轻中度 / 稳定期）", tier = "B",
            overall = "抑郁状态稳定期以规律活动、睡眠和社会支持为主",
            patterns = listOf("肝郁脾虚", "心脾两虚"), metrics = listOf("情绪评分", "活动量", "睡眠"),
            primary = "解郁", secondary = "养正", focus = "行为激活与日照",
        ),
        DiseaseFramework(
            id = "cond-669", name = "慢性疲劳综合征", tier = "B",
            overall = "慢性疲劳与睡眠、压力和活动节律相关",
            patterns = listOf("气血两虚", "肝郁脾虚"), metrics = listOf("疲劳评分", "睡眠", "步数"),
            primary = "养正", secondary = "定志", focus = "能量分配与温和活动",
        ),
        DiseaseFramework(
            id = "cond-670", name = "紧张性头痛", tier = "A",
            overall = "紧张性头痛与压力、姿势和睡眠相关",
            patterns = listOf("肝阳上亢", "气血瘀滞"), metrics = listOf("头痛频次", "压力", "睡眠"),
            primary = "安神", secondary = "解郁", focus = "颈肩放松与作息",
        ),
        DiseaseFramework(
            id = "cond-671", name = "面瘫恢复期", tier = "B",
            overall = "面瘫恢复期以康复训练、保暖和情绪支持为主",
            patterns = listOf("风痰阻络", "气血两虚"), metrics = listOf("面肌功能", "流泪", "进食"),
            primary = "定志", secondary = "养正", focus = "面肌训练与保暖",
        ),
        DiseaseFramework(
            id = "cond-672", name = "带状疱疹后神经痛", tier = "C",
            overall = "带状疱疹后神经痛以疼痛管理、睡眠和复诊为主",
            patterns = listOf("气滞血瘀", "阴虚"), metrics = listOf("疼痛评分", "睡眠", "用药"),
            primary = "安神", secondary = "定志", focus = "疼痛日记与睡眠",
        ),
        DiseaseFramework(
            id = "cond-673", name = "耳鸣", tier = "C",
            overall = "耳鸣与听力、睡眠和情绪相关",
            patterns = listOf("肝阳上亢", "肾虚"), metrics = listOf("耳鸣评分", "睡眠", "听力"),
            primary = "安神", secondary = "解郁", focus = "声音掩蔽与睡眠",
        ),
        DiseaseFramework(
            id = "cond-674", name = "睡眠-觉醒节律紊乱", tier = "B",
            overall = "睡眠-觉醒节律紊乱与光照、作息和社会时差相关",
            patterns = listOf("心肾不交", "肝郁"), metrics = listOf("入睡时间", "起床时间", "光照"),
            primary = "定志", secondary = "安神", focus = "固定起床与晨间光照",
        ),
        DiseaseFramework(
            id = "cond-675", name = "慢性前列腺炎 / 盆腔疼痛综合征", tier = "B",
            overall = "慢性前列腺炎/盆腔疼痛与久坐、压力和排尿相关",
            patterns = listOf("湿热下注", "气滞血瘀"), metrics = listOf("疼痛评分", "排尿", "久坐"),
            primary = "定志", secondary = "解郁", focus = "久坐打断与温水坐浴",
        ),
        DiseaseFramework(
            id = "cond-676", name = "良性前列腺增生", tier = "B",
            overall = "良性前列腺增生以排尿记录、饮水和复查为主",
            patterns = listOf("肾虚", "湿热瘀阻"), metrics = listOf("夜尿次数", "尿流率", "残余尿"),
            primary = "定志", secondary = "养正", focus = "晚餐后限水与复查",
        ),
        DiseaseFramework(
            id = "cond-677", name = "夜尿症", tier = "B",
            overall = "夜尿症与饮水 timing、睡眠和膀胱功能相关",
            patterns = listOf("肾气不足", "脾虚"), metrics = listOf("夜尿次数", "饮水时间", "睡眠"),
            primary = "定志", secondary = "养正", focus = "睡前限水与盆底训练",
        ),
        DiseaseFramework(
            id = "cond-678", name = "复发性尿路感染", tier = "B",
            overall = "复发性尿路感染以饮水、卫生和诱因管理为主",
            patterns = listOf("湿热下注", "脾肾两虚"), metrics = listOf("发作频次", "饮水", "尿检"),
            primary = "养正", secondary = "定志", focus = "足量饮水与卫生",
        ),
        DiseaseFramework(
            id = "cond-679", name = "膀胱过度活动症", tier = "B",
            overall = "膀胱过度活动症以排尿日记、盆底训练和咖啡因管理为主",
            patterns = listOf("肾气不固", "湿热"), metrics = listOf("排尿频次", "急迫感", "咖啡因"),
            primary = "定志", secondary = "养正", focus = "膀胱训练与咖啡因控制",
        ),
        DiseaseFramework(
            id = "cond-680", name = "肾结石（排石后预防）", tier = "B",
            overall = "肾结石排石后以饮水、饮食和复查为主",
            patterns = listOf("湿热蕴结", "肾虚"), metrics = listOf("饮水量", "结石复发", "尿检"),
            primary = "养正", secondary = "定志", focus = "每日 2L 饮水与低盐",
        ),
        DiseaseFramework(
            id = "cond-681", name = "男性性功能障碍（协同）", tier = "B",
            overall = "男性性功能障碍协同管理以血管、情绪和睡眠为主",
            patterns = listOf("肾虚", "肝郁"), metrics = listOf("症状评分", "睡眠", "运动"),
            primary = "养正", secondary = "解郁", focus = "有氧运动与睡眠"),
        DiseaseFramework(
            id = "cond-682", name = "干眼症", tier = "B",
            overall = "干眼症与用眼时长、环境湿度和睡眠相关",
            patterns = listOf("肝肾阴虚", "燥热"), metrics = listOf("眼表评分", "用眼时长", "湿度"),
            primary = "养正", secondary = "定志", focus = "20-20-20 用眼休息",
        ),
        DiseaseFramework(
            id = "cond-683", name = "视疲劳", tier = "A",
            overall = "视疲劳与连续用眼、屈光矫正和睡眠相关",
            patterns = listOf("肝肾不足", "气血两虚"), metrics = listOf("用眼时长", "视疲劳评分", "睡眠"),
            primary = "定志", secondary = "养正", focus = "用眼间歇与远眺",
        ),
        DiseaseFramework(
            id = "cond-684", name = "睑板腺功能障碍", tier = "B",
            overall = "睑板腺功能障碍以热敷、清洁和用眼习惯为主",
            patterns = listOf("脾胃湿热", "阴虚"), metrics = listOf("睑缘评分", "热敷", "用眼"),
            primary = "定志", secondary = "养正", focus = "每日热敷与睑缘清洁",
        ),
        DiseaseFramework(
            id = "cond-685", name = "复发性口腔溃疡", tier = "B",
            overall = "复发性口腔溃疡与压力、睡眠和饮食相关",
            patterns = listOf("心脾积热", "阴虚火旺"), metrics = listOf("溃疡频次", "疼痛", "睡眠"),
            primary = "养正", secondary = "安神", focus = "避免辛辣与睡眠",
        ),
        DiseaseFramework(
            id = "cond-686", name = "牙周炎（协同）", tier = "B",
            overall = "牙周炎协同管理以口腔清洁、复查和吸烟管理为主",
            patterns = listOf("胃火", "肾虚"), metrics = listOf("出血", "牙周袋", "吸烟"),
            primary = "定志", secondary = "养正", focus = "巴氏刷牙与牙线",
        ),
        DiseaseFramework(
            id = "cond-687", name = "过敏性结膜炎", tier = "B",
            overall = "过敏性结膜炎与过敏原、季节和揉眼行为相关",
            patterns = listOf("风热犯目", "肺脾气虚"), metrics = listOf("痒感评分", "过敏原", "揉眼"),
            primary = "开窍", secondary = "养正", focus = "避免揉眼与过敏原回避",
        ),
        DiseaseFramework(
            id = "cond-688", name = "类风湿关节炎（稳定期）", tier = "C",
            overall = "类风湿关节炎稳定期以规范用药、关节保护和康复为主",
            patterns = listOf("风寒湿痹", "肝肾亏虚"), metrics = listOf("关节肿痛", "晨僵", "炎症指标"),
            primary = "定志", secondary = "养正", focus = "关节保护与温和活动",
        ),
        DiseaseFramework(
            id = "cond-689", name = "干燥综合征", tier = "C",
            overall = "干燥综合征以保湿、口腔护理和疲劳管理为主",
            patterns = listOf("阴虚燥热", "气血两虚"), metrics = listOf("口干评分", "眼干", "疲劳"),
            primary = "养正", secondary = "定志", focus = "少量多次饮水与口腔护理",
        ),
        DiseaseFramework(
            id = "cond-690", name = "强直性脊柱炎（稳定期）", tier = "C",
            overall = "强直性脊柱炎稳定期以伸展训练、姿势和用药依从为主",
            patterns = listOf("肾虚督寒", "湿热瘀阻"), metrics = listOf("晨僵", "活动度", "炎症指标"),
            primary = "定志", secondary = "养正", focus = "每日伸展与姿势训练",
        ),
        DiseaseFramework(
            id = "cond-691", name = "过敏性紫癜（稳定期）", tier = "C",
            overall = "过敏性紫癜稳定期以诱因回避、复查和休息为主",
            patterns = listOf("血热妄行", "脾虚"), metrics = listOf("皮疹", "尿检", "诱因"),
            primary = "养正", secondary = "定志", focus = "休息与复查",
        ),
        DiseaseFramework(
            id = "cond-692", name = "缺铁性贫血（轻中度）", tier = "B",
            overall = "缺铁性贫血以铁摄入、病因复查和疲劳管理为主",
            patterns = listOf("气血两虚", "脾胃虚弱"), metrics = listOf("血红蛋白", "铁蛋白", "疲劳"),
            primary = "养正", secondary = "定志", focus = "铁摄入与病因复查",
        ),
        DiseaseFramework(
            id = "cond-693", name = "衰弱综合征", tier = "B",
            overall = "衰弱综合征以蛋白、抗阻训练和多重用药梳理为主",
            patterns = listOf("脾肾亏虚", "气血不足"), metrics = listOf("握力", "步速", "体重"),
            primary = "养正", secondary = "定志", focus = "抗阻训练与用药梳理",
        ),
        DiseaseFramework(
            id = "cond-694", name = "跌倒高风险", tier = "B",
            overall = "跌倒高风险以肌力、平衡、视力和居家环境为主",
            patterns = listOf("肝肾亏虚", "气血不足"), metrics = listOf("步态", "平衡", "跌倒史"),
            primary = "定志", secondary = "养正", focus = "平衡训练与居家改造",
        ),
        DiseaseFramework(
            id = "cond-695", name = "术后恢复（非急性）", tier = "B",
            overall = "术后恢复以渐进活动、蛋白摄入和睡眠为主",
            patterns = listOf("气血两虚", "脾胃虚弱"), metrics = listOf("活动量", "疼痛", "睡眠"),
            primary = "养正", secondary = "定志", focus = "渐进活动与蛋白分配",
        ),
        DiseaseFramework(
            id = "cond-696", name = "轻度认知功能下降", tier = "C",
            overall = "轻度认知下降以认知训练、运动和社会参与为主",
            patterns = listOf("肾精不足", "痰浊蒙窍"), metrics = listOf("认知评分", "步数", "社交"),
            primary = "定志", secondary = "养正", focus = "认知训练与规律运动",
        ),
    )

    /**
     * Indexes the list by id so that of() does one hash lookup instead of scanning up to 100
     * entries. associateBy keeps the last value for a repeated key, so a second entry with an
     * existing id would replace the first here while the list keeps both. Keys are matched exactly
     * and are case-sensitive. For example, "cond-501" resolves, but "COND-501" and "cond-501 "
     * with a trailing space do not. The index is built after the list, in declaration order.
     * Moving this property above the list would make it read an uninitialised value.
     */
    private val byId: Map<String, DiseaseFramework> = all.associateBy { it.id }

    /**
     * Returns null in two cases without throwing: when the id is null, because the safe call skips
     * the map entirely, and when the id is not a key in byId. For example, of("cond-696") returns
     * the entry for mild cognitive decline, while of("cond-550") returns null, because no entry
     * uses an id from cond-505 through cond-600. Callers must handle the null result. The returned
     * object is the same instance held in the list, not a copy.
     */
    fun of(id: String?): DiseaseFramework? = id?.let { byId[it] }

    /**
     * Counts the entries in the list, not the keys in byId. With the current 100 entries and no
     * repeated id, both numbers are 100. If an id were ever repeated, this count would be larger
     * than the number of distinct ids that of() can resolve. Code that loops over ids based on
     * this number should not assume each position maps to a separate framework.
     */
    fun getCount(): Int = all.size
}
