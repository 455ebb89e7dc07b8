package com.vellatra.doctor.data

/** 采集任务的状态，附中文标签。 */
enum class CaptureStatus(val label: String) { PENDING("待采集"), DONE("已采集"), RETAKE("需复采"), SKIPPED("已跳过") }
