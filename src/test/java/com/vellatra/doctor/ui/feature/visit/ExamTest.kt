/*
 * Saves the free-text exam editor and then the structured four-exam screen for the same encounter,
 * and checks that each lands in its own stored collection. structured is Compose state, so
 * flipping it swaps one screen for the other within the same composition.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.junit.Assert.assertEquals
import org.junit.Test

class ExamTest : VisitTestBase() {
    @Test
    fun examEditorAndStructuredFourExamSaveToTheServer() {
        var structured by mutableStateOf(false)
        compose.setContent { if (structured) StructuredFourExamScreen(vm, "E1002") {} else ExamEditorScreen(vm, "E1002") {} }
        type(0, "舌红、苔黄")
        click("保存四诊与 HDEB")
        waitFor { row("exams", "encounter_id", "E1002") != null }
        val four = row("exams", "encounter_id", "E1002")!!.getJSONArray("four_exam").getJSONObject(0)
        assertEquals("舌象", four.optString("kind"))
        // The typed 舌红、苔黄 is stored as separate findings, so the second one is 苔黄.
        assertEquals("苔黄", four.getJSONArray("findings").optString(1))
        structured = true
        click("淡红"); click("弦"); click("保存四诊")
        waitFor { row("four_exams", "encounter_id", "E1002")?.optString("tongue_body") == "淡红" }
        assertEquals("弦", row("four_exams", "encounter_id", "E1002")!!.optString("pulse_shape"))
    }
}
