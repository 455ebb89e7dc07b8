package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.LiveFactRecord

// State readers and writers for the live visit screen.
private fun readToggle15(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * intValue reads the count as a primitive Int, without boxing.
 */
private fun readCount18(state: MutableIntState): Int = state.intValue
private fun readToggle21(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle22(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readToggle24(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readToggle27(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle28(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readCount30(state: MutableIntState): Int = state.intValue
private fun readFacts33(state: MutableState<List<LiveFactRecord>>): List<LiveFactRecord> = state.value
/**
 * Reading value during composition subscribes the caller to later changes of this list.
 */
private fun readUtterances36(state: MutableState<List<String>>): List<String> = state.value
private fun readToggle39(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readText42(state: MutableState<String>): String = state.value
private fun readToggle45(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readText48(state: MutableState<String>): String = state.value

// Appends one "speaker:tag text" line to the utterance list.
private fun addUtterance(
    speaker: String,
    tag: String,
    state: MutableState<List<String>>,
    text: String,
) {
    // The + builds a new list rather than changing the old one, so the state receives a fresh
    // value. Speaker "A", tag "q" and text "hi" give "A:q hi"; an empty tag gives "A: hi".
    setUtterances(state, readUtterances36(state) + ("$speaker:$tag $text"))
}
