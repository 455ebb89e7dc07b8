/*
 * Each read returns a lambda that ignores its argument and yields null.
 */
package com.vellatra.doctor.ui.feature.records

internal val NullItemKey get() = { _: Any? -> null }
