/*
 * Reapplies the language stored in servo_prefs when the process starts and, on termination, sends
 * the widget a disconnected state with an unknown servo.
 */
package com.callabex.servocontrol

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

class ServoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Uygulama açılırken saklanan dil tercihini uygula
        val prefs = getSharedPreferences("servo_prefs", MODE_PRIVATE)
        val lang  = prefs.getString("language", null)
        // Nothing is applied when no language is stored; MainViewModel writes the default the
        // first time it is created.
        if (lang != null) {
            val appLocale = LocaleListCompat.forLanguageTags(lang)
            AppCompatDelegate.setApplicationLocales(appLocale)
        }
    }

    /**
     * Uygulama sonlanırken widget'a "çevrimdışı" bilgisini gönder.
     * Android bu metodu yalnızca emülatörde çağırır.
     */
    override fun onTerminate() {
        super.onTerminate()
        updateServoWidget(
            this,
            ConnectionState.DISCONNECTED,
            "",
            ServoState.UNKNOWN
        )
    }
}
