package com.vellatra.doctor.data

/** 一组内置名家医案（医案库按朝代分组显示）。 */
data class FamousCaseGroup(val name: String, val cases: List<FamousCase>)
