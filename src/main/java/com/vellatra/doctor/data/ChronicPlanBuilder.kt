/*
 * Builds a ChronicPlan for one encounter by merging the server projection with the local profile,
 * disease framework, clinical scheme, scheme summary and visit record. build first works out the
 * gaps and the stage. From these it derives the intensity, which then sets the monitoring
 * frequency, the review weeks and the triggers. At each step projection data wins when present,
 * then local profile or framework data, then fixed placeholder text. Nothing is kept between
 * calls, and the current date is read only when the projection gives no next review date.
 */
package com.vellatra.doctor.data

import java.time.LocalDate

/**
 * 长期慢病管理方案生成器。
 *
 * 融合两个来源：
 * - 服务端产出的个体投影（[InstrumentProjection]：缺口行动、五法任务、阶段、复审日期等）；
 * - 本地已有的 OpsProfile / DiseaseFramework / SchemeSummary / VisitRecord（无服务端投影时的降级）。
 *
 * 本页**不生成**默认方剂/改药味剂量，只摘要已签医案处方与复诊建议。
 */
object ChronicPlanBuilder {

    /**
     * Maps each of the five method names to the short code used to match projection methods. Every
     * name in methodOrder must be a key here, because getValue throws on a missing key.
     */
    private val METHOD_CODES = mapOf(
        "安神" to "an",
        "解郁" to "jie",
        "开窍" to "kai",
        "定志" to "ding",
        "养正" to "yang",
    )

