/*
 * Receives the explicit broadcast that ToggleAction sends when the widget's button is tapped and
 * toggles the servo through the shared BleRepository.
 */
package com.callabex.servocontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.callabex.servocontrol.TOGGLE_SERVO") {
            BleRepository.getInstance(context).toggleServo()
        }
    }
}
