/*
 * Checks that DoctorRoutes.visitFor turns an encounter's status into a route made of a page prefix
 * and the encounter id.
 */
package com.vellatra.doctor.core.nav

import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.EncounterStatus
import com.vellatra.doctor.data.Patient
import org.junit.Assert.assertEquals
import org.junit.Test

class DoctorRoutesTest {
    /**
     * Only the status varies between cases. The id stays e1, and every other field is empty.
     */
    private fun encounter(status: EncounterStatus) = Encounter(
        "e1", Patient("p1", "张三", 40, "男", ""), status, "", "", "", "", "",
        emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
    )

    @Test
    fun visitForPicksThePageByStatus() {
        assertEquals("pre/e1", DoctorRoutes.visitFor(encounter(EncounterStatus.WAITING)))
        assertEquals("live/e1", DoctorRoutes.visitFor(encounter(EncounterStatus.IN_CONSULT)))
        assertEquals("post/e1", DoctorRoutes.visitFor(encounter(EncounterStatus.COMPLETED)))
        // An UNKNOWN status falls back to the pre page, the same as WAITING.
        assertEquals("pre/e1", DoctorRoutes.visitFor(encounter(EncounterStatus.UNKNOWN)))
    }
}
