/*
 * Checks under Robolectric that resources the app relies on resolve to their expected values. The
 * resources are the app name, the paper color, the bundled font, the logo drawable and the app
 * theme.
 */
package com.vellatra.doctor

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun pinnedIdsResolve() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val res = context.resources
        assertEquals("Vellatra Doctor", res.getString(R.string.app_name))
        // The literal is a Long, and toInt() keeps its low 32 bits, so it matches the signed ARGB
        // int that getColor returns.
        assertEquals(0xFFF3EEE4.toInt(), res.getColor(R.color.doctor_paper, null))
        assertEquals("han_variants", res.getResourceEntryName(R.font.han_variants))
        // getFont returns null when the font cannot be loaded, so this checks that the font file
        // loads and not only that its id exists.
        assertNotNull(ResourcesCompat.getFont(context, R.font.han_variants))
        assertEquals("logo_mark", res.getResourceEntryName(R.drawable.logo_mark))
        assertEquals("Theme.VellatraDoctor", res.getResourceEntryName(R.style.Theme_VellatraDoctor))
    }
}
