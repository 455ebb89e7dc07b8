package com.vellatra.doctor.data

/** 运营分层：公立 / 连锁 / 社区。 */
enum class OpsTier(val label: String) {
    PUBLIC("公立"),
    CHAIN("连锁"),
    COMMUNITY("社区"),
}
