/*
 * Shows the forget confirmation by setting the shared visibility flag to true.
 */
package com.galnono.waterquality.ui

import androidx.compose.runtime.MutableState

internal class ForgetConfirmOpener(
  private val showForgetConfirmState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() { showForgetConfirmState.value = true }
}
