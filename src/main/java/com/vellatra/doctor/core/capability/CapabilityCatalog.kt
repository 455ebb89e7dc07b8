/*
 * Keeps one fixed table that maps each navigation route pattern to a capability status and display
 * text, and answers status and title lookups from it. The `entries` list is the single source:
 * `byRoute` indexes it once by route string, `statusFor` and `titleFor` read that index, and
 * `preview` and `grouped` filter the list directly. Keys are the literal patterns, placeholders
 * and query templates included, so callers must pass the pattern such as "patient/{id}", not a
 * filled-in route. Nothing here changes after initialization, so all lookups return the same
 * answers for the life of the process.
 */
package com.vellatra.doctor.core.capability

/**
 * 功能能力表 —— 路由 → 三态。
 *
 * 维护约束：新增路由必须在此登记，否则 [statusFor] 默认按 DEMO 标示，
 * 且预览清单会缺失该入口。
 */
object CapabilityCatalog {

    /**
     * Arguments are positional: route key, title, status, then a free-text note. Order matters
     * only for the list views: `preview` and `grouped` keep list order, so the interleaved section
     * blocks collapse into one run per status. For example, "capabilities" lands in the AVAILABLE
     * group right after "workbench". `grouped` walks `CapabilityStatus.values()` in enum
     * declaration order and gives a status with no entries an empty list rather than dropping it.
     * A base route and its parameterized form, such as "consult" and "consult/{consultId}", are
     * separate keys and need separate entries.
     */
    val entries: List<CapabilityEntry> = listOf(
        // —— 已可用 ——
        CapabilityEntry("login", "登录与角色", CapabilityStatus.AVAILABLE, "本机会话；正式模式需机构账号服务"),
        CapabilityEntry("home", "侍诊首页", CapabilityStatus.AVAILABLE, "今日队列、下一位患者与待办"),
        CapabilityEntry("patients", "患者列表", CapabilityStatus.AVAILABLE, "本院已分配病例"),
        CapabilityEntry("patient/{id}", "患者详情", CapabilityStatus.AVAILABLE, "概览 / 证据 / 方案 / 记录"),
        CapabilityEntry("pre/{id}", "诊前准备", CapabilityStatus.AVAILABLE, "摘要、四诊、缺口与补采"),
        CapabilityEntry("live/{id}", "诊中侍诊", CapabilityStatus.AVAILABLE, "计时、事实确认、快照与边接诊边查"),
        CapabilityEntry("post/{id}", "诊后签署", CapabilityStatus.AVAILABLE, "单页签署、完整度校验与草稿"),
        CapabilityEntry("complete/{id}", "门诊完成回执", CapabilityStatus.AVAILABLE, "签署后的完成回执"),
        CapabilityEntry("clinic", "门诊与到诊", CapabilityStatus.AVAILABLE, "签到、未到、叫号与现场加号"),
        CapabilityEntry("records", "医案库", CapabilityStatus.AVAILABLE, "检索、筛选、批量导出与版本"),
        CapabilityEntry("prescriptions", "处方与审方", CapabilityStatus.AVAILABLE, "检索、待审优先与批量导出"),
        CapabilityEntry("followup", "复诊随访", CapabilityStatus.AVAILABLE, "到期、升级与批量完成"),
        CapabilityEntry("todo", "待办中心", CapabilityStatus.AVAILABLE, "待接诊 / 待签 / 待审 / 随访 / 会诊"),
        CapabilityEntry("workbench", "工作台", CapabilityStatus.AVAILABLE, "按任务分组的功能入口与能力状态"),
        // —— 样例 / 演示 ——
        CapabilityEntry("cockpit/{subjectId}", "稳态作战室", CapabilityStatus.DEMO, "三层/四域/五法/阶段来自既有记录；未接真实路径服务"),
        CapabilityEntry("instrument/{subjectId}", "医案仪主线", CapabilityStatus.DEMO, "五环读取服务端数据；轴神假设可复核、缺口可补证、五法任务可执行；不合成健康总分；眼镜/仪器硬件未接入"),
        CapabilityEntry("family/{subjectId}", "家庭日常", CapabilityStatus.DEMO, "家庭成员与任务为只读；不新建家庭任务账本"),
        CapabilityEntry("network", "三级专业干预网络", CapabilityStatus.DEMO, "机构节点与号源为本地样例；未接机构目录服务"),
        CapabilityEntry("selection?subject_id={subjectId}", "医养选品", CapabilityStatus.DEMO, "按缺口归一的目录为本地样例；医生端不产生订单"),
        CapabilityEntry("packages?subject_id={subjectId}", "一人一方套餐", CapabilityStatus.DEMO, "套餐模板与组件为本地样例；未接批准路径服务"),
        CapabilityEntry("devices", "医疗设备与数据", CapabilityStatus.DEMO, "设备能力与采集质量取服务端数据；未接设备域时不显示在线状态"),
        // —— 已可用 ——
        CapabilityEntry("capabilities", "能力状态总览", CapabilityStatus.AVAILABLE, "三态口径与页面徽标同源"),
        CapabilityEntry("me", "我的", CapabilityStatus.AVAILABLE, "账号、版本与治理入口"),
        CapabilityEntry("search", "全局搜索", CapabilityStatus.AVAILABLE, "患者 / 医案 / 处方 / 知识；语音未接入识别，仅解析指令"),
        CapabilityEntry("register", "患者登记", CapabilityStatus.AVAILABLE, "本机登记与建案"),
        CapabilityEntry("consent/{id}", "知情同意", CapabilityStatus.AVAILABLE, "分用途授权与撤回"),
        CapabilityEntry("capture/{id}", "采集与交接", CapabilityStatus.AVAILABLE, "A01–A11 任务与质量门控"),
        CapabilityEntry("capturedone/{id}", "采集完成", CapabilityStatus.AVAILABLE, "采集回执与草稿入口"),
        CapabilityEntry("exam/{id}", "四诊录入", CapabilityStatus.AVAILABLE, "本机录入与保存"),
        CapabilityEntry("versions/{id}", "医案版本对比", CapabilityStatus.AVAILABLE, "版本链、差异与审计"),
        CapabilityEntry("recordcheck/{id}", "医案内容核对", CapabilityStatus.AVAILABLE, "逐项核对与修改留痕"),
        CapabilityEntry("rxconfirm/{id}", "开方与医案确认", CapabilityStatus.AVAILABLE, "安全复核与签字确认"),
        CapabilityEntry("rxadjust/{id}", "方药调整", CapabilityStatus.AVAILABLE, "方药加减、安全核对与理由记录"),
        CapabilityEntry("evidence/{id}", "四诊证据采集", CapabilityStatus.AVAILABLE, "质量确认与重采"),
        CapabilityEntry("elder", "极简模式", CapabilityStatus.AVAILABLE, "大字与入口说明；语音未接入"),
        CapabilityEntry("settings", "设备与设置", CapabilityStatus.AVAILABLE, "字号、偏好与离线开关；语音与锁屏未接入"),
        CapabilityEntry("pharmacy", "药师审方", CapabilityStatus.AVAILABLE, "本机审方队列与退回"),
        // —— 样例 / 演示 ——
        CapabilityEntry("knowledge", "知识库", CapabilityStatus.DEMO, "本地公版典籍与方案母版；机构知识库未接"),
        CapabilityEntry("knowledge/{index}", "知识详情", CapabilityStatus.DEMO, "本地公版条目；未接版本化知识源"),
        CapabilityEntry("mentor", "大师智能体", CapabilityStatus.DEMO, "对话与经验流水线为本地样例；模型待接"),
        CapabilityEntry("teaching", "带教与师承", CapabilityStatus.DEMO, "课程与评分未接；仅展示流程说明"),
        CapabilityEntry("spaces", "学术知识三空间", CapabilityStatus.DEMO, "空间隔离与授权为本机状态；未接科研库"),
        CapabilityEntry("consult", "多机构会诊", CapabilityStatus.DEMO, "本机邀请与意见；未接机构间协作"),
        CapabilityEntry("consult/{consultId}", "会诊详情", CapabilityStatus.DEMO, "共享资料与讨论为本机记录；未接机构间协作"),
        CapabilityEntry("privacy", "隐私与脱敏", CapabilityStatus.DEMO, "本机生成副本与撤销；未接密钥与审计服务"),
        CapabilityEntry("audit", "访问审计", CapabilityStatus.DEMO, "本机留痕；未接机构审计"),
        CapabilityEntry("agent", "智能体运行监控", CapabilityStatus.DEMO, "运行轨迹样例；未接真实智能体"),
        CapabilityEntry("agent/{id}", "主动感知与补采", CapabilityStatus.DEMO, "推理与任务样例；模型待接"),
        CapabilityEntry("state/{id}", "神分三层", CapabilityStatus.DEMO, "服务端三层结论；模型未接入时不生成"),
        CapabilityEntry("plan/{id}", "慢病逆转方案", CapabilityStatus.DEMO, "病种路径 + 服务端数据 + 随访任务；不合成健康总分；处方只引用已签原文"),
        CapabilityEntry("hdeb/{id}", "HDEB 四位一体", CapabilityStatus.DEMO, "四域记录展示；多模态设备未接"),
        CapabilityEntry("graph/{id}", "知识图谱", CapabilityStatus.DEMO, "图谱样例；真实图谱待接"),
        CapabilityEntry("memory/{id}", "临床记忆", CapabilityStatus.DEMO, "本机构已签记录；跨机构档案未接"),
        CapabilityEntry("tracking/{id}", "连续复诊追踪", CapabilityStatus.DEMO, "历次记录对比；设备随访未接"),
        CapabilityEntry("taskplan/{id}", "自主任务规划", CapabilityStatus.DEMO, "任务来自共享账本；智能体执行未接"),
        CapabilityEntry("reason/{id}", "临床推理", CapabilityStatus.DEMO, "证据与候选来自记录；概率模型未接"),
        CapabilityEntry("assist/{id}", "侍诊辅助", CapabilityStatus.DEMO, "未接实时模型；不生成诊断或建议"),
        CapabilityEntry("transcript/{id}", "实时转写", CapabilityStatus.DEMO, "手动记录；ASR 待接"),
        CapabilityEntry("insight/{id}", "AI 实时关联", CapabilityStatus.DEMO, "按来源陈列证据；跨源关联未接"),
        CapabilityEntry("hints/{id}", "低干扰提示", CapabilityStatus.DEMO, "提示为本机派生；未接实时推理"),
        CapabilityEntry("trends/{id}", "历史趋势", CapabilityStatus.DEMO, "图表来自已记录体征；设备时序未接"),
        CapabilityEntry("points/{id}", "诊疗要点", CapabilityStatus.DEMO, "本次要点与候选辨证来自记录；不生成推荐方"),
        CapabilityEntry("loop/{id}", "随访闭环", CapabilityStatus.DEMO, "制定/下达/执行可核对；反馈通道未接"),
        CapabilityEntry("steady/{id}", "稳态重建", CapabilityStatus.DEMO, "阶段与五法来自服务端数据；长期随访未接"),
        CapabilityEntry("sediment/{id}", "学术沉淀", CapabilityStatus.DEMO, "已签医案归档与脱敏副本"),
        CapabilityEntry("face/{id}", "面象采集", CapabilityStatus.DEMO, "相机未接入；仅展示采集要求"),
        CapabilityEntry("tongue/{id}", "舌象采集", CapabilityStatus.DEMO, "相机未接入；仅展示采集要求"),
        CapabilityEntry("interview/{id}", "语音问诊", CapabilityStatus.DEMO, "问诊记录；ASR 未接"),
        CapabilityEntry("hub", "物理 AI 中枢", CapabilityStatus.DEMO, "能力全景展示，不含真实设备运行"),
        CapabilityEntry("journey", "诊疗旅程", CapabilityStatus.DEMO, "旅程与角色说明，不含真实协作数据"),
        // —— 未接入 ——
        CapabilityEntry("pulse/{id}", "脉象物理感知", CapabilityStatus.NOT_CONNECTED, "单通道设备 SDK 未接入，不得冒充三部分候"),
        CapabilityEntry("voice/{id}", "一键语音侍诊", CapabilityStatus.NOT_CONNECTED, "语音识别与模型未接入，当前仅走界面流程"),
        CapabilityEntry("twin/{id}", "多模态数字孪生", CapabilityStatus.NOT_CONNECTED, "孪生引擎未接入，仅展示字段与样例"),
        CapabilityEntry("glasseshud/{id}", "医案眼镜 HUD", CapabilityStatus.NOT_CONNECTED, "G0–G2 手机模拟：四卡、会话三态、取景质量门控与三指令；眼镜/ASR 硬件未接入，不签署不开方，演示不落账"),
        CapabilityEntry("offline/{id}", "离线与安全接管", CapabilityStatus.NOT_CONNECTED, "设备与网络监测未接入"),
        CapabilityEntry("shared/{subjectId}", "患者共享资料", CapabilityStatus.NOT_CONNECTED, "机构间共享接口未接入"),
        CapabilityEntry("ca-sign", "机构 CA 电子签名", CapabilityStatus.NOT_CONNECTED, "签署演示不落真实 CA；上线前须机构证书与可信时间戳"),
        CapabilityEntry("customs", "跨境海关三单", CapabilityStatus.NOT_CONNECTED, "海关回执未接入；跨境与诊疗轨隔离，不得冒充已清关"),
        // —— 样例 / 演示 ——
        CapabilityEntry("org-approval", "标准迁移机构审批", CapabilityStatus.DEMO, "本机可提交待审工单；未接真实审批推送，不得冒充机构已批准"),
        CapabilityEntry("sms-push", "短信与 App 推送", CapabilityStatus.DEMO, "登录短信已接阿里云（失败显流控/未送达）；日清/续方/嘱咐演示不发；App 推送未接"),
        // —— 未接入 ——
        CapabilityEntry("decoction-temp", "代煎温控全量追溯", CapabilityStatus.NOT_CONNECTED, "A25 可读代煎账本状态；煎煮曲线/冷链温控点未接入，不得宣称全量追溯")
    )

