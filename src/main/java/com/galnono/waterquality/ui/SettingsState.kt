/*
 * Settings defaults: persist every 60 minutes, poll every 240 seconds, target temperature off.
 */
package com.galnono.waterquality.ui

data class SettingsState(
    val persistIntervalMinutes: Long = 60L,
    val targetTempEnabled: Boolean = false,
    val targetTemp: Float = 25.0f,
    val pollIntervalSeconds: Long = 240L  // 4 minutes default
)
