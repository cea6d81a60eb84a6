/*
 * Handles a Glance widget tap by sending an explicit broadcast with a servo-toggle action to
 * WidgetActionReceiver, ignoring the widget id and parameters.
 */
package com.callabex.servocontrol

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class ToggleAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        // Yayını (Broadcast) bizim Receiver'ımıza gönderiyoruz
        val intent = Intent(context, WidgetActionReceiver::class.java).apply {
            action = "com.callabex.servocontrol.TOGGLE_SERVO"
        }
        // sendBroadcast returns without waiting for the receiver to run.
        context.sendBroadcast(intent)
    }
}
