/*
 * Defines the app's navigation tabs as a fixed, ordered set. Each entry pairs a route string with
 * a rounded Material icon and a string resource label, and carries an enabled flag that defaults
 * to true.
 */
package com.callabex.servocontrol

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.SettingsSuggest
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(
    val route: String,
    val icon: ImageVector,
    @StringRes val label: Int,
    val enabled: Boolean = true
) {
    CONTROL("main", Icons.Rounded.PowerSettingsNew, R.string.tab_control),
    DEVICES("devices", Icons.Rounded.Bluetooth, R.string.tab_devices),
    TERMINAL("terminal", Icons.Rounded.Terminal, R.string.tab_terminal),
    /**
     * SETTINGS is the only entry that passes false, so it alone is marked disabled.
     */
    SETTINGS("settings", Icons.Rounded.Tune, R.string.tab_settings, false),
    PREFERENCES("preferences", Icons.Rounded.SettingsSuggest, R.string.tab_preferences)
}
