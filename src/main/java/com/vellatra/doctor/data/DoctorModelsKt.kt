/*
 * Date and display helpers over encounters and patients.
 */
@file:JvmName("DoctorModelsKt")

package com.vellatra.doctor.data

import java.time.LocalDate

/** day 字段可能是 today / 具体日期串：兼容判定。 */
fun Encounter.isToday(today: LocalDate = LocalDate.now()): Boolean =
    day == "today" || day == today.toString()

fun List<Encounter>.todayEncounters(today: LocalDate = LocalDate.now()): List<Encounter> =
    filter { it.isToday(today) && it.status != EncounterStatus.CANCELLED }

/**
 * A blank or "—" gender and an age of 0 or less are dropped, so gender "F" with age 0 gives "F",
 * and dropping both shows the placeholder.
 */
val Patient.metaLine: String
    get() = listOfNotNull(gender.takeIf { it.isNotBlank() && it != "—" }, "${age}岁".takeIf { age > 0 })
        .joinToString(" · ").ifBlank { "基础信息待补" }
