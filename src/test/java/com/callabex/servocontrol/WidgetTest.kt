/*
 * Checks the home-screen widget, read by Host as the texts of its TextViews. Glance renders on
 * WorkManager's threads, so every check goes through Host.awaitWidget, which polls until the texts
 * match or about 5 s pass. Tests drive the repository directly, call updateServoWidget themselves,
 * tap the widget's view, or run service and application teardown. Each one asserts the texts the
 * widget settles on.
 */
package com.callabex.servocontrol

import com.callabex.servocontrol.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widget, placed as a launcher would, and the teardown paths that reset it. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest : AppTestBase() {
    private fun connect() {
        // Each test that needs a link first waits for "Connected", so later checks start from a
        // known widget state.
        repo.connect(adapter.getRemoteDevice(board.address), "ServoController")
        Host.settle()
        assertEquals(listOf("Connected"), Host.awaitWidget(widget) { it == listOf("Connected") })
    }

    @Test
    fun everyRepositoryStateReachesTheWidget() {
        assertEquals(listOf("Disconnected"), Host.awaitWidget(widget) { it == listOf("Disconnected") })
        repo.startScan()
        assertEquals(listOf("Scanning…"), Host.awaitWidget(widget) { it == listOf("Scanning…") })
        connect()
        repo.toggleServo()
        // cooldownRemaining is read again on each poll, because the countdown keeps moving. While
        // cooling down, the widget shows two texts that both carry the remaining time.
        fun cooling() = listOf("Connected (${repo.cooldownRemaining})", "${repo.cooldownRemaining}")
        assertEquals(cooling(), Host.awaitWidget(widget) { it == cooling() })
        assertTrue(repo.isCoolingDown)
    }

    @Test
    fun theWidgetEndsWithTheLastStateSentWhenStatesComeQuickly() {
        // While connecting, the repository sends these states a few milliseconds apart
        val connecting = listOf(ConnectionState.CONNECTING, ConnectionState.DISCOVERING_SERVICES,
            ConnectionState.ENABLING_NOTIFICATIONS, ConnectionState.READY)
        // Repeating the burst ten times makes an out-of-order render more likely to surface. Each
        // round must still end on the last state sent.
        repeat(10) {
            connecting.forEach { updateServoWidget(app, it, "ServoController", ServoState.UNKNOWN) }
            assertEquals(listOf("Connected"), Host.awaitWidget(widget) { it == listOf("Connected") })
            updateServoWidget(app, ConnectionState.DISCONNECTED, "", ServoState.UNKNOWN)
            assertEquals(listOf("Disconnected"), Host.awaitWidget(widget) { it == listOf("Disconnected") })
        }
    }

    @Test
    fun tapWhenReadyTogglesThroughTheReceiverOtherwiseOpensTheApp() {
        // With no link, tapping the widget opens MainActivity instead of toggling.
        Host.tapWidget(widget)
        Host.settle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        connect()
        Host.tapWidget(widget)
        // Two texts mean the cooldown display after the toggle. The settle then lets the board's
        // reply arrive and set OPEN.
        Host.awaitWidget(widget) { it.size == 2 }
        Host.settle()
        assertEquals(listOf("GET_STATUS", "TOGGLE"), board.received)
        assertEquals(ServoState.OPEN, repo.servoState)
    }

    @Test
    fun taskRemovedClosesTheLinkResetsTheWidgetAndStopsTheService() {
        connect()
        val service = Robolectric.buildService(ServoLifecycleService::class.java).create().get()
        // The service is built directly and handed the call Android makes when the app's task is
        // removed. It must drop the link, reset the widget and call stopSelf.
        service.onTaskRemoved(null)
        Host.settle()
        assertEquals(ConnectionState.DISCONNECTED, repo.connectionState)
        assertEquals(listOf("Disconnected"), Host.awaitWidget(widget) { it == listOf("Disconnected") })
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun processEndResetsTheWidget() {
        connect()
        (app as ServoApp).onTerminate()
        Host.settle()
        assertEquals(listOf("Disconnected"), Host.awaitWidget(widget) { it == listOf("Disconnected") })
    }
}
