/*
 * Describes a release by version name, version code, URL and changelog text.
 */
package com.vellatra.doctor.data

data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val changelog: String,
)