    /**
     * This must stay declared after `entries`, because object properties initialize in textual
     * order; moved above it, `entries` would not yet be set when the index is built. `associateBy`
     * keeps the last entry when two share a route, so a duplicate silently overrides the earlier
     * one's status and title. For example, `statusFor("pulse/{id}")` returns NOT_CONNECTED, but
     * `statusFor("pulse/7")` misses the index and falls back to DEMO. `titleFor("pulse/7")`
     * returns "pulse/7" itself, and `titleFor(null)` misses the index, then falls through the null
     * route to "".
     */
    private val byRoute: Map<String, CapabilityEntry> = entries.associateBy { it.route }

    /** 路由的能力态；未登记路由按 DEMO 标示。 */
    fun statusFor(route: String): CapabilityStatus =
        byRoute[route]?.status ?: CapabilityStatus.DEMO

    /** 路由主标题；未登记返回路由本身，路由为空时返回空串。 */
    fun titleFor(route: String?): String = byRoute[route]?.title ?: route ?: ""

    /** 非「已可用」清单。 */
    fun preview(): List<CapabilityEntry> = entries.filter { it.status != CapabilityStatus.AVAILABLE }

    /** 按三态分组。 */
    fun grouped(): List<Pair<CapabilityStatus, List<CapabilityEntry>>> =
        CapabilityStatus.values().map { st -> st to entries.filter { it.status == st } }
}
