/*
 * Defines the typed preference keys under which each widget instance's Glance state stores its
 * connection, servo and cooldown values.
 */
package com.callabex.servocontrol

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object ServoWidgetKeys {
    val connectionState = stringPreferencesKey("connection_state")
    val servoState = stringPreferencesKey("servo_state")
    val isCoolingDown = booleanPreferencesKey("is_cooling_down")
    /**
     * Written together with isCoolingDown on every call to updateServoWidget.
     */
    val cooldownRemaining = intPreferencesKey("cooldown_remaining")
}
