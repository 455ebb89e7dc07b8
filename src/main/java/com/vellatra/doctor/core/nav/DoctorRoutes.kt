/*
 * Collects the route patterns registered with navigation, each using {name} placeholders, together
 * with builder functions that turn arguments into the concrete strings passed to navigate.
 * Patterns and builders repeat the same literals rather than deriving one from the other, so
 * renaming a segment means editing both, or the built string stops matching its pattern. Path
 * builders splice values in as given, while the query-style builders URL-encode their text.
 * visitFor picks among the pre, live and post builders from an encounter's status, and
 * doctorAppNavLaunch uses plan to open a subject's plan screen.
 */
package com.vellatra.doctor.core.nav

import android.net.Uri
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.EncounterStatus

object DoctorRoutes {
  /**
   * Routes without placeholders take no arguments, so callers navigate with the constant itself
   * and need no builder.
   */
  const val LOGIN = "login"
  const val REGISTER = "register"              // 注册
  const val HUB = "hub"
  const val KNOWLEDGE = "knowledge"            // 知识百科主页
  /**
   * Filled by knowledge(Int), so knowledge(3) yields "knowledge/3" and the destination receives
   * the index as its decimal text.
   */
  const val KNOWLEDGE_DETAIL = "knowledge/{index}"
  // 诊疗知识库浏览（浏览 / 搜索 / 收藏）
  const val KNOWLEDGE_BROWSE = "knowledge-browse?tab={tab}&sub={sub}&q={q}&fav={fav}"
  const val CLINICAL_TOOLS = "clinical-tools"  // 数字中医工具主页
  const val CLINICAL_TOOL_DETAIL = "clinical-tools/{toolId}"
  /**
   * Plain "agent" and AGENT's "agent/{id}" differ in segment count, so both can be registered side
   * by side.
   */
  const val AGENT_MONITOR = "agent"            // 智能体监控
  const val AGENT = "agent/{id}"               // 智能体协同
  const val SEDIMENT = "sediment/{id}"         // 经验沉淀与知识生长
  const val VOICE = "voice/{id}"               // 语音
  const val GLASSES_HUD = "glasseshud/{id}"    // AR 眼镜 HUD
  const val PULSE = "pulse/{id}"               // 脉象
  const val STATE = "state/{id}"               // 状态识别
  const val PLAN = "plan/{id}"                 // 候选方案
  const val SAFETY = "safety/{id}"             // 安全校验
  const val HDEB = "hdeb/{id}"
  const val GRAPH = "graph/{id}"               // 图谱
  const val MEMORY = "memory/{id}"             // 记忆数据库
  const val LOOP = "loop/{id}"
  const val OFFLINE = "offline/{id}"           // 离线端侧
  const val TASKPLAN = "taskplan/{id}"         // Task→Plan 编排
  const val REASON = "reason/{id}"             // 推理
  const val TRACKING = "tracking/{id}"         // 调理追踪
  const val TWIN = "twin/{id}"                 // 数字孪生
  const val SHARED = "shared/{subjectId}"      // 医生分享
  const val EXAM_EDITOR = "exam/{id}"          // 病例编辑入口
  const val STRUCTURED_EXAM = "exam-structured/{id}"
  const val COCKPIT = "cockpit/{subjectId}"    // 驾驶舱
  const val INSTRUMENT = "instrument/{subjectId}" // 指标仪表
  const val FAMILY = "family/{subjectId}"      // 家庭
  /**
   * The URL key is subject_id while the placeholder name is subjectId, and selection() fills it
   * with an encoded value.
   */
  const val SELECTION = "selection?subject_id={subjectId}" // 方案选择
  const val PACKAGES = "packages?subject_id={subjectId}"   // 方案包
  const val VERSIONS = "versions/{id}"         // 版本时间轴
  const val COMPLETE = "complete/{id}"         // 完成态
  const val TRENDS = "trends/{id}"             // 趋势
  const val POINTS = "points/{id}"
  const val TRANSCRIPT = "transcript/{id}"     // 转写
  const val INSIGHT = "insight/{id}"           // 洞察
  const val HINTS = "hints/{id}"               // 建议
  const val ASSIST = "assist/{id}"             // 辅助
  const val RXCONFIRM = "rxconfirm/{id}"       // 处方确认
  const val EVIDENCE = "evidence/{id}"         // 证据来源
  const val RECORD_CHECK = "recordcheck/{id}"  // 记录校验
  const val RX_ADJUST = "rxadjust/{id}"        // 处方调整
  const val STEADY = "steady/{id}"             // 稳定度量
  const val FACE = "face/{id}"                 // 面象
  const val TONGUE = "tongue/{id}"             // 舌象
  const val INTERVIEW = "interview/{id}"       // 问诊
  const val CAPTURE = "capture/{id}"           // 采集
  const val CAPTURE_DONE = "capturedone/{id}"  // 采集结束回看
  const val HOME = "home"
  const val CARE = "care"
  const val FOLLOW_UP = "followup"
  const val PRESCRIPTIONS = "prescriptions"
  // 患者管理 / 咨询 / 我的
  const val PATIENTS = "patients"
  const val CONSULT = "consult"
  const val ME = "me"
  const val CLINIC = "clinic"
  const val PATIENT = "patient/{id}"
  const val PRE = "pre/{id}"
  const val LIVE = "live/{id}"
  const val POST = "post/{id}"
  // 脱敏病例记录
  const val RECORD_MASKED = "records/masked/{id}"
  // 病例详情
  const val RECORD_DETAIL = "records/detail/{recordId}"
  const val CONSENT = "consent/{id}"
  // 名医案例
  const val FAMOUS_CASES = "famous-cases?q={q}&tab={tab}&insights={insights}"
  /**
   * Carries two more path segments than FAMOUS_CASES, whose arguments all sit in the query, so the
   * two patterns stay distinct.
   */
  const val FAMOUS_CASE_DETAIL = "famous-cases/detail/{caseId}"
  const val CONSULT_DETAIL         = "consult/{consultId}"
  const val COLLABORATION          = "collaboration"         // 多智能体协作诊断
  /**
   * A fixed two-segment route under records, separate from the three-segment masked and detail
   * patterns.
   */
  const val RECORD_INSIGHTS        = "records/insights"       // 病例知识库下级
  const val DEVICES                = "devices"                // 多设备
  const val SCHEMES                = "schemes"                // 辨证施治方案库
  const val SCHEME_DETAIL          = "schemes/{diseaseId}"    // 方案详情
  /**
   * Shares its first two segments with SCHEME_DETAIL and adds a plan segment plus the subject id.
   */
  const val SCHEME_PLAN            = "schemes/{diseaseId}/plan/{subjectId}"  // 按方案生成诊疗计划
  const val PHARMACY               = "pharmacy"
  const val SPACES                 = "spaces"                 // 空间
  const val SEARCH                 = "search"                 // 搜索
  const val TODO                   = "todo"                   // 待办
  const val RECORDS                = "records"                // 病例知识库
  const val JOURNEY                = "journey"               // 历程
  const val PRIVACY                = "privacy"                // 隐私
  const val TEACHING               = "teaching"              // 教学案例库
  const val MENTOR                 = "mentor"                 // 医生导师
  const val CAPABILITIES           = "capabilities"           // 功能说明
  const val NETWORK                 = "network"
  const val SETTINGS = "settings"
  const val AUDIT = "audit"
  const val ELDER = "elder"
  const val WORKBENCH = "workbench"

