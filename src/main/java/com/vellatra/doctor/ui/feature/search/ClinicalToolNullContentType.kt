/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.vellatra.doctor.ui.feature.search

internal object ClinicalToolNullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
