/*
 * Facade over a BleScanner and a BleConnection. It relays their callbacks to its own nullable
 * listener fields and forwards commands to them. Each relay reads its listener field only when an
 * event fires, so listeners can be set or replaced at any time, and events are dropped while a
 * field is null. Scanner and connection errors share the single onError listener.
 */
package com.callabex.servocontrol

import android.bluetooth.BluetoothDevice
import android.content.Context

class BleManager(context: Context) {

    var onDeviceFound: ((BleDevice) -> Unit)? = null
    var onScanFinished: (() -> Unit)? = null
    var onConnectionStateChanged: ((ConnectionState) -> Unit)? = null
    var onMessageReceived: ((String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    private val scanner = BleScanner(context)
    private val connection = BleConnection(context)
    val isScanning: Boolean get() = scanner.isScanning
    val isConnected: Boolean get() = connection.isConnected

    fun connectedDevice(): BluetoothDevice? = connection.device

    /**
     * The wiring happens once, so callers never touch the scanner's or the connection's callbacks
     * directly.
     */
    init {
        scanner.onDeviceFound = { device -> onDeviceFound?.invoke(device) }
        scanner.onScanFinished = { onScanFinished?.invoke() }
        scanner.onError = { error -> onError?.invoke(error) }
        connection.onStateChanged = { newState -> onConnectionStateChanged?.invoke(newState) }
        connection.onMessageReceived = { message -> onMessageReceived?.invoke(message) }
        connection.onError = { error -> onError?.invoke(error) }
    }

    fun startScan(): Boolean = scanner.startScan()

    fun stopScan() = scanner.stopScan()

    fun connect(device: BluetoothDevice) {
        // Ends any running scan before the connection attempt begins.
        scanner.stopScan()
        connection.connect(device)
    }

    fun disconnect() = connection.disconnect()

    fun close() {
        // Stops scanning as well as closing the connection, so nothing stays active after close.
        scanner.stopScan()
        connection.close()
    }

    /**
     * Returns whatever the connection reports for the write.
     */
    fun send(message: String): Boolean = connection.send(message)
}
