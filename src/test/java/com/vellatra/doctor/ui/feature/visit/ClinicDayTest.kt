package com.vellatra.doctor.ui.feature.visit

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.vellatra.doctor.data.FourExam
import com.vellatra.doctor.data.RecordStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClinicDayTest : VisitTestBase() {
    @Test
    fun markArrivedThenStartPutsTheServerEncounterInConsult() {
        var opened = ""
        compose.setContent { ClinicScreen(vm, {}, { opened = it }) }
        val zhao = hasAnyAncestor(hasText("赵磊", substring = true))
        click(hasText("已到诊") and zhao)
        compose.onNode(hasText("到诊：已到诊") and zhao).assertExists()
        click(hasText("开始接诊") and zhao)
        waitFor { opened == "E1004" }
        assertEquals("accepted", row("encounters", "encounter_id", "E1004")!!.optString("status"))
    }

    @Test
    fun walkInIsRegisteredAndQueued() {
        compose.setContent { ClinicScreen(vm, {}, {}) }
        click("登记现场加号")
        type(0, "孙悦"); type(1, "38"); type(2, "头痛 3 天")
        click("登记并排队")
        waitFor { vm.state.value.encounters.any { it.patient.name == "孙悦" } }
        assertEquals("头痛 3 天", row("encounters", "subject_name", "孙悦")!!.optString("chief_complaint"))
    }

    @Test
    fun preVisitAsksThePatientForSupplements() {
        compose.setContent { PreVisitScreen(vm, "E1001", {}, {}, {}, {}, {}, {}, {}, {}, {}, {}) }
        click(hasText("请患者补采", substring = true))
        waitFor { row("supplements", "encounter_id", "E1001") != null }
        compose.onNodeWithText("已发送补采请求", substring = true).assertExists()
    }

    @Test
    fun confirmedLiveFactGoesIntoTheDraft() {
        assertNull(vm.saveExam("E1002", listOf(FourExam("舌象", listOf("舌红"), "合格", "ok", "医师采集", "")), emptyList()))
        var ended = false
        compose.setContent { LiveVisitScreen(vm, "E1002", {}, { ended = true }, {}) }
        click("舌象：舌红")
        click("结束侍诊，保存草稿")
        click("确认")
        assertTrue(ended)
        val draft = vm.state.value.records.single { it.encounterId == "E1002" }
        assertEquals(RecordStatus.DRAFT, draft.status)
        assertTrue(draft.presentIllness.contains("【已确认】舌象：舌红"))
    }
}
