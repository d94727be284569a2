/*
 * Writes each toggle into the temperature-enabled state that ConfirmAction reads when confirming.
 */
package com.galnono.waterquality.ui

import androidx.compose.runtime.MutableState

internal class TempEnabledSetter(
  private val tempEnabledState: MutableState<Boolean>,
) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) { tempEnabledState.value = value }
}
