/*
 * Lists doctor roles with display labels and whether each may act as master.
 */
package com.vellatra.doctor.data

/** 医师角色；ADMIN 与 MASTER 可行使大师权限。 */
enum class DoctorRole(val label: String) {
    ADMIN("超级管理员"),
    MASTER("国医大师"),
    APPRENTICE("跟诊学徒"),
    PHARMACIST("药师");

    val canActAsMaster: Boolean
        get() = this == ADMIN || this == MASTER
}
