package com.galnono.waterquality.ui

import androidx.compose.runtime.MutableState

// Reads and writes of the settings dialog's states, for the action classes that SettingsDialog
// hands them to.
internal fun setShowDisconnectConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowForgetConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setTempEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setTempValue(state: MutableState<String>, value: String) { state.value = value }
internal fun getIntervalValue(state: MutableState<String>): String = state.value
internal fun getTempValue(state: MutableState<String>): String = state.value
internal fun getPollValue(state: MutableState<String>): String = state.value
internal fun getPollUnit(state: MutableState<PollUnit>): PollUnit = state.value
internal fun getIntervalUnit(state: MutableState<IntervalUnit>): IntervalUnit = state.value
internal fun getTempEnabled(state: MutableState<Boolean>): Boolean = state.value
