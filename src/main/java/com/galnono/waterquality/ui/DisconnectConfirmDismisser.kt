/*
 * Hides the disconnect confirmation by clearing the visibility flag it shares with
 * DisconnectConfirmOpener.
 */
package com.galnono.waterquality.ui

import androidx.compose.runtime.MutableState

internal class DisconnectConfirmDismisser(
  private val showDisconnectConfirmState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() { showDisconnectConfirmState.value = false }
}
