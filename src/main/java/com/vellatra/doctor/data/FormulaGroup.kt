package com.vellatra.doctor.data

/** 一组「同类名方」(同根重名方) */
data class FormulaGroup(
    val id: String,
    val name: String,
    val subtitle: String,
    val items: List<ClassicFormula>,
)
