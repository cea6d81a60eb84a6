/*
 * Process-wide singleton holding the BLE connection state, the servo state and the toggle
 * cooldown, built on a BleManager whose events it translates. Connection events pass through
 * updateConnectionState, which clears the device, name, servo state and cooldown on disconnect.
 * STATUS messages set servoState. Every change goes through notifyStateChange, which refreshes the
 * widget and then the UI listener. A broadcast receiver tears down the link when the Bluetooth
 * adapter turns off.
 */
package com.callabex.servocontrol

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Single Source of Truth for BLE and Servo State.
 *
 * SORUMLULUKLAR:
 *   - BleManager'dan gelen ham durum değişimlerini iş mantığıyla zenginleştirmek
 *   - STATUS:<DEĞER> ESP32 mesajını ServoState enum'una çevirmek (OPEN, CLOSED)
 *   - Servo toggle isteğinde 3 saniyelik cooldown başlatmak
 *   - ESP32'den güncel durumu GET_STATUS ile talep etmek
 *   - Kesin servo durumunu ESP32 STATUS: mesajına bırakmak
 *   - Tüm bağlı dinleyicilere anlık durum yaymak
 *   - Bluetooth adaptörü kapandığında tüm state'i temizlemek
 *   - Widget'a anında yeni durum bildirmek
 *
 * NOT: Tüm alanlar yalnızca Main Thread'den erişilmeli/değiştirilmeli.
 *      onReceive ve Handler zaten Main Thread'de çalışır.
 */
class BleRepository private constructor(private val context: Context) {

    private val bleManager = BleManager(context)
    /**
     * The main-looper handler runs the once-per-second cooldown ticks on the same thread as the
     * receiver callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * This is changed only through updateConnectionState, which ignores repeated values, so
     * listeners hear each transition once.
     */
    var connectionState: ConnectionState = ConnectionState.DISCONNECTED
        private set

    // Durum ESP32 STATUS mesajı geldiğinde güncellenir, bağlantı kesilince sıfırlanır
    var servoState: ServoState = ServoState.UNKNOWN
        private set

    // UI için sadece okunabilir
    var connectedName: String = ""
        private set

    /**
     * Set by connect before the link is up and refreshed on READY when BleManager reports a
     * device. Cleared on DISCONNECTED.
     */
    var connectedDevice: BluetoothDevice? = null
        private set

    /**
     * Whole seconds left in the toggle cooldown. Zero whenever isCoolingDown is false.
     */
    var cooldownRemaining: Int = 0
        private set

    var isCoolingDown: Boolean = false
        private set


