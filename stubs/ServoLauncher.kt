/*
 * STAND-IN for the phone: the README's start command. Under Robolectric (the Android host here) it
 * does Android's and the user's part and no more: turns Bluetooth on, grants the permissions,
 * installs the manifest's InitializationProvider (Android does that when the process starts),
 * places one widget, puts the stand-in board in range, starts the app (ServoApp, MainActivity),
 * then performs the steps given in -Dsteps, separated by ';': the text or description of
 * something on screen to tap, "next:<text>" to tap the first thing after that text (an icon
 * without a description), "type:<text>" to type into the text field on screen, or "widget" to
 * tap the widget's button. After each step it prints the texts on screen and on the widget; at the
 * end it saves target/screen.png. Host holds the parts the tests share.
 */
package com.callabex.servocontrol.stubs

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import com.callabex.servocontrol.MainActivity
import com.callabex.servocontrol.R
import com.callabex.servocontrol.ServoWidgetReceiver
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServoLauncher {
    @Test
    fun run() {
        val widget = Host.startAndroid()
        ServoBoard.placeInRange(ServoBoard(), ServoBoard("5C:F3:70:11:22:33", "", uart = false, rssi = -80))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        var locales = AppCompatDelegate.getApplicationLocales()
        Host.settle()
        Host.print(activity, widget, "start")
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            when {
                step == "widget" -> Host.tapWidget(widget)
                step.startsWith("type:") -> Host.type(activity, step.removePrefix("type:"))
                step.startsWith("next:") -> Host.tap(activity, step.removePrefix("next:"), next = true)
                else -> Host.tap(activity, step)
            }
            Host.settle()
            // A new per-app language: Android applies it to the configuration and recreates the activity
            if (AppCompatDelegate.getApplicationLocales() != locales) {
                locales = AppCompatDelegate.getApplicationLocales()
                RuntimeEnvironment.setQualifiers("+" + locales.toLanguageTags())
                activity = controller.recreate().get()
                Host.settle()
            }
            Host.print(activity, widget, step)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/screen.png")
    }
}

object Host {
    private val app get() = RuntimeEnvironment.getApplication()

    // Each placed widget gets a new id, as a launcher gives
    private var lastWidgetId = 0

    /** Android's part: Bluetooth on, permissions granted, startup provider installed, one widget placed. */
    fun startAndroid(): Int {
        val widgetId = ++lastWidgetId
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(app, ServoWidgetReceiver::class.java)
            initialLayout = R.layout.glance_default_layout
        }
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        manager.addInstalledProvider(info)
        manager.addBoundWidget(widgetId, info)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
        )
        awaitWidget(widgetId) { it.isNotEmpty() }
        return widgetId
    }

    /** Runs the main looper for [millis] of clock time in small steps, giving background work time too. */
    fun settle(millis: Long = 1000) {
        repeat((millis / STEP_MS).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(5)
        }
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val windows = listOfNotNull(
            activity.window.decorView,
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        )
        return windows.flatMap { views(it) }.filterIsInstance<ViewRootForTest>()
            .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts and descriptions on screen, in the order they are laid out in the tree. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { labels(it) }

    /**
     * Taps what shows [label]: the nearest clickable node at or above it or, with [next], the first
     * clickable node after it (an icon without a description). Disabled nodes ignore the tap.
     */
    fun tap(activity: Activity, label: String, next: Boolean = false) {
        val nodes = nodes(activity)
        val at = nodes.indexOfFirst { label in labels(it) }
        if (at < 0) error("Nothing on screen shows \"$label\": ${texts(activity)}")
        val target = if (next) {
            nodes.drop(at + 1).first { SemanticsActions.OnClick in it.config }
        } else {
            generateSequence(nodes[at]) { it.parent }.first { SemanticsActions.OnClick in it.config }
        }
        if (SemanticsProperties.Disabled !in target.config) target.config[SemanticsActions.OnClick].action?.invoke()
    }

    /** Types [text] into the first text field on screen. */
    fun type(activity: Activity, text: String) {
        val field = nodes(activity).first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    private fun views(view: View?): List<View> = when (view) {
        null -> emptyList()
        is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    fun widgetTexts(widgetId: Int): List<String> =
        views(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId))
            .filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Glance renders on WorkManager's threads: waits (up to 5 s, the clock moving slowly) until the
     * widget's texts are [done], and returns them.
     */
    fun awaitWidget(widgetId: Int, done: (List<String>) -> Boolean): List<String> {
        repeat(500) {
            val texts = widgetTexts(widgetId)
            if (done(texts)) return texts
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(10)
        }
        return widgetTexts(widgetId)
    }

    /** Taps the widget's round button, the innermost view that takes clicks. */
    fun tapWidget(widgetId: Int) {
        views(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId))
            .last { it.hasOnClickListeners() }
            .performClick()
    }

    fun print(activity: Activity, widgetId: Int, step: String) {
        println("> $step")
        println("  screen: " + texts(activity).joinToString(" | "))
        println("  widget: " + widgetTexts(widgetId).joinToString(" | "))
        shadowOf(app).nextStartedActivity?.let { println("  started: ${it.component?.className}") }
    }

    private const val STEP_MS = 50L
}
