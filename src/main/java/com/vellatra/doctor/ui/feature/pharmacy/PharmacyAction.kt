package com.vellatra.doctor.ui.feature.pharmacy

/**
 * One pharmacy step; its result is the error text, or null on success.
 */
internal data class PharmacyAction(
    val title: String,
    val placeholder: String,
    val requireNote: Boolean,
    /** 需要先填写金额。 */
    val priceRequired: Boolean = false,
    /** 执行动作，成功返回 null，失败返回错误文案。 */
    val perform: (String, Int) -> String?,
)
