package com.vellatra.doctor.data

// experience-formulas.json 中单条经验方对应的强类型。

data class ClassicFormula(
    val id: String,
    val no: Int,
    val title: String,
    val book: String,
    val source: String,
    val quote: String,
    val composition: String,
    val usage: String,
    val form: String,
)
