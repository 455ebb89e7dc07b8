package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

// This file shows part 5 of 23 of the RemoteClinicalApi class. This part turns JSON objects
// into the ops profile and the instrument projection.
// Used here, declared in other parts:
//   private fun <T> parseArray(array: JSONArray?, parser: (JSONObject) -> T): List<T>
//   private fun opsStageOf(label: String): OpsStage
//   private fun opsRiskOf(label: String): OpsRisk
//   private fun opsTierOf(label: String): OpsTier
//   private fun opsAutonomyOf(label: String): OpsAutonomy
//   private fun strings(array: JSONArray?): List<String>
class RemoteClinicalApi(
) {

    /**
     * Each absent or non-numeric field becomes a default rather than an error: "" for text, 0 for
     * numbers.
     */
    private fun parseOpsProfile(o: JSONObject): OpsProfile {
        // A missing intel object turns all three OpsIntelSet values into "".
        val intel = o.optJSONObject("intel")
        // A missing array is swapped for an empty one, so the loop below yields an empty list
        // instead of failing.
        val domains = o.optJSONArray("domains") ?: JSONArray()
        val methods = o.optJSONArray("methods") ?: JSONArray()
        // planId checks isNull first because optString returns the text "null" for a JSON null.
        // encounterId only drops blank values, so a JSON null there stays "null".
        return OpsProfile(
            patientId = o.optString("patient_id"),
            name = o.optString("name"),
            age = o.optInt("age"),
            gender = o.optString("gender"),
            conditions = strings(o.optJSONArray("conditions")),
            stage = opsStageOf(o.optString("stage")),
            day = o.optInt("day"),
            risk = opsRiskOf(o.optString("risk")),
            encounterId = o.optString("encounter_id").takeIf { it.isNotBlank() },
            intel = OpsIntelSet(intel?.optString("total") ?: "", intel?.optString("axis") ?: "", intel?.optString("local") ?: ""),
            // Every entry must be an object; getJSONObject throws otherwise.
            domains = (0 until domains.length()).map { i ->
                val d = domains.getJSONObject(i)
                // Arguments are positional and must follow the OpsDomain parameter order.
                // parseInstrument maps hdeb domains the same way.
                OpsDomain(d.optString("code"), d.optString("name"), d.optString("plain"), d.optString("state"), d.optString("value"), d.optString("source"))
            },
            methods = (0 until methods.length()).map { i ->
                val m = methods.getJSONObject(i)
                // A missing done or total reads as 0.
                OpsMethod(m.optString("code"), m.optString("name"), m.optString("role"), m.optInt("done"), m.optInt("total"), m.optString("action"))
            },
            packageName = o.optString("package_name"),
            packageTier = o.optString("package_tier"),
            reversal = o.optJSONObject("reversal")?.let {
                // reversal stays null when the key is absent or not an object. familyHandover
                // below works the same way.
                OpsReversal(it.optString("level"), it.optString("label"), it.optString("goal"), it.optString("window"), it.optString("note"))
            },
            orgTier = opsTierOf(o.optString("org_tier")),
            orgName = o.optString("org_name"),
            familyOwner = o.optString("family_owner"),
            familyDone = o.optInt("family_done"),
            familyTotal = o.optInt("family_total"),
            familyNote = o.optString("family_note"),
            autonomy = opsAutonomyOf(o.optString("autonomy")),
            device = o.optString("device"),
            adherence = o.optInt("adherence"),
            nextReview = o.optString("next_review"),
            planId = if (o.isNull("plan_id")) null else o.optString("plan_id").takeIf { it.isNotBlank() },
            planVersion = o.optInt("plan_version", 1),
            gateStatus = o.optString("gate_status", "unknown"),
            gateReason = o.optString("gate_reason"),
            familyMembers = parseArray(o.optJSONArray("family_members")) { m ->
                OpsFamilyMember(
                    member_id = m.optString("member_id"),
                    name = m.optString("name").ifBlank { "家庭成员" },
                    alerts_enabled = m.optInt("alerts_enabled"),
                    alerts_total = m.optInt("alerts_total"),
                )
            },
            familyTasks = parseArray(o.optJSONArray("family_tasks")) { t ->
                OpsFamilyTask(
                    task_id = t.optString("task_id"),
                    title = t.optString("title"),
                    due_date = t.optString("due_date"),
                    done = t.optBoolean("done"),
                    owner = t.optString("owner"),
                    source = t.optString("source", "随访任务"),
                )
            },
            familyHandover = o.optJSONObject("family_handover")?.let { h ->
                OpsHandover(
                    from = opsTierOf(h.optString("from")), to = opsTierOf(h.optString("to")),
                    role = h.optString("role"), condition = h.optString("condition"), status = h.optString("status")
                )
            },
        )
    }

    /**
     * Any absent section falls back to defaults, so a partial payload still yields a full
     * projection.
     */
    private fun parseInstrument(o: JSONObject): InstrumentProjection {
        // When layers is missing, overall takes its defaults and a null array goes to parseArray
        // for both axis and local.
        val layers = o.optJSONObject("layers")
        // A missing overall object gives status "pending_run". An overall object without a status
        // gives "" instead.
        val overallSrc = layers?.optJSONObject("overall")
        val hdeb = o.optJSONObject("hdeb")
        val trackingSrc = o.optJSONObject("tracking")
        val sedimentSrc = o.optJSONObject("sediment")
        // run_id, reviewed_at and latest_signed_at treat the text "null" like a blank value,
        // because optString turns a JSON null into that text. Ring ratios are clamped to 0..1, so
        // 1.4 becomes 1 and -0.2 becomes 0. totalStages defaults to 6 whether tracking or only the
        // key is missing. Gaps default to due_in_days 3.
        return InstrumentProjection(
            subjectId = o.optString("subject_id"),
            encounterId = o.optString("encounter_id"),
            stage = o.optString("stage"),
            rings = parseArray(o.optJSONArray("rings")) { r ->
                InstrumentRing(r.optString("key"), r.optString("name"), r.optString("status"), r.optDouble("ratio").toFloat().coerceIn(0f, 1f), r.optString("drilldown"))
            },
            overall = InstrumentOverall(
                overallSrc?.optString("status") ?: "pending_run",
                overallSrc?.optString("statement") ?: "",
                overallSrc?.optString("goal") ?: "",
                overallSrc?.optString("stage") ?: "",
                overallSrc?.optString("burden") ?: "",
                overallSrc?.optInt("evidence_count") ?: 0,
                overallSrc?.optString("algorithm_version") ?: "",
                overallSrc?.optString("run_id")?.takeIf { it.isNotBlank() && it != "null" },
            ),
            axisHypotheses = parseArray(layers?.optJSONArray("axis")) { h ->
                InstrumentHypothesis(
                    h.optString("hypothesis_id"),
                    h.optString("statement"),
                    h.optString("status", "proposed"),
                    strings(h.optJSONArray("evidence_refs")),
                    strings(h.optJSONArray("counter_refs")),
                    strings(h.optJSONArray("confounder_refs")),
                    h.optString("algorithm_version"),
                    h.optString("review_note"),
                    h.optString("reviewed_at").takeIf { it.isNotBlank() && it != "null" },
                )
            },
            localIssues = parseArray(layers?.optJSONArray("local")) { l ->
                val win = l.optJSONObject("window")
                // A missing window leaves both start_at and end_at as "".
                InstrumentLocalIssue(
                    l.optString("issue_id"),
                    l.optString("metric"),
                    l.optString("statement"),
                    win?.optString("start_at") ?: "",
                    win?.optString("end_at") ?: "",
                    strings(l.optJSONArray("evidence_refs")),
                    l.optString("conclusion_status"),
                    l.optString("algorithm_version"),
                )
            },
            domains = parseArray(hdeb?.optJSONArray("domains")) { d ->
                OpsDomain(d.optString("code"), d.optString("name"), d.optString("plain"), d.optString("state"), d.optString("value"), d.optString("source"))
            },
            gaps = parseArray(hdeb?.optJSONArray("gaps")) { g ->
                InstrumentGapAction(
                    g.optString("code"), g.optString("name"), g.optString("type"),
                    g.optString("action_title"), g.optString("method"), g.optInt("due_in_days", 3)
                )
            },
            methods = parseArray(o.optJSONArray("methods")) { m ->
                InstrumentMethod(m.optString("code"), m.optString("name"), m.optString("role"), m.optInt("done"), m.optInt("total"),
                    parseArray(m.optJSONArray("tasks")) { t ->
                        InstrumentMethodTask(t.optString("task_id"), t.optString("title"), t.optString("due_date"), t.optBoolean("done"))
                    }
                )
            },
            tracking = InstrumentTracking(
                stageIndex = trackingSrc?.optInt("stage_index") ?: 0,
                stageLabel = trackingSrc?.optString("stage_label") ?: "",
                totalStages = trackingSrc?.optInt("total_stages", 6) ?: 6,
                milestones = parseArray(trackingSrc?.optJSONArray("milestones")) { m ->
                    InstrumentMilestone(m.optString("stage"), m.optString("label"), m.optString("state", "pending"))
                },
                nextReview = trackingSrc?.optString("next_review") ?: "",
            ),
            sediment = InstrumentSediment(
                signedCount = sedimentSrc?.optInt("signed_count") ?: 0,
                latestVersion = sedimentSrc?.optInt("latest_version") ?: 0,
                latestSignedAt = sedimentSrc?.optString("latest_signed_at")?.takeIf { it.isNotBlank() && it != "null" },
                pendingReview = sedimentSrc?.optInt("pending_review") ?: 0,
            ),
            governance = o.optString("governance"),
        )
    }

}
