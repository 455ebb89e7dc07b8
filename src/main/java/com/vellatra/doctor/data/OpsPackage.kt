package com.vellatra.doctor.data

/** 服务包定义：名称、定位、价格、收益与组件清单。 */
data class OpsPackage(
    val id: String,
    val name: String,
    val tier: String,
    val fit: String,
    val price: String,
    /** 收益说明 */
    val benefit: String,
    val components: List<OpsPackageComponent>,
    /** 负担说明 */
    val burden: String = "",
    /** 共享组件 */
    val sharedComponents: List<String> = emptyList(),
)
