/*
 * Tests DoctorRepository against the shared StubServer, reset to its seed before each test. Each
 * test signs in through repo(), then reads either the repository's state flow or the server's rows
 * through snapshot. Repository calls return null on success and an error message otherwise, so
 * assertNull marks success and failures are checked with contains or startsWith. A second
 * repository built on the same application context picks up the stored session, which is how the
 * persistence of token and role is checked.
 */
package com.vellatra.doctor.data

import androidx.test.core.app.ApplicationProvider
import com.vellatra.doctor.stubs.StubServer
import com.vellatra.doctor.ui.feature.rows
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DoctorRepositoryTest {
    private val stub = StubServer.shared()

    @Before
    fun reset() = stub.reset()

    /**
     * login is always passed DoctorRole.MASTER, yet the pharmacist test expects PHARMACIST
     * afterwards, so the stored role follows the server's answer.
     */
    private fun repo(phone: String = "13800000001", password: String = "master123") =
        DoctorRepository(ApplicationProvider.getApplicationContext()).also {
            assertNull(it.login("医生", phone, "", "", DoctorRole.MASTER, password))
        }

    /**
     * Returns the first row of the collection whose field key equals id, and throws
     * NoSuchElementException when none matches.
     */
    private fun row(collection: String, key: String, id: String) =
        stub.snapshot(collection).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.optString(key) == id } }

    @Test
    fun loginStoresTokenAndRoleAndRefreshFillsTheLists() {
        repo("13800000003", "pharma123")
        // A fresh repository that never calls login sees the role saved by the previous sign-in.
        val again = DoctorRepository(ApplicationProvider.getApplicationContext())
        assertEquals(DoctorRole.PHARMACIST, again.state.value.session?.role)
        repo()
        // refresh returns null on success, after which the encounter, record, prescription and
        // follow-up lists are filled.
        val s = DoctorRepository(ApplicationProvider.getApplicationContext()).also { assertNull(it.refresh()) }.state.value
        assertEquals(DoctorRole.MASTER, s.session?.role)
        assertTrue(s.encounters.isNotEmpty() && s.records.isNotEmpty())
        assertTrue(s.prescriptions.isNotEmpty() && s.followUps.isNotEmpty())
    }

    @Test
    fun pharmacistsSyncFillsPrescriptionsAndComplianceFlags() {
        val s = repo("13800000003", "pharma123").state.value
        assertEquals(stub.snapshot("prescriptions").length(), s.prescriptions.size)
        // Compared against the last compliance row, so the newest row is the one that counts.
        assertEquals(stub.snapshot("compliance").let { it.getJSONObject(it.length() - 1) }.optBoolean("third_party_drug_platform"), s.compliance.thirdPartyDrugPlatform)
    }

    @Test
    fun anOrgSwitchAndARefusedCopyAreAudited() {
        val r = repo()
        assertNull(r.switchOrg("ORG03"))
        // A research copy without research consent is refused with a message containing 已拒绝, and
        // the refusal is audited next to the org switch.
        assertTrue(r.createPrivacyView("E1001", ConsentPurpose.RESEARCH)!!.contains("已拒绝"))
        assertTrue(r.state.value.audits.map { it.action }.containsAll(listOf("切换机构", "拒绝生成脱敏副本")))
    }

    @Test
    fun signEncounterSendsVersionAndSignsTheRecord() {
        val r = repo()
        val draft = RecordDraft("失眠", "入睡困难", "舌红", "心脾两虚", "补益心脾", "归脾汤（酸枣仁15g、茯苓10g）7剂", "忌浓茶", "7 天复诊")
        // 7 is the record version sent with the signature, and the server row's status must become
        // signed.
        assertNull(r.signEncounter("E1002", draft, 7, emptySet()))
        assertEquals("signed", row("encounters", "encounter_id", "E1002").optString("status"))
        assertTrue(r.state.value.records.any { it.encounterId == "E1002" && it.status == RecordStatus.SIGNED })
    }

    @Test
    fun teachingConsentGivenAtRegistrationIsSentAndKept() {
        val r = repo()
        val id = r.registerPatient("孙悦", "女", 38, "头痛 3 天", emptyList(), teachingGranted = true)
        // Consents are looked up by the encounter id that registerPatient returns, while the
        // server row is keyed by the patient id.
        assertTrue(r.state.value.consentsFor(id).single { it.purpose == ConsentPurpose.TEACHING }.granted)
        val patientId = r.state.value.encounters.first { it.id == id }.patient.id
        assertTrue(rows("consents").any { it.optString("subject_id") == patientId && it.optString("scope") == "teaching" && it.optBoolean("granted") })
    }

    @Test
    fun amendOnAStaleVersionReportsAConflict() {
        val first = repo()
        // Both repositories load record R0901 before either amends it. After first's amendment,
        // stale still holds the older version and gets 版本冲突.
        val stale = repo()
        val draft = RecordDraft("失眠", "", "", "心脾两虚", "补益心脾", "归脾汤", "忌浓茶", "7 天复诊")
        assertNull(first.amendRecord("R0901", draft, "补充辨证"))
        assertTrue(stale.amendRecord("R0901", draft, "再次更正")!!.startsWith("版本冲突"))
    }

    @Test
    fun captureSubmitWaitsForTheRequiredTasks() {
        val r = repo()
        val tasks = r.state.value.captureFor("E1001")!!.tasks
        // %02d pads to two digits, so the expected codes run A01 through A11.
        assertEquals((1..11).map { "A%02d".format(it) }, tasks.map { it.code })
        assertTrue(r.submitCapture("E1001")!!.contains("必需采集未完成"))
        // Only the required tasks are marked DONE, and that is enough for submitCapture to
        // succeed.
        tasks.filter { it.required }.forEach { assertNull(r.setCaptureStatus("E1001", it.id, CaptureStatus.DONE)) }
        assertNull(r.submitCapture("E1001"))
        assertEquals("E1001", row("captures", "encounter_id", "E1001").optString("encounter_id"))
    }

    @Test
    fun unavailableServiceGivesTheFeatureMessage() {
        val admin = repo("13800000004", "admin123")
        // The admin turns internetHospital off. Loading care threads then fails with
        // FeatureUnavailableException carrying the user-facing message.
        assertNull(admin.updateCompliance(RemoteClinicalApi.ComplianceFlags(internetHospital = false)))
        val error = admin.loadCareThreadsResult().exceptionOrNull()
        assertTrue(error is RemoteClinicalApi.FeatureUnavailableException)
        assertEquals("该服务暂未开通，请稍后再试", error?.message)
    }

    @Test
    fun updateCheckOffersOnlyAHigherVersion() = runBlocking {
        // Version code 92 is not offered but 93 is, so only a code above the installed one
        // triggers an update.
        stub.publishUpdate(92, "1.1.12")
        assertNull(AppUpdate.check())
        stub.publishUpdate(93, "1.1.13", "修复")
        assertEquals(93, AppUpdate.check()?.versionCode)
    }
}
