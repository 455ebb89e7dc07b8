package com.vellatra.doctor.data

/**
 * 下载得到的附件：内容字节、文件名与 MIME 类型。
 */
data class DownloadedAttachment(
    val bytes: ByteArray,
    val name: String,
    val mime: String
)
