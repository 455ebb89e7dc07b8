package com.vellatra.doctor.ui.feature.visit

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.vellatra.doctor.data.LiveFactRecord
import com.vellatra.doctor.data.LiveSessionSnapshot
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
        compose.onNode(hasText("到诊：已到诊") and hasText("赵磊", substring = true)).assertExists()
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
}
