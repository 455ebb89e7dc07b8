/*
 * A key or content-type function that gives null for every item.
 */
package com.vellatra.doctor.ui.feature.followup

private object FollowUpNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
