/*
 * Returns null for any argument, leaving knowledge entries without a content type.
 */
package com.vellatra.doctor.ui.feature.search

private object KnowledgeEntryNoContentType : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
