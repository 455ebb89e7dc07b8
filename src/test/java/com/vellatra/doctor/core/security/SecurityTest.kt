/*
 * Exercises three security helpers on API 35 under Robolectric. SessionGuard's background lock is
 * driven by a replaceable clock, SecurePrefs is checked by writing and reading back a value, and
 * SensitiveClipboard is checked by copying and then clearing.
 */
package com.vellatra.doctor.core.security

import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SecurityTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun sessionLocksAfterFiveMinutesAndClearEndsIt() {
        var t = 1_000_000L
        // SessionGuard.now is replaced by a variable clock so the lock boundary can be stepped to
        // the millisecond.
        SessionGuard.now = { t }
        SessionGuard.markBackground(ctx)
        // At 1_000_000 + 299_999 ms the session is one millisecond short of five minutes and stays
        // unlocked.
        t += 5 * 60_000L - 1
        assertFalse(SessionGuard.shouldLock(ctx))
        // At exactly 300_000 ms after going to the background it locks, so the limit is inclusive.
        t += 1
        assertTrue(SessionGuard.shouldLock(ctx))
        // clear ends the session, so shouldLock is false even though the time is past the limit.
        SessionGuard.clear(ctx)
        assertFalse(SessionGuard.shouldLock(ctx))
    }

    @Test
    fun securePrefsRoundTripsAndReportsDegradedWithoutKeystore() {
        SecurePrefs.open(ctx, "t").edit().putString("a", "值").apply()
        assertEquals("值", SecurePrefs.open(ctx, "t").getString("a", null))
        // Robolectric has no Android Keystore, so SecurePrefs still stores and reads the value but
        // reports itself degraded.
        assertTrue(SecurePrefs.degraded)
    }

    @Test
    fun clipboardClearEmptiesTheClip() {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        SensitiveClipboard.copy(ctx, "l", "患者")
        assertEquals("患者", cm.primaryClip!!.getItemAt(0).text)
        SensitiveClipboard.clear(ctx)
        assertFalse(cm.hasPrimaryClip())
    }
}
