package com.vellatra.doctor.ui.feature.knowledge

/**
 * Content-type function that ignores its argument and always returns null.
 */
val MateriaPickerNoContentType13: (Any?) -> Nothing? = { null }
