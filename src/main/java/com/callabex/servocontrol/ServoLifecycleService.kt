/*
 * A started, unbound service whose onTaskRemoved hook runs when the app's task is swiped away. It
 * closes the shared BLE repository connection, forces the home-screen widget back to a
 * disconnected state with an unknown servo state, then stops itself.
 */
package com.callabex.servocontrol

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class ServoLifecycleService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i("ServoLifecycle", "CRITICAL: Application swiped away. Resetting states.")
        
        // 1. Tear down the Bluetooth connection
        val repository = BleRepository.getInstance(applicationContext)
        repository.close()
        
        // 2. Force the widget to reset to DISCONNECTED
        updateServoWidget(
            applicationContext,
            ConnectionState.DISCONNECTED,
            "",
            ServoState.UNKNOWN,
            true
        )
        
        // 3. Stop this service
        stopSelf()
        
        super.onTaskRemoved(rootIntent)
    }
}
