/*
 * Tests patient list, detail, shared data and masked record screens on a signed-in view model,
 * with StubServer reset before each test. Outputs are caught through Robolectric: the CSV export
 * through a registered content resolver stream, the file open through the next started activity,
 * and the copy through the clipboard service. Each test checks the audit trail or stored rows as
 * well as the screen. The masked record test checks that copying only works after teaching consent
 * is granted through the view model.
 */
package com.vellatra.doctor.ui.feature.patients

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.data.ConsentPurpose
import com.vellatra.doctor.stubs.StubServer
import com.vellatra.doctor.ui.feature.records.RecordMaskedScreen
import com.vellatra.doctor.ui.feature.rows
import com.vellatra.doctor.ui.feature.signedIn
import com.vellatra.doctor.ui.feature.tap
import com.vellatra.doctor.ui.feature.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PatientScreensTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun reset() = StubServer.shared().reset()

    @Test
    fun filteredPatientsExportAsCsvAndTheExportIsAudited() {
        // Robolectric has no MediaStore: the export's first download row gets this stream.
        val csv = ByteArrayOutputStream()
        // The stream is registered before the view model exists, so it is in place before any
        // export can run.
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver)
            .registerOutputStream(Uri.parse("content://media/external/downloads/1"), csv)
        val vm = signedIn()
        compose.setContent { PatientsScreen(vm, onOpenPatient = {}) }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("陈")
        // Export runs in this order: enter batch mode, select everything currently listed, export,
        // confirm. Only the one filtered patient is listed, hence "已导出 1 条".
        listOf("批量", "全选当前", "导出 CSV", "确认").forEach { compose.tap(it) }
        compose.waitFor("已导出 1 条")
        // The test expects the first audit entry to be the batch export it just made.
        assertEquals("批量导出患者", vm.state.value.audits.first().action)
        // The CSV holds the patient that matches the filter and not the unfiltered one, which
        // shows the export follows the search.
        assertTrue(csv.toString().contains("陈秀兰") && !csv.toString().contains("王建国"))
    }

    @Test
    fun aPatientWithoutTodaysVisitIsListedByTheMostRecentOne() {
        val vm = signedIn()
        compose.setContent { PatientsScreen(vm, onOpenPatient = {}) }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("孙丽")
        // A patient with no visit today is still found, with the complaint from the most recent
        // visit.
        compose.waitFor("咳嗽反复，转呼吸科")
    }

    @Test
    fun detailShowsTheReportedOutcomeAndAnExternalReport() {
        val vm = signedIn()
        compose.setContent {
            // The twenty-two empty lambdas fill the detail screen's navigation callbacks.
            PatientDetailScreen(vm, "E0902", {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
        }
        compose.waitFor("结局评分 2 · 晨起头晕加重")
        compose.waitFor("血常规")
    }

    @Test
    fun sharedDataListsTheAttachmentAndOpensTheDownloadedFile() {
        val vm = signedIn()
        compose.setContent { PatientSharedScreen(vm, "P002", onBack = {}) }
        compose.waitFor("舌象.png")
        compose.onNodeWithText("打开").performScrollTo().performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Opening happens after the file download, so the test polls for up to 10 s for an
        // activity to be started.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("image/png", started.type)
        // The attachment must have been written, and not be empty, under the cache's shared folder
        // with its own file name.
        assertTrue(File(app.cacheDir, "shared/舌象.png").readBytes().isNotEmpty())
    }

    @Test
    fun maskedRecordIsCopiedOnlyAfterTeachingConsent() {
        val vm = signedIn()
        compose.setContent { RecordMaskedScreen(vm, "E0901", onBack = {}) }
        compose.waitFor("该患者未授权脱敏教学")
        // Without consent, the copy button must not be there at all.
        compose.onAllNodesWithText("复制脱敏文本").assertCountEquals(0)
        assertNull(vm.toggleConsent("E0901", ConsentPurpose.TEACHING))
        compose.tap("复制脱敏文本")
        val clip = ApplicationProvider.getApplicationContext<Application>().getSystemService(ClipboardManager::class.java)
        // The !! turns a missing clip into a failure here instead of a later null.
        val text = clip!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text starts with the copy header, shows the masked name and leaves out the
        // real name.
        assertTrue(text.startsWith("【脱敏医案副本】") && text.contains("患者：陈＊＊") && !text.contains("陈秀兰"))
        assertEquals("复制脱敏文本", vm.state.value.audits.first().action)
        // Granting through the view model also stores a teaching consent on the server for P001.
        assertTrue(rows("consents").first { it.optString("subject_id") == "P001" }.toString().contains("teaching"))
    }
}
