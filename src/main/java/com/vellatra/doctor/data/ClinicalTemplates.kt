/*
 * Keeps ready-made advice, follow-up and nursing phrases: a fixed built-in list per kind plus
 * user-added lines stored newline-joined under "custom_<kind>" in the prefs file opened by
 * SecurePrefs. all merges both lists for display, and save appends new text to the stored custom
 * list.
 */
package com.vellatra.doctor.data

import android.content.Context
import android.content.SharedPreferences
import com.vellatra.doctor.core.security.SecurePrefs

/** 医嘱/随访/护理模板库。 */
object ClinicalTemplates {

    private const val PREFS = "doctor_templates"
    const val ADVICE = "advice"
    const val FOLLOW_UP = "followup"
    const val NURSING = "nursing"

    /**
     * Keyed by the kind constants; any other kind has no built-in entries, so all returns only
     * custom ones.
     */
    private val builtIn = mapOf(
        ADVICE to listOf(
            "每日 1 剂，水煎 400ml，分早晚两次温服。",
            "忌生冷、油腻、辛辣；忌浓茶、咖啡与酒。",
            "23 点前入睡，保证 7 小时睡眠；避免熬夜与久坐。",
            "保持心情舒畅，每日散步或八段锦 30 分钟。",
            "症状加重或出现明显不适，随时复诊。",
        ),
        NURSING to listOf(
            "饮食清淡易消化，少食多餐，晚餐七分饱。",
            "规律作息，睡前 1 小时不看手机。",
            "适度运动，以微微出汗为度，避免大汗。",
            "注意保暖，避风寒，居室每日通风。",
        ),
        FOLLOW_UP to listOf(
            "14 天后复诊，携带睡眠 / 血压 / 血糖记录。",
            "服药 7 天后电话随访一次，评估疗效与不良反应。",
            "1 个月后复查肝肾功能，异常随时就诊。",
            "如出现皮疹、腹泻、心悸等不适，立即停药并联系医生。",
        ),
    )

    private fun prefs(context: Context): SharedPreferences =
        SecurePrefs.open(context.applicationContext, PREFS)

    /** 当前可用全部模板：内置在前、自定义在后，去重。 */
    fun all(context: Context, kind: String): List<String> {
        val custom = prefs(context).getString("custom_$kind", "").orEmpty()
            .split("\n").map { it.trim() }.filter { it.isNotBlank() }
        // distinct keeps the first occurrence, so a custom line equal to a built-in one is listed
        // once, in the built-in position.
        return (builtIn[kind].orEmpty() + custom).distinct()
    }

    fun save(context: Context, kind: String, text: String) {
        val t = text.trim()
        // Checking against the merged list means neither built-in nor already saved text is stored
        // twice.
        if (t.isEmpty() || t in all(context, kind)) return
        val custom = prefs(context).getString("custom_$kind", "").orEmpty()
            .split("\n").map { it.trim() }.filter { it.isNotBlank() }
        // Since entries are newline-separated, saved text containing a line break comes back from
        // all as several entries.
        prefs(context).edit().putString("custom_$kind", (custom + t).joinToString("\n")).apply()
    }
}