  /**
   * Both values go in unencoded, so neither may contain a slash, e.g. schemePlan("d1", "s9") gives
   * "schemes/d1/plan/s9".
   */
  fun schemePlan(diseaseId: String, subjectId: String): String = "schemes/$diseaseId/plan/$subjectId"

  /**
   * Like the other one-placeholder builders below, this prefixes the id with the pattern's literal
   * segment and inserts the id unencoded.
   */
  fun patient(id: String): String = "patient/$id"

  fun pre(id: String): String = "pre/$id"

  fun live(id: String): String = "live/$id"

  fun post(id: String): String = "post/$id"

  fun masked(encounterId: String): String = "records/masked/$encounterId"

  fun recordDetail(recordId: String): String = "records/detail/$recordId"

  fun consent(id: String): String = "consent/$id"

  fun capture(id: String): String = "capture/$id"

  fun agent(id: String): String = "agent/$id"

  fun knowledge(index: Int): String = "knowledge/$index"

  fun clinicalTool(id: String): String = "clinical-tools/$id"

  /**
   * Every parameter has a default, so all four placeholders are always filled; fav is sent as 1 or
   * 0 and q is URL-encoded, e.g. knowledgeBrowse(tab = 1, q = "a b", fav = true) gives
   * "knowledge-browse?tab=1&sub=0&q=a%20b&fav=1".
   */
  fun knowledgeBrowse(tab: Int = 0, sub: Int = 0, q: String = "", fav: Boolean = false): String =
    "knowledge-browse?tab=$tab&sub=$sub&q=${Uri.encode(q)}&fav=${if (fav) 1 else 0}"

