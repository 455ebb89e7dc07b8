package com.vellatra.doctor.data

/** 方法下的具体任务。 */
data class InstrumentMethodTask(
    val taskId: String,
    val title: String,
    val dueDate: String,
    val done: Boolean
)
