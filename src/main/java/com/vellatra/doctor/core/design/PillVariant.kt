/*
 * Three styles a pill may be drawn in: dot, filled or outline.
 */
package com.vellatra.doctor.core.design

enum class PillVariant { Dot, Filled, Outline }
