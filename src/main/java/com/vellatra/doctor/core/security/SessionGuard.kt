package com.vellatra.doctor.core.security

import android.content.Context

/**
 * Remembers when the app went to the background; after five minutes or more away the session
 * should lock. shouldLock() only reads the mark; clear() removes it.
 */
object SessionGuard {
    private const val PREFS = "session_guard"
    private const val KEY = "background_at"
    private const val LOCK_AFTER_MS = 5 * 60 * 1000L

    internal var now: () -> Long = { System.currentTimeMillis() }

    fun markBackground(context: Context) {
        prefs(context).edit().putLong(KEY, now()).apply()
    }

    fun shouldLock(context: Context): Boolean {
        val at = prefs(context).getLong(KEY, 0L)
        return at > 0L && now() - at >= LOCK_AFTER_MS
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
