/*
 * Shows the disconnect confirmation by setting the shared visibility flag to true.
 */
package com.galnono.waterquality.ui

import androidx.compose.runtime.MutableState

internal class DisconnectConfirmOpener(
  private val showDisconnectConfirmState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() { showDisconnectConfirmState.value = true }
}
