/*
 * On confirmed disconnect, hides the confirmation, then calls onDismiss and onDisconnect in that
 * order.
 */
package com.galnono.waterquality.ui

import androidx.compose.runtime.MutableState

internal class DisconnectConfirmedHandler(
  private val onDismiss: () -> Unit,
  private val onDisconnect: () -> Unit,
  private val showDisconnectConfirmState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showDisconnectConfirmState.value = false
    onDismiss()
    onDisconnect()
  }
}
