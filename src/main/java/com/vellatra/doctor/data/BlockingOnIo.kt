/*
 * Runs a suspending block on the IO dispatcher and returns its result.
 */
package com.vellatra.doctor.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> blockingOnIo(block: suspend () -> T): T =
    withContext(Dispatchers.IO) {
        runBlock(block)
    }
