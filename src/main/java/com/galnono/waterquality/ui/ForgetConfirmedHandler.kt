/*
 * On confirmed forget, hides the confirmation, then calls onDismiss and onForgetDevice in that
 * order.
 */
package com.galnono.waterquality.ui

import androidx.compose.runtime.MutableState

internal class ForgetConfirmedHandler(
  private val onDismiss: () -> Unit,
  private val onForgetDevice: () -> Unit,
  private val showForgetConfirmState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showForgetConfirmState.value = false
    onDismiss()
    onForgetDevice()
  }
}
