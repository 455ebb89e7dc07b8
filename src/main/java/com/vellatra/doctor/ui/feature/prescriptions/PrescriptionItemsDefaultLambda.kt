/*
 * A one-argument function object that ignores its argument and always returns null.
 */
package com.vellatra.doctor.ui.feature.prescriptions

import kotlin.jvm.internal.Lambda

object PrescriptionItemsDefaultLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
