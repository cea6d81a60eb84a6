/*
 * Bundles callbacks for requesting permissions, enabling Bluetooth and opening location settings.
 */
package com.callabex.servocontrol

data class SystemActions(
    val requestPermissions: () -> Unit,
    val enableBluetooth: () -> Unit,
    val openLocationSettings: () -> Unit
)