    /**
     * Order matters: gaps and stage must exist before intensity, and intensity then feeds
     * monitoring frequency, review weeks and the adjust list.
     */
    fun build(
        encounter: Encounter,
        profile: OpsProfile?,
        projection: InstrumentProjection?,
        framework: DiseaseFramework?,
        scheme: SchemeSummary?,
        record: VisitRecord?,
        clinical: ClinicalScheme? = null,
    ): ChronicPlan {
        // 个体化缺口域：有服务端投影优先用其缺口行动域，否则用本地 OpsProfile
        val gaps: List<String> = when {
            // Only a null gapActions falls back to the profile. An empty list from the projection
            // still wins and yields no gaps.
            projection?.gapActions != null -> projection.gapActions.map { it.name }
            profile != null -> profile.gapDomains?.map { it.name }.orEmpty()
            else -> emptyList()
        }

        // A blank projection stage label is skipped, so the profile stage and then the placeholder
        // are tried.
        val stage = projection?.tracking?.stageLabel?.takeIf { it.isNotBlank() }
            ?: profile?.stage?.label ?: "未进入阶段"
        // Without a profile risk, any encounter risk gives the attention label; otherwise the risk
        // is marked as awaiting assessment.
        val risk = profile?.risk?.label
            ?: if (encounter.risks.isNotEmpty()) "关注" else "待评估"
        // Rendered as "level · label", for example level 2 and label X give "2 · X".
        val reversal = profile?.reversal?.let { "${it.level} · ${it.label}" } ?: "待评估"

        val intensity = when {
            // INTENSIVE is tested first, so an ESCALATE risk wins even in a maintain stage. Two
            // encounter risks, or two gap domains, are also enough.
            profile?.risk == OpsRisk.ESCALATE || encounter.risks.size >= 2 || gaps.size >= 2 -> PlanIntensity.INTENSIVE
            // Stage is compared as label text, so a projection stage label must match the enum
            // label exactly to count as maintain.
            stage == OpsStage.MAINTAIN.label || stage == OpsStage.COMPLETE.label -> PlanIntensity.MAINTAIN
            else -> PlanIntensity.STANDARD
        }

        // A null or unknown tier falls to the 4-week window.
        val window = when (framework?.tier) {
            "A" -> "12 周（A 级可逆窗口）"
            "B" -> "8 周（B 级改善窗口）"
            else -> "4 周（C 级随访窗口）"
        }
        val target = profile?.reversal?.goal?.takeIf { it.isNotBlank() }
            ?: "按病种路径目标区间（待专业批准）"

        // 监测指标：框架指标 + 缺口补采
        val monitorMetrics: List<String> = (framework?.metrics.orEmpty() + gaps).distinct()

        // 指标 × 目标：深度框架各域目标优先，否则用框架指标与通用目标。
        val targets: List<PlanTarget> = if (!clinical?.domains.isNullOrEmpty()) {
            // The !! is covered by the isNullOrEmpty check above. distinctBy keeps the first
            // domain's target when a metric repeats across domains.
            clinical!!.domains.flatMap { d ->
                d.metrics.map { m ->
                    PlanTarget(
                        metric = m,
                        baseline = "待采集 / 待确认",
                        target = d.target,
                        window = window,
                        source = "深度框架 · ${d.code}",
                        status = if (gaps.isNotEmpty()) "证据缺口" else "待基线",
                    )
                }
            }.distinctBy { it.metric }
        } else {
            // In this branch targets come only from framework metrics, not from gaps, and all of
            // them share the one profile goal.
            val raw = framework?.metrics.orEmpty()
            raw.map { metric ->
                PlanTarget(
                    metric = metric,
                    baseline = "待采集 / 待确认",
                    target = target,
                    window = window,
                    source = metricSource(metric),
                    status = if (gaps.isNotEmpty()) "证据缺口" else "待基线",
                )
            }
        }

        // 五法动作：服务端 InstrumentMethod 已建立时优先，其次深度框架方法，再按框架主法/协同法兜底。
        val methodOrder = listOf("安神", "解郁", "开窍", "定志", "养正")
        // Always yields exactly five actions in methodOrder, including methods that are not
        // established.
        val actions: List<PlanAction> = methodOrder.map { name ->
            val code = METHOD_CODES.getValue(name)
            // A projection method matches by short code or by full name, and the first match is
            // used.
            val inst = projection?.methods?.firstOrNull { it.code == code || it.name == name }
            val clin = clinical?.methods?.firstOrNull { it.name == name }
            val role = when {
                // A matched method whose role is "未建立" counts as absent for role and action text.
                // It still makes the source the follow-up ledger on the source line below.
                inst != null && inst.role != "未建立" -> inst.role ?: "主法"
                clin != null -> clin.role
                framework?.primary == name -> "主法（待建立）"
                framework?.secondary == name -> "协同（待建立）"
                else -> "未建立"
            }
            // Null when there is no matched method or it has no tasks; only undone tasks remain.
            val pending = inst?.tasks?.filter { !it.done }
            val current = when {
                !pending.isNullOrEmpty() -> pending.joinToString("；") { it.title }
                inst != null && inst.role != "未建立" -> "本期无待执行任务；按复盘再建"
                clin != null -> clin.actions.joinToString("；")
                framework?.primary == name -> framework?.focus?.takeIf { it.isNotBlank() } ?: "按病种路径建立主法动作"
                framework?.secondary == name -> "按病种路径建立协同动作"
                else -> "未建立，不为凑满而设"
            }
            // done and total default to 0 when the projection has no matching method.
            PlanAction(
                method = name,
                role = role,
                action = current,
                done = inst?.done ?: 0,
                total = inst?.total ?: 0,
                taskTitles = pending?.map { it.title }.orEmpty(),
                established = inst != null && inst.role != "未建立",
                source = when {
                    inst != null -> "随访账本"
                    clin != null -> if (ClinicalSchemeLibrary.isSpecific(clinical?.id ?: "")) "病种深度框架" else "通用病种框架"
                    framework?.primary == name || framework?.secondary == name -> "病种路径（通用，待个体化）"
                    else -> "未建立"
                },
                code = code,
            )
        }

        // 监测：深度框架各域指标优先，否则按监测指标与方案强度生成
        val clinicalMonitor: List<PlanMonitor> = clinical?.domains.orEmpty().flatMap { d ->
            d.metrics.map { m -> PlanMonitor(m, d.frequency, "深度框架 · ${d.code}", "患者 + 机构复核") }
        }
        // Clinical-domain monitoring replaces the metric-based list entirely and is deduplicated
        // by item.
        val monitoring: List<PlanMonitor> = if (clinicalMonitor.isNotEmpty()) {
            clinicalMonitor.distinctBy { it.item }
        } else {
            // Metrics that are also gaps get family collection as owner, because they still need
            // data.
            monitorMetrics.map { metric ->
                PlanMonitor(
                    item = metric,
                    frequency = intensity.monitoring,
                    source = metricSource(metric),
                    owner = if (gaps.contains(metric)) "患者 + 家庭补采" else "患者 + 机构复核",
                )
            }
        }

        // Otherwise today plus the intensity's reviewWeeks, formatted as an ISO date such as
        // 2-digit month and day.
        val nextReview = projection?.tracking?.nextReview?.takeIf { it.isNotBlank() }
            ?: LocalDate.now().plusWeeks(intensity.reviewWeeks.toLong()).toString()

        // Four fixed triggers keep their order; the gap, intensive and clinical escalation entries
        // are added between or after them.
        val adjust = buildList {
            add("连续 2 次复盘未达目标或指标反向")
            add("出现红旗 / 急症表现")
            if (gaps.isNotEmpty()) add("HDEB 关键缺口未在 ${intensity.reviewWeeks} 周内补齐")
            add("执行覆盖 < 60% 或家庭无法承接")
            if (intensity == PlanIntensity.INTENSIVE) add("强化期每周复核，直至风险降级")
            clinical?.workflow?.escalation.orEmpty().forEach { add(it) }
        }

        // Order: scheme red flags, at most three exclusions, then three fixed safety rules that
        // are always present.
        val safety = buildList {
            scheme?.redFlags.orEmpty().forEach { add(PlanSafety("红旗", it)) }
            clinical?.positioning?.exclusion.orEmpty().take(3).forEach { add(PlanSafety("转介", it)) }
            add(PlanSafety("红旗", "胸痛、呼吸困难、意识改变 → 立即急诊"))
            add(PlanSafety("暂停", "反复低血糖、持续高热、剧烈腹痛 → 暂停方案并联系医生"))
            add(PlanSafety("转诊", "新发或加重的神经症状、视力/语言异常 → 尽快转诊"))
        }

        // HDEB 可用域：有服务端投影按其域状态计数，否则用本地 OpsProfile
        val domainTotal = projection?.domains?.size ?: 4
        // With no projection, total is 4 and ready comes from the profile, so the evidence reads
        // like "HDEB 2/4". With a projection, both come from its domain list.
        val domainReady = projection?.domains?.count { it.state == "available" }
            ?: (profile?.readyDomainCount ?: 0)

        val axis = projection?.axis.orEmpty().map { "${it.statement}（${it.statusLabel}）" }
        // A blank statement falls back to the metric name. The suffix counts the issue's evidence
        // references.
        val local = projection?.local.orEmpty().map { issue ->
            val statement = issue.statement.ifBlank { issue.metric }
            "$statement（证据 ${issue.evidenceRefs.size} 项）"
        }

        // Condition precedence: clinical name, framework name, joined non-blank profile
        // conditions, then placeholder.
        return ChronicPlan(
            condition = clinical?.name ?: framework?.name ?: (profile?.conditions?.joinToString(" · ")?.takeIf { it.isNotBlank() } ?: "未确认主病路径"),
            pathwayNote = clinical?.positioning?.goal
                ?: framework?.overall
                ?: "未关联病种路径；先在患者详情确认主病，再生成目标与监测项。",
            stage = stage,
            risk = risk,
            reversal = reversal,
            intensity = intensity,
            evidence = "HDEB $domainReady/$domainTotal 域可用",
            gaps = gaps,
            hypotheses = axis,
            localIssues = local,
            patterns = framework?.patterns.orEmpty(),
            targets = targets,
            actions = actions,
            monitors = monitoring,
            nextReview = nextReview,
            reviewTriggers = adjust,
            safety = safety,
            formula = record?.formula?.takeIf { it.isNotBlank() } ?: "本次未开方",
            formulaNote = if (record?.formula?.isNotBlank() == true)
                "引用已签医案 v${record?.version ?: 1} 原文；调整须走方药调整与药师审方。"
            else
                "处方须在诊后签署页由医师辨证开具；本页不生成默认方、不改药味与剂量。",
            sourceNote = if (projection != null)
                if (clinical != null) {
                    // clinical is smart-cast non-null here, so no default id is needed, unlike the
                    // action source line.
                    if (ClinicalSchemeLibrary.isSpecific(clinical.id))
                        "个体证据、五法任务与阶段来自服务端投影；目标与动作参考病种深度框架（待机构复核）。"
                    else
                        "个体证据、五法任务与阶段来自服务端投影；目标与动作参考通用病种框架（待病种负责人细化）。"
                } else {
                    "个体证据、五法任务与阶段来自服务端投影；病种路径来自病种框架。"
                }
            else
                "服务端投影未同步：本页展示病种路径与本机任务，不伪造个体结论。",
        )
    }

    /**
     * Substring match against keywords with the lab list tested first, so a metric matching both
     * lists is labelled as a lab item.
     */
    private fun metricSource(metric: String): String = when {
        listOf("血糖", "尿酸", "血脂", "糖化", "肝功", "甲功", "血红蛋白", "铁蛋白").any { metric.contains(it) } -> "检验 / 机构复核"
        listOf("血压", "心率", "体重", "腰围", "步数", "睡眠").any { metric.contains(it) } -> "设备 / 自报"
        else -> "自报 / 机构复核"
    }
}
