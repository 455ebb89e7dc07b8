/*
 * Returns null for any argument, so sections carry no distinct content type.
 */
package com.vellatra.doctor.ui.feature.search

private object SectionNoContentType : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
