package com.vellatra.doctor.core.design

/** 图表数据点。[value] 是主值，[bar] 是可选柱状值。 */
data class ChartPoint(val label: String, val value: Float, val bar: Float? = null)