  /**
   * Same scheme as knowledgeBrowse, with q encoded and insights sent as 1 or 0, e.g. famousCases(q
   * = "x", tab = 2) gives "famous-cases?q=x&tab=2&insights=0".
   */
  fun famousCases(q: String = "", tab: Int = 0, insights: Boolean = false): String =
    "famous-cases?q=${Uri.encode(q)}&tab=$tab&insights=${if (insights) 1 else 0}"

  fun famousCaseDetail(id: String): String = "famous-cases/detail/$id"

  fun consultDetail(id: String): String = "consult/$id"

  fun voice(id: String): String = "voice/$id"

  fun glassesHud(id: String): String = "glasseshud/$id"

  fun pulse(id: String): String = "pulse/$id"

  fun state(id: String): String = "state/$id"

  fun plan(id: String): String = "plan/$id"

  fun safety(id: String): String = "safety/$id"

  fun hdeb(id: String): String = "hdeb/$id"

  fun graph(id: String): String = "graph/$id"

  fun memory(id: String): String = "memory/$id"

  fun loop(id: String): String = "loop/$id"

  fun offline(id: String): String = "offline/$id"

  fun taskplan(id: String): String = "taskplan/$id"

  fun reason(id: String): String = "reason/$id"

  fun tracking(id: String): String = "tracking/$id"

  fun twin(id: String): String = "twin/$id"

  fun shared(subjectId: String): String = "shared/$subjectId"

  fun examEditor(id: String): String = "exam/$id"

  fun cockpit(subjectId: String): String = "cockpit/$subjectId"

  fun instrument(subjectId: String): String = "instrument/$subjectId"

  fun family(subjectId: String): String = "family/$subjectId"

  /**
   * Encodes the subject id because it travels as a query value; packages() below does the same for
   * its own route.
   */
  fun selection(subjectId: String = ""): String = "selection?subject_id=${Uri.encode(subjectId)}"

  fun packages(subjectId: String = ""): String = "packages?subject_id=${Uri.encode(subjectId)}"

  fun sediment(id: String): String = "sediment/$id"

  fun versions(id: String): String = "versions/$id"

  fun complete(id: String): String = "complete/$id"

  fun trends(id: String): String = "trends/$id"

  fun points(id: String): String = "points/$id"

  fun transcript(id: String): String = "transcript/$id"

  fun insight(id: String): String = "insight/$id"

  fun hints(id: String): String = "hints/$id"

  fun assist(id: String): String = "assist/$id"

  fun rxconfirm(id: String): String = "rxconfirm/$id"

  fun evidence(id: String): String = "evidence/$id"

  fun recordCheck(id: String): String = "recordcheck/$id"

  fun rxAdjust(id: String): String = "rxadjust/$id"

  fun steady(id: String): String = "steady/$id"

  fun face(id: String): String = "face/$id"

  fun tongue(id: String): String = "tongue/$id"

  fun interview(id: String): String = "interview/$id"

  fun captureDone(id: String): String = "capturedone/$id"

  // 按就诊状态选择诊前 / 诊中 / 诊后页面
  fun visitFor(encounter: Encounter): String = when (encounter.status) {
    // The when is an expression with no else branch, so it must name every EncounterStatus value,
    // and a newly added status will not compile until it is mapped here.
    EncounterStatus.WAITING -> pre(encounter.id)
    EncounterStatus.IN_CONSULT -> live(encounter.id)
    // UNKNOWN is routed the same way as WAITING, to the pre-visit page.
    EncounterStatus.UNKNOWN -> pre(encounter.id)
    // These three statuses share the post-visit route, e.g. a REFERRED encounter with id "e7" maps
    // to "post/e7".
    EncounterStatus.COMPLETED,
    EncounterStatus.REFERRED,
    EncounterStatus.CANCELLED -> post(encounter.id)
  }
}
