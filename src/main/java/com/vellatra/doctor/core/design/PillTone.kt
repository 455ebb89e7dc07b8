package com.vellatra.doctor.core.design

/** 徽章语义色调。 */
enum class PillTone { Jade, Gold, Risk, Info, Neutral }
