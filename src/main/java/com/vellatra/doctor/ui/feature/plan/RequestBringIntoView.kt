package com.vellatra.doctor.ui.feature.plan

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Coroutine-friendly wrapper for [BringIntoViewRequester.bringIntoView].
 */
public suspend fun requestBringIntoView(bir: BringIntoViewRequester): Unit = bir.bringIntoView()