    // UI katmanları bu callback'leri set eder
    var onStateChanged: (() -> Unit)? = null
    var onDeviceFound: ((BleDevice) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onMessageReceived: ((String) -> Unit)? = null
    var onBluetoothStateChanged: ((Boolean) -> Unit)? = null

    /**
     * With COOLDOWN_SECONDS = 3, startCooldown sets the count to 3. The ticks at 1 s and 2 s lower
     * it to 2 and then 1, and the tick at 3 s sees 1 and resets. The lock therefore lasts about
     * three seconds.
     */
    private val cooldownTick = object : Runnable {
        override fun run() {
            if (cooldownRemaining > 1) {
                cooldownRemaining--
                notifyStateChange()
                handler.postDelayed(this, 1000)
            } else {
                resetCooldown()
            }
        }
    }

    // ── Bluetooth Adaptör Durum İzleyici ─────────────────────────────────────

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra yields ERROR, which matches no branch below.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            Log.i(TAG, "Bluetooth adapter state: $state")
            when (state) {
                // TURNING_OFF is handled too, so the link is closed before the adapter is fully
                // off. The guard skips the work when the repository is already disconnected.
                BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                    if (connectionState != ConnectionState.DISCONNECTED) {
                        bleManager.close()
                        updateConnectionState(ConnectionState.DISCONNECTED)
                    }
                }
            }
            // Listeners hear only the settled ON and OFF states, never the transitional ones.
            when (state) {
                BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON -> {
                    onBluetoothStateChanged?.invoke(state == BluetoothAdapter.STATE_ON)
                }
            }
        }
    }

    init {
        bleManager.onDeviceFound = { device -> onDeviceFound?.invoke(device) }
        // A scan that ends while the state is still SCANNING drops back to DISCONNECTED. If
        // connect has already moved the state on, this only refreshes listeners.
        bleManager.onScanFinished = {
            if (connectionState == ConnectionState.SCANNING) updateConnectionState(ConnectionState.DISCONNECTED)
            else notifyStateChange()
        }
        // On READY, the device comes from BleManager when it has one; otherwise the one stored by
        // connect is kept. The READY state is published before GET_STATUS is sent, so the reply
        // fills in the servo state.
        bleManager.onConnectionStateChanged = { newState ->
            if (newState == ConnectionState.READY) connectedDevice = bleManager.connectedDevice() ?: connectedDevice
            updateConnectionState(newState)
            if (newState == ConnectionState.READY) send("GET_STATUS")
        }
        // Parsing runs first, so servoState is already current when the raw-message listener sees
        // the message.
        bleManager.onMessageReceived = { msg -> parseMessage(msg); onMessageReceived?.invoke(msg) }
        bleManager.onError = { error -> onError?.invoke(error) }

        // Android Bluetooth hardware durum değişikliklerini izle
        ContextCompat.registerReceiver(
            context,
            bluetoothStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun updateConnectionState(newState: ConnectionState) {
        // Repeated states return without notifying. Moving to DISCONNECTED wipes the device, name,
        // servo state and cooldown, and stopCooldown does not notify, so exactly one notification
        // follows.
        if (connectionState == newState) return
        Log.i(TAG, "State Transition: $connectionState -> $newState")
        connectionState = newState
        if (newState == ConnectionState.DISCONNECTED) {
            connectedDevice = null
            connectedName = ""
            servoState = ServoState.UNKNOWN
            stopCooldown()
        }
        notifyStateChange()
    }

    private fun parseMessage(msg: String) {
        if (!msg.startsWith("STATUS:")) return

        // For example, "STATUS: closed " becomes "CLOSED" after trimming and uppercasing, which
        // maps to ServoState.CLOSED. The prefix check itself is case-sensitive.
        val status = msg.substringAfter("STATUS:").trim().uppercase()

        // ── Yalnızca ESP32 STATUS mesajıyla güncellenen net durumlar ──
        val newState: ServoState? = when (status) {
            "OPEN"  -> ServoState.OPEN
            "CLOSE"  -> ServoState.CLOSED
            "CLOSED" -> ServoState.CLOSED
            else -> null  // bilinmeyen değerler → servoState değişmez
        }

        // A repeated STATUS value with no change causes no notification.
        if (newState != null && servoState != newState) {
            servoState = newState
            notifyStateChange()
        }
    }

    fun notifyStateChange(sync: Boolean = false) {
        // Pushes the full current state and the sync flag to the widget, then calls the UI
        // listener.
        updateServoWidget(context, connectionState, connectedName, servoState, sync, isCoolingDown, cooldownRemaining)
        onStateChanged?.invoke()
    }

    val isConnected get() = bleManager.isConnected
    val isScanning get() = bleManager.isScanning

    // ── Scan Yönetimi ─────────────────────────────────────────────────────────

    fun startScan(): Boolean {
        // A scan is allowed only from DISCONNECTED or SCANNING, and the state moves to SCANNING
        // before the scan starts.
        if (connectionState == ConnectionState.DISCONNECTED || connectionState == ConnectionState.SCANNING) {
            updateConnectionState(ConnectionState.SCANNING)
            return bleManager.startScan()
        }
        return false
    }

    fun stopScan() {
        bleManager.stopScan()
        // The state reverts only if it was SCANNING, so stopping a scan during a connection leaves
        // the state alone.
        if (connectionState == ConnectionState.SCANNING) updateConnectionState(ConnectionState.DISCONNECTED)
    }

    // ── Bağlantı Yönetimi ────────────────────────────────────────────────────

    fun connect(device: BluetoothDevice, name: String) {
        bleManager.stopScan()
        // The device and name are stored up front so the widget can show the name as states
        // arrive. The state itself changes only through BleManager callbacks.
        connectedDevice = device
        connectedName = name
        bleManager.connect(device)
    }

    /**
     * No state is changed here; any change arrives through the connection-state callback.
     */
    fun disconnect() = bleManager.disconnect()

    fun close() {
        bleManager.close()
        // Sets DISCONNECTED directly, so the cleanup runs at once rather than waiting for a
        // callback.
        updateConnectionState(ConnectionState.DISCONNECTED)
    }

    fun shutdown() {
        Log.i(TAG, "SHUTDOWN: Resetting Repository and Widget")
        close()
        // This extra notification with sync = true runs even when close changed nothing, because
        // updateConnectionState skips repeated states.
        notifyStateChange(sync = true)
    }

    fun send(message: String): Boolean = bleManager.send(message)

    // ── Servo Kontrolü ────────────────────────────────────────────────────────

    /**
     * Servo hareketi başlatır:
     *  OPENING gibi ara bir durum GÖNDERILMEZ.
     *  TOGGLE gönderilir, 3 saniyelik cooldown başlar.
     *  Net durum yalnızca ESP32 STATUS mesajıyla güncellenir:
     *    "OPEN"  → ServoState.OPEN
     *    "CLOSE" / "CLOSED"   → ServoState.CLOSED
     */
    fun toggleServo() {
        // Requires READY and no active cooldown. The cooldown starts only when send reports
        // success, so a failed write leaves toggling available.
        if (connectionState == ConnectionState.READY && !isCoolingDown) {
            if (send("TOGGLE")) {
                startCooldown(COOLDOWN_SECONDS)
            }
        }
    }

    private fun startCooldown(seconds: Int) {
        // Removing a pending tick first keeps a single countdown chain running.
        handler.removeCallbacks(cooldownTick)
        isCoolingDown = true
        cooldownRemaining = seconds
        notifyStateChange()
        handler.postDelayed(cooldownTick, 1000)
    }

    private fun stopCooldown() {
        // Does not notify; resetCooldown and updateConnectionState notify afterward.
        handler.removeCallbacks(cooldownTick)
        isCoolingDown = false
        cooldownRemaining = 0
    }

    private fun resetCooldown() {
        stopCooldown()
        notifyStateChange()
    }

    companion object {
        private const val TAG = "BleRepository"
        private const val COOLDOWN_SECONDS = 3

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the inner check stops two threads from each building one. The application context keeps
         * the singleton from holding on to an activity.
         */
        @Volatile
        private var instance: BleRepository? = null

        fun getInstance(context: Context): BleRepository =
            instance ?: synchronized(this) {
                instance ?: BleRepository(context.applicationContext).also { instance = it }
            }
    }
}
