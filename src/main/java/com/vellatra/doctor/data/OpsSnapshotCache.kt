/*
 * Keeps one operations snapshot as JSON text under a single SharedPreferences key: save writes it,
 * load parses it back through RemoteClinicalApi.parseSnapshot, and clear removes it.
 */
package com.vellatra.doctor.data

import android.content.SharedPreferences
import org.json.JSONObject

/** 运营总览磁盘快照。 */
object OpsSnapshotCache {
    private const val KEY = "ops_snapshot_v1"

    fun save(prefs: SharedPreferences, raw: JSONObject) {
        prefs.edit().putString(KEY, raw.toString()).apply()
    }

    fun load(prefs: SharedPreferences, api: RemoteClinicalApi): OpsBundle? {
        val raw = prefs.getString(KEY, null)?.takeIf { it.isNotBlank() } ?: return null
        // Malformed JSON or a throwing parser yields null instead of an exception, the same as an
        // absent snapshot.
        return runCatching { api.parseSnapshot(JSONObject(raw)) }.getOrNull()
    }

    fun clear(prefs: SharedPreferences) {
        prefs.edit().remove(KEY).apply()
    }
}
