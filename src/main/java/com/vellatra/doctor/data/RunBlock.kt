/*
 * Calls the suspending block directly in the caller's context and returns its result.
 */
package com.vellatra.doctor.data

internal suspend fun <T> runBlock(block: suspend () -> T): T = block()
