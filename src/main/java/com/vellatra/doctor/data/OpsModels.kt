package com.vellatra.doctor.data

/** 方法栏固定 5 种。 */
val OPS_METHOD_ORDER = listOf("an", "jie", "kai", "ding", "yang")

/** 阶段栏按 OpsStage 声明顺序。 */
val OPS_STAGE_ORDER = OpsStage.values().toList()

/** 维度栏顺序。 */
val OPS_DOMAIN_ORDER = listOf("H", "D", "E", "B")
