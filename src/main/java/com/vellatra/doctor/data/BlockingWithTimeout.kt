/*
 * Runs a block on the IO dispatcher and fails with a timeout after 25 seconds.
 */
package com.vellatra.doctor.data

import kotlinx.coroutines.withTimeout

internal suspend fun <T> blockingWithTimeout(block: suspend () -> T): T =
    withTimeout(25_000L) {
        blockingOnIo(block)
    }
