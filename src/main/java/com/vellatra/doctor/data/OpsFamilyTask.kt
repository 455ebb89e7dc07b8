/*
 * Holds one task; the owner defaults to empty and the source to a fixed label.
 */
package com.vellatra.doctor.data

data class OpsFamilyTask(val taskId: String, val title: String, val dueDate: String, val done: Boolean, val owner: String = "", val source: String = "随访任务")
