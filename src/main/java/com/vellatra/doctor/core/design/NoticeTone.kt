package com.vellatra.doctor.core.design

/** 提示条色调。 */
enum class NoticeTone { Gold }
