package com.vellatra.doctor.ui.feature.pharmacy

/**
 * One pharmacy step; its String result is the outcome text.
 */
private data class PharmacyAction(
    val title: String,
    val placeholder: String,
    val requireNote: Boolean,
    /** 需要先填写金额。 */
    val priceRequired: Boolean = false,
    /** 执行动作，返回结果文案。 */
    val perform: (String, Int) -> String,
)
