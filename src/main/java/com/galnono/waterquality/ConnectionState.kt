/*
 * Link states the screens branch on: ScanScreen shows Stop while SCANNING and a progress row while
 * CONNECTING.
 */
package com.galnono.waterquality

enum class ConnectionState { DISCONNECTED, SCANNING, CONNECTING, CONNECTED }
