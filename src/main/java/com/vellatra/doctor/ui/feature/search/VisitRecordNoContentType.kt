/*
 * Returns null for any argument, so visit records get no content type.
 */
package com.vellatra.doctor.ui.feature.search

private object VisitRecordNoContentType : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
