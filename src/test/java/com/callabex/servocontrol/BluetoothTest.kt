/*
 * Drives MainViewModel through scanning, connecting, toggling with its cooldown, saving board
 * settings, raw terminal commands, failed connects, lost links, disconnects, reconnecting to a
 * remembered board and adapter switches. Each test then checks the view model's state against what
 * the board received or saved. Every test begins from AppTestBase's reset process with a new view
 * model. Host.settle runs after each action and before the assertions. Tests that must outlast the
 * cooldown, retries or timeouts pass it a larger argument.
 */
package com.callabex.servocontrol

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.callabex.servocontrol.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Bluetooth jobs end to end: MainViewModel, BleRepository, BleManager, BleScanner, BleConnection and the stand-in board. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest : AppTestBase() {
    private lateinit var vm: MainViewModel

    @Before
    fun createViewModel() {
        vm = MainViewModel(app)
    }

    /**
     * The connect target is looked up by address in the scan results. If the scan did not list the
     * board, first throws and the test fails there.
     */
    private fun connectBoard() {
        vm.refreshDevices()
        Host.settle()
        vm.connectToDevice(vm.availableDevices.first { it.address == board.address })
        Host.settle()
    }

    /**
     * This keeps only the ERROR lines, in the order they were logged.
     */
    private fun errors() = vm.terminalLogs.filter { it.type == LogType.ERROR }.map { it.message }

    @Test
    fun scanListsTheBoardUnderServosAndTheOtherDeviceUnderOther() {
        vm.refreshDevices()
        Host.settle()
        // This is the same split the Devices screen uses, so it checks what that screen would show
        // under each label.
        val (servos, others) = vm.availableDevices.partition { vm.isServoDevice(it) }
        assertEquals(listOf(board.address), servos.map { it.address })
        assertEquals(listOf(other.address), others.map { it.address })
        assertEquals("ServoController", servos[0].name)
    }

    @Test
    fun scanWithBluetoothOffGivesErrBtOff() {
        shadowOf(adapter).setEnabled(false)
        vm.refreshDevices()
        Host.settle()
        assertEquals(string(R.string.err_bt_off), vm.lastError)
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState)
    }

    @Test
    fun connectReachesReadyAsksForStatusAndRemembersTheBoard() {
        board.open = true
        connectBoard()
        assertEquals(ConnectionState.READY, vm.connectionState)
        assertEquals(listOf("GET_STATUS"), board.received)
        assertEquals(ServoState.OPEN, vm.servoState)
        assertEquals("ServoController", vm.connectedName)
        val prefs = app.getSharedPreferences("servo_prefs", Context.MODE_PRIVATE)
        assertEquals(board.address, prefs.getString("last_device", null))
    }

    @Test
    fun toggleSendsToggleOnceAndCoolsDownForThreeSeconds() {
        connectBoard()
        // The second toggle arrives during the cooldown the first one started. The board gets only
        // one TOGGLE, and the count reads 3 before any time passes and 2 after the first settle.
        vm.toggleServo()
        vm.toggleServo()
        assertEquals(3, vm.cooldownRemaining)
        Host.settle()
        assertEquals(listOf("GET_STATUS", "TOGGLE"), board.received)
        assertEquals(ServoState.OPEN, vm.servoState)
        assertEquals(2, vm.cooldownRemaining)
        Host.settle(2000)
        assertFalse(vm.isCoolingDown)
        vm.toggleServo()
        Host.settle()
        assertEquals(ServoState.CLOSED, vm.servoState)
    }

    @Test
    fun saveSettingsSendsFourLinesThatTheBoardKeeps() {
        connectBoard()
        vm.openAngle = "120"
        vm.closeAngle = "15"
        vm.arduinoName = "Gate"
        vm.saveSettings()
        Host.settle()
        // drop(1) skips the GET_STATUS that every connect sends first.
        assertEquals(listOf("SET_OPEN:120", "SET_CLOSE:15", "SET_NAME:Gate", "SAVE"), board.received.drop(1))
        assertEquals(Triple(120, 15, "Gate"), board.saved)
    }

    @Test
    fun rawCommandAndItsAnswerAreLoggedAndTheAnswerFillsItsField() {
        connectBoard()
        // The spaces are trimmed before the command is sent and logged. The board's CLOSE_POS:30
        // answer also rewrites closeAngle to "30".
        vm.sendRawCommand(" SET_CLOSE:30 ")
        Host.settle()
        val lines = vm.terminalLogs.takeLast(2).map { it.type to it.message }
        assertEquals(listOf(LogType.TX to "SET_CLOSE:30", LogType.RX to "CLOSE_POS:30"), lines)
        assertEquals("30", vm.closeAngle)
        vm.clearLogs()
        assertTrue(vm.terminalLogs.isEmpty())
    }

    @Test
    fun deviceWithoutUartFailsWithErrNotServoAndNoRetry() {
        vm.refreshDevices()
        Host.settle()
        vm.connectToDevice(vm.availableDevices.first { it.address == other.address })
        Host.settle(3000)
        assertEquals(listOf(string(R.string.err_not_servo)), errors())
        // A single GATT client for the other device shows the not-servo failure is not retried.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(other.address)).bluetoothGatts.size)
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState)
    }

    @Test
    fun lostLinkIsRetriedThreeTimesThenGivenUp() {
        connectBoard()
        board.goOutOfRange()
        Host.settle(40_000)
        val lost = string(R.string.err_lost)
        val timeout = string(R.string.err_timeout)
        // err_retry takes the reason, the attempt number and the total of 3. The first retry
        // reports the lost link, the next two report timeouts, and the final error is the bare
        // timeout.
        val expected = listOf(
            string(R.string.err_retry, lost, 1, 3),
            string(R.string.err_retry, timeout, 2, 3),
            string(R.string.err_retry, timeout, 3, 3),
            timeout
        )
        assertEquals(expected, errors())
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState)
    }

    @Test
    fun disconnectEndsDisconnected() {
        connectBoard()
        vm.disconnect()
        Host.settle()
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState)
        assertEquals(ServoState.UNKNOWN, vm.servoState)
        assertEquals("", vm.connectedName)
    }

    @Test
    fun rememberedBoardReconnectsWhenAScanFindsIt() {
        connectBoard()
        vm.disconnect()
        Host.settle()
        // The new view model never calls connectToDevice. The address saved in servo_prefs is what
        // makes the scan connect, so the board gets a second GET_STATUS.
        val next = MainViewModel(app)
        next.refreshDevices()
        Host.settle()
        assertEquals(ConnectionState.READY, next.connectionState)
        assertEquals(listOf("GET_STATUS", "GET_STATUS"), board.received)
    }

    @Test
    fun adapterOffClosesTheLinkAndAdapterOnRescans() {
        connectBoard()
        shadowOf(adapter).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        Host.settle(100)
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState)
        assertFalse(vm.bluetoothEnabled)
        shadowOf(adapter).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        // Idling the main looper delivers the STATE_ON broadcast. The test expects the view model
        // to start scanning again.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.bluetoothEnabled)
        assertEquals(ConnectionState.SCANNING, vm.connectionState)
    }
}
