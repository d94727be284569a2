/*
 * Hides the forget confirmation by clearing the visibility flag it shares with
 * ForgetConfirmOpener.
 */
package com.galnono.waterquality.ui

import androidx.compose.runtime.MutableState

internal class ForgetConfirmDismisser(
  private val showForgetConfirmState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() { showForgetConfirmState.value = false }
}
