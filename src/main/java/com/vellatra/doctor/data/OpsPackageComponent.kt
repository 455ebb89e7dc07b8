package com.vellatra.doctor.data

/** 服务包组件：名称/类型/所属方法/维度/是否必需/推荐理由。 */
data class OpsPackageComponent(
    val name: String,
    val kind: String,
    val method: String,
    val domain: String,
    val required: Boolean,
    val reason: String,
    val gap: String = "",
    val evidence: String = "",
    /** 是否已拥有该组件。 */
    val owned: Boolean = false,
    /** 不购买时的替代做法。 */
    val noBuyAlternative: String = "",
)
