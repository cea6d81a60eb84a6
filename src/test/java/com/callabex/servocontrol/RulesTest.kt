/*
 * Checks the rules under the jobs by calling BleScanner, MainViewModel and the repository directly
 * rather than through the screen. Time moves only when the paused main looper is idled, so Handler
 * delays fire at exact virtual times and thresholds can be pinned to a few hundred milliseconds.
 */
package com.callabex.servocontrol

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Looper
import com.callabex.servocontrol.stubs.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/** The rules the jobs rest on: scan throttling and timeout, the device list, the servo filter, received lines. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTestBase() {
    /**
     * Advances the main looper's clock by the given time and runs every task that falls due.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun aFifthStartWithin30sIsDelayedAndAScanStopsAfter12s() {
        val scanner = BleScanner(app)
        var finished = 0
        scanner.onScanFinished = { finished++ }
        val os = shadowOf(adapter.bluetoothLeScanner)
        // Four start and stop pairs at the same instant all go straight to the OS scanner.
        repeat(4) {
            assertTrue(scanner.startScan())
            scanner.stopScan()
        }
        assertTrue(scanner.startScan())
        assertTrue(scanner.isScanning)
        // The fifth start reports success and scanning, yet no OS callback is registered: the OS
        // start is deferred.
        assertTrue(os.scanCallbacks.isEmpty())
        // About 30 s after the first four starts, the deferred scan reaches the OS. The extra 250
        // ms is margin.
        idleFor(30_250)
        assertEquals(1, os.scanCallbacks.size)
        // After a further 11 900 ms the scan is still running, and 200 ms more ends it. The 12 s
        // limit therefore counts from the deferred OS start, not from the startScan call at time
        // zero.
        idleFor(11_900)
        assertTrue(scanner.isScanning)
        idleFor(200)
        assertFalse(scanner.isScanning)
        assertTrue(os.scanCallbacks.isEmpty())
        // One finish for each of the five scans.
        assertEquals(5, finished)
    }

    @Test
    fun resultsMergePerAddressAndSmallRssiChangesWaitTwoSeconds() {
        val vm = MainViewModel(app)
        // Creating the view model installs the repository's onDeviceFound callback, so reports go
        // straight into vm.availableDevices.
        val report = repo.onDeviceFound!!
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        report(BleDevice(device, -70, "Gate", advertisesUart = true))
        report(BleDevice(device, -73))
        // A report without a name or UART flag keeps the "Gate" and true already known for that
        // address. A 3 dBm change (-70 to -73) within two seconds is not shown yet.
        assertEquals(listOf(BleDevice(device, -70, "Gate", true)), vm.availableDevices.toList())
        report(BleDevice(device, -66))
        // A 4 dBm change (-70 to -66) is applied at once.
        assertEquals(listOf(BleDevice(device, -66, "Gate", true)), vm.availableDevices.toList())
        idleFor(2_100)
        report(BleDevice(device, -67))
        // After more than two seconds, even a 1 dBm change (-66 to -67) is applied.
        assertEquals(listOf(BleDevice(device, -67, "Gate", true)), vm.availableDevices.toList())
    }

    @Test
    fun servoDevicesAreKnownByUartTheRememberedAddressOrTheirName() {
        // The remembered address is written before the view model is built, so it reads that
        // address at construction.
        app.getSharedPreferences("servo_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_device", "AA:BB:CC:DD:EE:07").commit()
        val vm = MainViewModel(app)
        fun device(address: String, name: String = "", uart: Boolean = false) =
            vm.isServoDevice(BleDevice(adapter.getRemoteDevice(address), 0, name, uart))
        assertTrue(device("AA:BB:CC:DD:EE:01", uart = true))
        assertTrue(device("AA:BB:CC:DD:EE:07"))
        // With no UART flag, no remembered address and an empty name, the device is not a servo.
        assertFalse(device("AA:BB:CC:DD:EE:02"))
        // The name match ignores case and finds "servo" inside a longer name, as the next line
        // shows.
        assertTrue(device("AA:BB:CC:DD:EE:03", "servocontroller"))
        assertTrue(device("AA:BB:CC:DD:EE:04", "MyServo2"))
        assertFalse(device("AA:BB:CC:DD:EE:05", "Headphones"))
    }

    @Test
    fun receivedChunksBecomeLinesAndStatusLinesSetTheServoState() {
        repo.connect(adapter.getRemoteDevice(board.address), "ServoController")
        Host.settle()
        // The test reaches the link the repository opened to the board and its TX characteristic.
        // Notifications are then faked straight into the app's GATT callback.
        val gatt: BluetoothGatt = shadowOf(adapter.getRemoteDevice(board.address)).bluetoothGatts.last()
        val tx = gatt.getService(BleConnection.NUS_SERVICE_UUID).getCharacteristic(BleConnection.NUS_NOTIFY_UUID)
        val lines = mutableListOf<String>()
        repo.onMessageReceived = { lines.add(it) }
        fun notify(text: String) {
            Shadow.extract<ShadowBluetoothGatt>(gatt).gattCallback.onCharacteristicChanged(gatt, tx, text.toByteArray())
            // Idling runs the work the callback posted to the main looper before anything is
            // asserted.
            shadowOf(Looper.getMainLooper()).idle()
        }
        notify("STAT")
        // "STAT" joins this chunk to form "STATUS: closed", emitted without its trailing space and
        // "\r". The closed value sets CLOSED, while neither the lowercase "status:open" line nor
        // HALF changes the state.
        notify("US: closed \r\nstatus:open\nSTATUS:HALF\n")
        assertEquals(ServoState.CLOSED, repo.servoState)
        // A line without its end is held for more chunks, then emitted as it is
        notify("STATUS:OPEN")
        assertEquals(ServoState.CLOSED, repo.servoState)
        // By 400 ms the held text has been emitted as a line and sets OPEN.
        idleFor(400)
        assertEquals(ServoState.OPEN, repo.servoState)
        assertEquals(listOf("STATUS: closed", "status:open", "STATUS:HALF", "STATUS:OPEN"), lines)
    }
}
