/*
 * Wraps a scanned Bluetooth device with its signal strength, advertised name and UART flag.
 */
package com.callabex.servocontrol

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

@SuppressLint("MissingPermission")
data class BleDevice(
    val device: BluetoothDevice,
    val rssi: Int = 0,
    val name: String = "",
    val advertisesUart: Boolean = false
) {
    val address: String get() = device.address
    
    /**
     * Prefers the stored name, then the device's own name, then the fallback. A SecurityException
     * while reading the device name counts as no name.
     */
    fun getDisplayName(fallback: String): String {
        if (name.isNotEmpty()) return name
        val deviceName = try {
            device.name
        } catch (e: SecurityException) {
            null
        }
        return deviceName?.takeIf { it.isNotEmpty() } ?: fallback
    }
}
