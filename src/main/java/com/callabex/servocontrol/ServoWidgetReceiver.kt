/*
 * Hosts the Glance widget receiver and a helper that pushes app state into every placed
 * ServoWidget. updateServoWidget builds one suspend job that writes enum names and cooldown values
 * into each widget's preferences and then re-renders that widget. The job either blocks the caller
 * or runs on a shared IO scope.
 */
package com.callabex.servocontrol

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServoWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ServoWidget()
}

/**
 * SupervisorJob keeps one failed update from cancelling later launches in this shared scope. The
 * updates start one at a time in call order and each holds the lock until it is done, so the widget
 * ends with the state of the last call.
 */
@OptIn(ExperimentalCoroutinesApi::class)
private val widgetUpdateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
private val widgetUpdateLock = Mutex()

fun updateServoWidget(
    context: Context, 
    connState: ConnectionState, 
    deviceName: String, 
    sState: ServoState, 
    sync: Boolean = false,
    isCoolingDown: Boolean = false,
    cooldownRemaining: Int = 0
) {
    // Wrapped as a suspend lambda so the same body serves both the blocking path and the launched
    // path.
    val updateJob = suspend update@{ widgetUpdateLock.withLock {
        try {
            val glanceManager = GlanceAppWidgetManager(context)
            val glanceIds = glanceManager.getGlanceIds(ServoWidget::class.java)
            if (glanceIds.isEmpty()) return@update
            
            for (glanceId in glanceIds) {
                updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) { pref ->
                    pref.toMutablePreferences().apply {
                        this[ServoWidgetKeys.connectionState] = connState.name
                        this[ServoWidgetKeys.servoState] = sState.name
                        this[ServoWidgetKeys.isCoolingDown] = isCoolingDown
                        this[ServoWidgetKeys.cooldownRemaining] = cooldownRemaining
                    }
                }
                // State is written first, and then update re-renders the widget so it composes
                // with the new values.
                ServoWidget().update(context, glanceId)
            }
            Log.d("WidgetSync", "Refreshed widgets to: $connState | $sState | Cooldown: $isCoolingDown ($cooldownRemaining)")
        } catch (e: Exception) {
            // Failures are logged and swallowed, so callers never see an exception from a refresh.
            Log.e("WidgetSync", "Widget refresh failed", e)
        }
    } }

    // A synchronous update blocks the caller until all widgets are refreshed
    if (sync) {
        kotlinx.coroutines.runBlocking { updateJob() }
    } else {
        widgetUpdateScope.launch { updateJob() }
    }
}
