package com.vellatra.doctor.data

/** 经方书前言：标题 / 总则 / 警告 / 缺座注解 */
data class FormulaPreface(
    val title: String,
    val rules: List<String>,
    val warnings: List<String>,
    val defectNote: String,
)
