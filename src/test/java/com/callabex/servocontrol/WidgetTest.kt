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
        repo.connect(adapter.getRemoteDevice(board.address), "ServoController")
        Host.settle()
    }

    @Test
    fun everyRepositoryStateReachesTheWidget() {
        assertEquals(listOf("Disconnected"), awaitWidget(listOf("Disconnected")))
        repo.startScan()
        Host.settle(300)
        assertEquals(listOf("Scanning…"), awaitWidget(listOf("Scanning…")))
        connect()
        assertEquals(listOf("Connected"), awaitWidget(listOf("Connected")))
        repo.toggleServo()
        Host.settle(300)
        assertEquals(listOf("Connected (3)", "3"), awaitWidget(listOf("Connected (3)", "3")))
    }

    @Test
    fun tapWhenReadyTogglesThroughTheReceiverOtherwiseOpensTheApp() {
        Host.tapWidget(widget)
        Host.settle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        connect()
        Host.tapWidget(widget)
        Host.settle()
        assertEquals(listOf("GET_STATUS", "TOGGLE"), board.received)
        assertEquals(ServoState.OPEN, repo.servoState)
    }

    @Test
    fun taskRemovedClosesTheLinkResetsTheWidgetAndStopsTheService() {
        connect()
        val service = Robolectric.buildService(ServoLifecycleService::class.java).create().get()
        service.onTaskRemoved(null)
        Host.settle()
        assertEquals(ConnectionState.DISCONNECTED, repo.connectionState)
        assertEquals(listOf("Disconnected"), awaitWidget(listOf("Disconnected")))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun processEndResetsTheWidget() {
        connect()
        (app as ServoApp).onTerminate()
        Host.settle()
        assertEquals(listOf("Disconnected"), awaitWidget(listOf("Disconnected")))
    }
}
