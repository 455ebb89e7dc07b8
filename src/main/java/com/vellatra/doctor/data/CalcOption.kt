package com.vellatra.doctor.data

data class CalcOption(val label: String, val value: String)
