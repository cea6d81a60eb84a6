/*
 * Draws a Glance home-screen widget for the servo from values kept in the widget's Preferences
 * state. provideGlance reads the connection state, servo state, cooldown flag and remaining count,
 * then hands them to WidgetContent. Missing values fall back to disconnected, unknown, no
 * cooldown. The layout is a status row above a round toggle button. Only a ready widget that is
 * not cooling down runs ToggleAction on tap; every other tap opens MainActivity.
 */
package com.callabex.servocontrol

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.currentState
import androidx.glance.background
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

class ServoWidget : GlanceAppWidget() {

    /**
     * PreferencesGlanceStateDefinition makes currentState return a Preferences store for each
     * widget instance. The ServoWidgetKeys lookups in provideGlance depend on it.
     */
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val prefs = currentState<Preferences>()
            // States are plain strings, so stored values must match the exact text compared in
            // WidgetContent (READY, SCANNING, DISCONNECTED, OPEN). A widget with no stored keys
            // shows the disconnected layout.
            val connState = prefs[ServoWidgetKeys.connectionState] ?: "DISCONNECTED"
            val sState = prefs[ServoWidgetKeys.servoState] ?: "UNKNOWN"
            val cooling = prefs[ServoWidgetKeys.isCoolingDown] ?: false
            val remaining = prefs[ServoWidgetKeys.cooldownRemaining] ?: 0

            WidgetContent(context, connState, sState, cooling, remaining)
        }
    }

    @Composable
    private fun WidgetContent(context: Context, connState: String, servoState: String, isCoolingDown: Boolean, cooldownRemaining: Int) {
        // Only the exact string READY counts as connected. Every other connection state, including
        // ones the status text does not name, renders the button as unavailable.
        val isReady = connState == "READY"
        val isOpen = servoState == "OPEN"

        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ImageProvider(R.drawable.glance_background))
                .clickable(actionStartActivity<MainActivity>()),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = GlanceModifier.fillMaxSize().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Status Row: Logo + Status Text
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        provider = ImageProvider(R.drawable.ic_motoflex_logo),
                        contentDescription = null,
                        modifier = GlanceModifier.size(20.dp)
                    )
                    androidx.glance.layout.Spacer(modifier = GlanceModifier.width(6.dp))
                    // Any connection state other than the three listed falls through to the
                    // connecting label.
                    val statusText = when (connState) {
                        "SCANNING" -> context.getString(R.string.status_scanning)
                        "READY" -> context.getString(R.string.status_connected)
                        "DISCONNECTED" -> context.getString(R.string.status_disconnected)
                        else -> context.getString(R.string.status_connecting)
                    }
                    val statusColor = if (isReady) Color(0xFF81C784) else Color.LightGray
                    // The countdown suffix appears only while connected. For example, READY with
                    // cooling true and remaining 3 shows the connected label followed by (3). Both
                    // ColorProvider arguments are the same colour, so the text looks the same in
                    // day and night modes.
                    Text(
                        text = if (isCoolingDown && isReady) "$statusText ($cooldownRemaining)" else statusText,
                        style = TextStyle(
                            color = ColorProvider(statusColor, statusColor),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        maxLines = 1
                    )
                }

                androidx.glance.layout.Spacer(modifier = GlanceModifier.height(12.dp))

                // Main Toggle Button
                val btnColor = when {
                    // Order matters here. A disconnected widget stays faint gray even if the
                    // cooldown flag is still set, and cooldown gray overrides the open and closed
                    // colours. Any servo state other than OPEN, including UNKNOWN, gets the red
                    // closed colour.
                    !isReady -> Color.Gray.copy(alpha = 0.2f)
                    isCoolingDown -> Color.Gray
                    isOpen -> Color(0xFF4CAF50) // Green for Open
                    else -> Color(0xFFF44336) // Red for Closed
                }

                // The icon ignores cooldown because the number replaces it then. An UNKNOWN servo
                // state shows the off toggle.
                val iconRes = when {
                    !isReady -> R.drawable.ic_bluetooth_disabled
                    isOpen -> R.drawable.ic_toggle_on
                    else -> R.drawable.ic_toggle_off
                }

                // A corner radius of half the 76 dp size turns the box into a circle. The tap
                // action is fixed when the widget is rendered. A tap during cooldown or while
                // disconnected therefore opens MainActivity instead of toggling, until the widget
                // is redrawn with new state.
                Box(
                    modifier = GlanceModifier
                        .size(76.dp)
                        .background(btnColor)
                        .cornerRadius(38.dp)
                        .clickable(
                            if (isReady && !isCoolingDown) actionRunCallback<ToggleAction>()
                            else actionStartActivity<MainActivity>()
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // This is the same condition as the status suffix. If the cooldown flag is
                    // still set while disconnected, the disabled Bluetooth icon shows instead of a
                    // countdown.
                    if (isCoolingDown && isReady) {
                        // Show ONLY number during cooldown
                        Text(
                            text = cooldownRemaining.toString(),
                            style = TextStyle(
                                color = ColorProvider(Color.White, Color.White),
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    } else {
                        // Show ONLY icon
                        Image(
                            provider = ImageProvider(iconRes),
                            contentDescription = null,
                            modifier = GlanceModifier.size(48.dp)
                        )
                    }
                }
            }
        }
    }
}
