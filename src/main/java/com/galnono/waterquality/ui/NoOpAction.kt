/*
 * A single shared callback that does nothing, for slots that require a () -> Unit.
 */
package com.galnono.waterquality.ui

internal object NoOpAction : () -> Unit {
  override fun invoke() {
  }
}
