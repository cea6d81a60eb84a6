/*
 * Drives MainActivity through Robolectric as a user would: controls are found by their visible
 * text or description with Host.tap, and results are read back as Host.texts, the labels of the
 * Compose semantics tree plus any showing dialog. Each test begins with start(), and every tap is
 * followed by Host.settle, so posted and background work finish before the next read. connect()
 * chains the Devices tab, the ServoController entry and the Control tab, so link tests begin on
 * the Control page with the board connected. Preferences, started services and activities, the app
 * locale and repository state are checked through Robolectric shadows and AppCompatDelegate.
 */
package com.callabex.servocontrol

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import com.callabex.servocontrol.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The main screen's jobs, tapped through MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTestBase() {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val prefs get() = app.getSharedPreferences("servo_prefs", Context.MODE_PRIVATE)

    private fun start() {
        // setup() takes the activity through create, start and resume. The settle then gives its
        // first looper and background work a second to finish.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.settle()
    }

    private fun texts() = Host.texts(activity)

    private fun tap(label: String, next: Boolean = false) {
        // With next = true, Host taps the first clickable node after the label. This reaches icons
        // that have no description of their own.
        Host.tap(activity, label, next)
        Host.settle()
    }

    private fun connect() {
        start()
        tap("Devices")
        tap("ServoController")
        tap("Control")
    }

    @Test
    fun startShowsTheTabsStartsTheServiceAndAppliesTheStoredLanguage() {
        start()
        // The five tab labels are the last texts in tree order, after the page content. That is
        // why only the tail is compared.
        assertEquals(listOf("Control", "Devices", "Terminal", "Settings", "Preferences"), texts().takeLast(5))
        tap("Settings")
        assertTrue("Not connected" in texts())
        // nextStartedService takes the earliest service intent recorded since the app started.
        // Launching the screen must therefore have started ServoLifecycleService.
        assertEquals(ServoLifecycleService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // commit() writes synchronously, so the repeated onCreate() below already reads "tr" and
        // applies it as the app locale.
        prefs.edit().putString("language", "tr").commit()
        app.onCreate()
        assertEquals("tr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun findDeviceScansAndListsServosAndOthers() {
        start()
        tap("Find device")
        val shown = texts()
        val list = listOf("Servos", "ServoController", board.address, "-58 dBm", "Other devices", "Unknown device", other.address)
        // subList's end is exclusive, hence the +1. The slice runs from the "Servos" heading
        // through the other device's address, with the unnamed device shown as "Unknown device".
        assertEquals(list, shown.subList(shown.indexOf("Servos"), shown.indexOf(other.address) + 1))
        tap("Stop")
        assertTrue("Scan" in texts())
    }

    @Test
    fun tappingTheBoardConnectsAndDisconnectEndsTheLink() {
        connect()
        assertEquals(listOf("Connected", "Connected device", "ServoController", "CLOSED", "Disconnect"), texts().take(5))
        tap("Disconnect")
        assertTrue("Not connected" in texts())
    }

    @Test
    fun toggleButtonTogglesAndIsLockedDuringTheCooldown() {
        connect()
        tap("CLOSED")
        // Once toggled, the button reads OPEN and a countdown is shown. The second tap falls
        // inside the cooldown.
        assertTrue(texts().containsAll(listOf("OPEN", "Ready again in 2 s")))
        tap("OPEN")
        // Only one TOGGLE reached the board, after the GET_STATUS that preceded it, so the tap
        // during the cooldown sent nothing.
        assertEquals(listOf("GET_STATUS", "TOGGLE"), board.received)
    }

    @Test
    fun terminalSendsTypedLinesLogsTheAnswerAndClears() {
        connect()
        tap("Terminal")
        Host.type(activity, "GET_STATUS")
        tap("Send")
        // Only TX and RX log entries are kept. The last two must be the typed line and the board's
        // reply.
        assertEquals(listOf("TX GET_STATUS", "RX STATUS:CLOSED"), texts().filter { it.startsWith("TX") || it.startsWith("RX") }.takeLast(2))
        tap("Clear")
        assertTrue("No messages yet" in texts())
    }

    @Test
    fun languageDialogSavesAndAppliesTheChoice() {
        start()
        tap("Preferences")
        assertTrue("Bluetooth LE remote for the servo board." in texts())
        tap("Language")
        // Cancel closes the dialog without a choice. Host.texts reads only a dialog that is still
        // showing, so its options disappear.
        tap("Cancel")
        assertFalse("Türkçe" in texts())
        tap("Language")
        tap("Türkçe")
        assertEquals("tr", prefs.getString("language", null))
        assertEquals("tr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun bannersShowWhatIsMissingAndTheirButtonsRunSystemActions() {
        // Both permissions are denied and Bluetooth is turned off before start(), so both banners
        // are present on the first screen.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(false)
        start()
        tap("Grant")
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), requested)
        tap("Turn on")
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
        // Below Android 12 scanning needs location too
        ViewModelProvider(activity)[MainViewModel::class.java].updateEnvironment(true, true, true, false)
        // Settling lets the changed environment recompose before the texts are read.
        Host.settle()
        assertTrue("Location is off; Bluetooth scanning needs it on this Android version." in texts())
        // Host.tap picks the first "Settings" in tree order. Here that is the location banner's
        // button, which comes before the tab of the same name.
        tap("Settings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun lastErrorIsShownUntilDismissed() {
        start()
        tap("Devices")
        tap("Unknown device")
        assertTrue("This device has no UART service" in texts())
        // The error text has no clickable ancestor. The dismiss icon right after it is reached
        // with next = true.
        tap("This device has no UART service", next = true)
        assertFalse("This device has no UART service" in texts())
    }

    @Test
    fun finishingTheScreenShutsTheRepositoryDown() {
        connect()
        // The widget must first show Connected, so the later Disconnected can only come from the
        // teardown.
        Host.awaitWidget(widget) { it == listOf("Connected") }
        // finish() before destroy makes it a final destroy rather than a configuration change.
        activity.finish()
        controller.pause().stop().destroy()
        Host.settle()
        assertEquals(ConnectionState.DISCONNECTED, repo.connectionState)
        assertEquals(listOf("Disconnected"), Host.awaitWidget(widget) { it == listOf("Disconnected") })
    }
}
