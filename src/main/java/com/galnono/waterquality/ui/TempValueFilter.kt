/*
 * Keeps only digits and dots from each edit, so minus signs are dropped, and "2.5.1" survives but
 * fails parsing in ConfirmAction, which then uses 25.
 */
package com.galnono.waterquality.ui

import androidx.compose.runtime.MutableState

internal class TempValueFilter(
  private val tempValueState: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(v: String) {
    tempValueState.value = v.filter { it.isDigit() || it == '.' }
  }
}
