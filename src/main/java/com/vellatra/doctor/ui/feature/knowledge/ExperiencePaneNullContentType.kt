package com.vellatra.doctor.ui.feature.knowledge

/** `ExperiencePane` 中 `items` 的默认 contentType lambda：恒返回 null。 */
object ExperiencePaneNullContentType : (Any?) -> Any? {
    /**
     * A null contentType puts every item into one shared type.
     */
    override fun invoke(it: Any?): Any? = null
}
