/*
 * Parses the entered text fields and unit choices, applies fallbacks and clamps, and hands
 * interval minutes, the temperature flag, the temperature and poll seconds to onConfirm.
 */
package com.galnono.waterquality.ui

import androidx.compose.runtime.MutableState

internal class ConfirmAction(
  private val onConfirm: (Long, Boolean, Float, Long) -> Unit,
  private val intervalValueState: MutableState<String>,
  private val tempValueState: MutableState<String>,
  private val pollValueState: MutableState<String>,
  private val pollUnitState: MutableState<PollUnit>,
  private val intervalUnitState: MutableState<IntervalUnit>,
  private val tempEnabledState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // Empty or non-numeric text falls back to defaults: interval 1, temperature 25, poll 4.
    val intervalNum = intervalValueState.value.toIntOrNull() ?: 1
    val tempNum = tempValueState.value.toFloatOrNull() ?: 25f
    val pollNum = pollValueState.value.toIntOrNull() ?: 4
    // The poll count is raised to at least 2 before the unit converts it to seconds.
    val pollSecs = pollUnitState.value.toSeconds(pollNum.coerceAtLeast(2))
    // A 295-second cap keeps the derived interval floor at most (295+59)/60 = 5 minutes.
    val pollSecsClamped = pollSecs.coerceAtMost(295L)
    // The interval is never shorter than one poll period, rounded up to whole minutes.
    val minPollMinutes = (pollSecsClamped + 59) / 60
    // The interval count is at least 1 before conversion, and a 295-second poll lifts any shorter
    // interval to 5 minutes.
    val intervalMinutes = intervalUnitState.value.toMinutes(intervalNum.coerceAtLeast(1))
      .coerceAtLeast(minPollMinutes)
    onConfirm(intervalMinutes, tempEnabledState.value, tempNum, pollSecsClamped)
  }
}
