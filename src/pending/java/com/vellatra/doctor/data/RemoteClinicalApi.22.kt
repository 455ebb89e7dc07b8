package com.vellatra.doctor.data

/**
 * Nested data holders for remote safety reports, tea jobs,
 * sleep trend points and prescription signatures.
 */
class RemoteClinicalApi {

    // —— 远程安全报告 ——
    data class RemoteSafetyReport(
        val id: String,
        val scope: String,
        val category: String,
        val severity: String,
        val occurredAt: String?,
        val description: String,
        val currentState: String?,
        val status: String,
        val resolutionNote: String?,
        val createdAt: String,
    )

    // —— 代煎 / 配方颗粒任务 ——
    data class RemoteTeaJob(
        val id: String,
        val subjectId: String,
        val skuId: String,
        val skuName: String,
        val fulfill: String,         // granule 为配方颗粒，其余为代煎
        val snapshot: String,
        val priceFen: Int,
        val status: String,
        val rejectReason: String,
        val operator: String,
        val createdAt: String,
    ) {
        /**
         * Only the exact, case-sensitive value "granule" shows as 配方颗粒. Any other value, including
         * an empty string or an unknown code, falls back to 代煎.
         */
        fun getFulfillLabel() = if (fulfill == "granule") "配方颗粒" else "代煎"
        /**
         * An unrecognized status code is shown as the raw code rather than a blank label.
         * getClosed treats such codes as still open, because only released and rejected close a
         * job.
         */
        fun getStatusLabel() = when (status) {
            "pending_review" -> "待审方"
            "reviewed"       -> "已审方"
            "dispensing"     -> "调配中"
            "decocting"      -> "代煎中"
            "released"       -> "已放行"
            "rejected"       -> "已退回"
            else             -> status
        }
        /** 已闭环（放行或退回） */
        fun getClosed(): Boolean = (status == "released" || status == "rejected")
    }

    // —— 睡眠趋势点 ——
    data class RemoteTrendPoint(
        val subjectId: String,
        val day: String,
        val sleepHours: Float,
        val awakenings: Int,
        val hrv: Int,
    )

    // —— 处方签名 ——
    data class RxSignature(
        val verified: Boolean,
        val reason: String?,
        val signerId: String?,
        val certSerial: String?,
        val signedAt: String?,
        val reviewStatus: String?,
    )
}
