/*
 * STAND-IN for the servo board, a Bluetooth LE device that can't be had here. It is not the
 * board's firmware: it plays a board (or, with uart = false, an unnamed device that offers only
 * the battery service) behind Robolectric's Bluetooth shadows, so the app's own BleScanner,
 * BleConnection, BleManager and BleRepository run unchanged against it.
 *
 * While a scan runs it advertises its name and, as a board, the Nordic UART service. On
 * connectGatt it connects, offers its services, answers MTU, discovery and descriptor writes
 * through the app's BluetoothGattCallback, and speaks the board's line protocol from its own
 * state: GET_STATUS, TOGGLE, SET_OPEN:n, SET_CLOSE:n, SET_NAME:s and SAVE. Replies arrive as
 * notifications on TX, split into payload-sized chunks. The two custom shadows below are listed
 * in robolectric.properties.
 */
package com.callabex.servocontrol.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.callabex.servocontrol.BleConnection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

class ServoBoard(
    val address: String = "24:6F:28:1A:2B:3C",
    val name: String = "ServoController",
    val uart: Boolean = true,
    val rssi: Int = -58
) {
    // The board's state; SAVE copies the settings into saved, as the board's flash would keep them
    var open = false
    var openPos = 90
    var closePos = 0
    var deviceName = name
    var saved: Triple<Int, Int, String>? = null
        private set

    // Out of range it neither advertises nor answers a connection
    var inRange = true

    // Every line the board has received, in order
    val received = mutableListOf<String>()

    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var notifying = false
    private var mtu = 23
    private val rx = StringBuilder()

    private val rxCharacteristic = BluetoothGattCharacteristic(
        BleConnection.NUS_WRITE_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val txCharacteristic = BluetoothGattCharacteristic(
        BleConnection.NUS_NOTIFY_UUID,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        0
    ).apply {
        addDescriptor(BluetoothGattDescriptor(BleConnection.CLIENT_CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = if (uart) {
        BluetoothGattService(BleConnection.NUS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(rxCharacteristic)
            addCharacteristic(txCharacteristic)
        }
    } else {
        BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(
                BluetoothGattCharacteristic(
                    BATTERY_LEVEL,
                    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ
                )
            )
        }
    }

    private val device get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    // The advertisement: flags, the complete local name and, as a board, the UART service UUID
    private fun advertisement(): ScanResult {
        val data = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN)
        data.put(byteArrayOf(2, 0x01, 0x06))
        if (uart) {
            data.put(17).put(0x07)
            data.putLong(BleConnection.NUS_SERVICE_UUID.leastSignificantBits)
            data.putLong(BleConnection.NUS_SERVICE_UUID.mostSignificantBits)
        }
        if (name.isNotEmpty()) {
            val bytes = name.toByteArray()
            data.put((bytes.size + 1).toByte()).put(0x09).put(bytes)
        }
        val record = ScanRecord.parseFromBytes(data.array().copyOf(data.position()))
        return ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
    }

    private fun onConnectGatt(newGatt: BluetoothGatt) {
        if (!inRange) return
        gatt = newGatt
        notifying = false
        rx.setLength(0)
        val shadow = Shadow.extract<ShadowBluetoothGatt>(newGatt)
        shadow.addDiscoverableService(service)
        service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        handler.postDelayed({ if (gatt === newGatt) shadow.notifyConnection(address) }, LINK_DELAY_MS)
    }

    /** The link drops as a board that goes out of range would (GATT status 8, connection timeout). */
    fun goOutOfRange() {
        inRange = false
        val g = gatt ?: return
        gatt = null
        Shadow.extract<ShadowBluetoothGatt>(g).gattCallback
            ?.onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun onWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (g !== gatt || characteristic.uuid != BleConnection.NUS_WRITE_UUID) return
        rx.append(String(value, Charsets.UTF_8))
        while (true) {
            val end = rx.indexOf("\n")
            if (end < 0) break
            val line = rx.substring(0, end).trim()
            rx.delete(0, end + 1)
            if (line.isNotEmpty()) command(line)
        }
    }

    private fun command(line: String) {
        received.add(line)
        val value = line.substringAfter(':', "")
        when (line.substringBefore(':')) {
            "GET_STATUS" -> reply(status())
            "TOGGLE" -> {
                open = !open
                reply(status())
            }
            "SET_OPEN" -> value.toIntOrNull()?.let { openPos = it; reply("OPEN_POS:$it") }
            "SET_CLOSE" -> value.toIntOrNull()?.let { closePos = it; reply("CLOSE_POS:$it") }
            "SET_NAME" -> if (value.isNotEmpty()) {
                deviceName = value
                reply("DEVICE_NAME:$value")
            }
            "SAVE" -> saved = Triple(openPos, closePos, deviceName)
        }
    }

    private fun status() = if (open) "STATUS:OPEN" else "STATUS:CLOSED"

    // Sends one line as notifications of at most the payload the MTU leaves
    private fun reply(line: String) {
        val g = gatt ?: return
        if (!notifying) return
        val bytes = "$line\n".toByteArray(Charsets.UTF_8)
        val payload = mtu - 3
        var delay = REPLY_DELAY_MS
        for (start in bytes.indices step payload) {
            val chunk = bytes.copyOfRange(start, minOf(start + payload, bytes.size))
            handler.postDelayed({
                if (gatt === g) {
                    Shadow.extract<ShadowBluetoothGatt>(g).gattCallback
                        ?.onCharacteristicChanged(g, txCharacteristic, chunk)
                }
            }, delay)
            delay += REPLY_DELAY_MS
        }
    }

    companion object {
        private val BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        private val BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        private const val LINK_DELAY_MS = 50L
        private const val REPLY_DELAY_MS = 20L
        private const val ADVERTISING_INTERVAL_MS = 100L

        private val boards = mutableListOf<ServoBoard>()

        /** Puts these devices in range, in place of any placed before. */
        fun placeInRange(vararg devices: ServoBoard) {
            boards.clear()
            boards.addAll(devices)
            for (board in devices) {
                Shadow.extract<ShadowBluetoothDevice>(board.device)
                    .setGattConnectionInterceptor { board.onConnectGatt(it) }
            }
        }

        private fun of(gatt: BluetoothGatt) = boards.firstOrNull { it.gatt === gatt }
    }

    /** The app's scanner: boards in range advertise to every scan that is still running. */
    @Implements(BluetoothLeScanner::class)
    class Scanner : ShadowBluetoothLeScanner() {
        @Implementation
        override fun startScan(filters: MutableList<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
            super.startScan(filters, settings, callback)
            val handler = Handler(Looper.getMainLooper())
            for (board in boards.filter { it.inRange }) {
                handler.postDelayed({
                    if (callback in scanCallbacks) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, board.advertisement())
                    }
                }, ADVERTISING_INTERVAL_MS)
            }
        }
    }

    /** The app's GATT client: MTU, descriptor and characteristic writes reach the board. */
    @Implements(BluetoothGatt::class)
    class Gatt : ShadowBluetoothGatt() {
        @RealObject
        private lateinit var real: BluetoothGatt

        @Implementation
        override fun requestMtu(mtu: Int): Boolean {
            of(real)?.mtu = mtu
            return super.requestMtu(mtu)
        }

        @Implementation
        override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
            of(real)?.notifying = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            return super.writeDescriptor(descriptor, value)
        }

        @Implementation
        override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
            val result = super.writeCharacteristic(characteristic, value, writeType)
            of(real)?.onWrite(real, characteristic, value)
            return result
        }
    }
}
