/*
 * Mirrors the BLE repository into Compose state for the UI. Callbacks installed in init copy
 * connection, servo and scan fields through syncWithRepository, feed scan results into a throttled
 * device list, and log received lines while picking settings replies out of them. User actions
 * such as scanning, connecting, toggling and sending settings are forwarded to the repository,
 * gated by the current connection state. The last READY device address and the language choice
 * persist in servo_prefs, and onCleared detaches only the callbacks this instance still owns.
 */
package com.callabex.servocontrol

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.SystemClock
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import java.util.HashMap
import java.util.Locale

// ─── ViewModel ────────────────────────────────────────────────────────────────
/**
 * MainViewModel
 *
 * TEK SORUMLULUĞU: Englili UI durumunu Compose'a iletmek.
 *
 * Veri akışı:
 *   BleRepository  ──(listener)──▶  MainViewModel  ──(Compose State)──▶  Compose UI
 *
 * Bluetooth kütüphanesine doğrudan erişim YOKTUR; tüm BLE işlemleri
 * [BleRepository] üzerinden yapılır.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Same servo_prefs file that ServoApp reads at startup for the language key; it also stores
     * last_device.
     */
    private val prefs = application.getSharedPreferences("servo_prefs", Context.MODE_PRIVATE)

    /**
     * Each listener slot on the repository holds a single callback, so whichever ViewModel
     * assigned last receives events; onCleared relies on this.
     */
    private val repo = BleRepository.getInstance(application)

    // ── Observable UI durumu (Compose State) ──────────────────────────────────

    var connectionState by mutableStateOf(ConnectionState.DISCONNECTED)
        private set

    /**
     * These connection fields are copies of repository values, refreshed only in
     * syncWithRepository (plus isScanning after scan calls), so between callbacks they can lag the
     * repository.
     */
    var servoState by mutableStateOf(ServoState.UNKNOWN)
        private set

    var connectedDevice by mutableStateOf<BluetoothDevice?>(null)
        private set

    var connectedName by mutableStateOf("")
        private set

    var isScanning by mutableStateOf(false)
        private set

    var isCoolingDown by mutableStateOf(false)
        private set

    var cooldownRemaining by mutableStateOf(0)
        private set

    var lastError by mutableStateOf<String?>(null)
        private set

    // Çevresel faktörler
    var permissionsGranted by mutableStateOf(true)
        private set
    /**
     * bluetoothEnabled is written both by updateEnvironment and by the repository's Bluetooth
     * callback, so whichever runs last wins.
     */
    var bluetoothEnabled   by mutableStateOf(true)
        private set
    var locationRequired   by mutableStateOf(false)
        private set
    var locationEnabled    by mutableStateOf(true)
        private set

    // Ayarlar & cihaz listesi
    var openAngle      by mutableStateOf("90")
    /**
     * Angles and name are plain strings: they are filled from OPEN_POS, CLOSE_POS and DEVICE_NAME
     * replies and sent back verbatim by saveSettings.
     */
    var closeAngle     by mutableStateOf("0")
    var arduinoName    by mutableStateOf("ServoController")
    /**
     * Starts empty but is replaced in init, before construction finishes.
     */
    var selectedLanguage by mutableStateOf("")
        private set
    /**
     * Loaded from prefs at construction and updated when a connection reaches READY; it drives
     * auto-reconnect in onDeviceFound and the second rule of isServoDevice.
     */
    var lastDeviceAddress by mutableStateOf(prefs.getString("last_device", null))
        private set
    /**
     * Holds at most one entry per address; it is cleared together with lastDeviceUpdate whenever a
     * new scan starts.
     */
    val availableDevices  = mutableStateListOf<BleDevice>()
    // Her cihaz için listenin son güncellendiği an; önemsiz değişiklikler en fazla 2 saniyede bir yansıtılır.
    private val lastDeviceUpdate = HashMap<String, Long>()
    // Terminal log ve ham komut kullanımı için sade alan.
    val terminalLogs      = mutableStateListOf<TerminalLog>()

    // ── Repository listener'ları ──────────────────────────────────────────────

    private val stateListener: () -> Unit = {
        syncWithRepository()
    }

    /**
     * Listeners are kept in fields rather than created inline, so onCleared can compare them by
     * reference.
     */
    private val deviceListener: (BleDevice) -> Unit = { device ->
        onDeviceFound(device)
    }

    /**
     * Every received line is logged first, then checked for a settings reply; other lines only
     * appear in the log.
     */
    private val messageListener: (String) -> Unit = { msg ->
        addLog(msg, LogType.RX)
        parseSettingsMessage(msg)
    }

    /**
     * The error stays in lastError until dismissError, a new connectToDevice, or a transition to
     * READY clears it.
     */
    private val errorListener: (String) -> Unit = { msg ->
        addLog(msg, LogType.ERROR)
        lastError = msg
    }

    /**
     * Bluetooth coming back on triggers a rescan, which refreshDevices still gates on canScan and
     * the connection state.
     */
    private val bluetoothListener: (Boolean) -> Unit = { enabled ->
        bluetoothEnabled = enabled
        if (enabled) refreshDevices()
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    init {
        // The language is chosen only once: with nothing stored, a system language of tr gives
        // "tr" and anything else "en", and that choice is saved so later launches skip this.
        var lang = prefs.getString("language", null)
        if (lang == null) {
            val defaultLocale = Locale.getDefault().language
            lang = if (defaultLocale == "tr") "tr" else "en"
            prefs.edit().putString("language", lang).apply()
        }
        selectedLanguage = lang
        // Listener'ları ata
        repo.onStateChanged      = stateListener
        repo.onDeviceFound       = deviceListener
        repo.onMessageReceived   = messageListener
        repo.onError             = errorListener
        repo.onBluetoothStateChanged = bluetoothListener

        // Mevcut durumu senkronize et
        syncWithRepository()
    }

    // ── Senkronizasyon ────────────────────────────────────────────────────────

    private fun syncWithRepository() {
        // prev is captured before overwriting, so only a real transition logs the new state name
        // and runs the READY handling, not every callback.
        val prev = connectionState
        connectionState = repo.connectionState
        servoState      = repo.servoState
        connectedDevice = repo.connectedDevice
        connectedName   = repo.connectedName
        isCoolingDown   = repo.isCoolingDown
        cooldownRemaining = repo.cooldownRemaining
        isScanning      = repo.isScanning

        if (prev != connectionState) {
            addLog(connectionState.name, LogType.INFO)
            // Reaching READY clears a stale error and remembers the address in memory and prefs,
            // which makes that device eligible for auto-reconnect and the device filter.
            if (connectionState == ConnectionState.READY) {
                lastError = null
                connectedDevice?.let {
                    lastDeviceAddress = it.address
                    prefs.edit().putString("last_device", it.address).apply()
                }
            }
        }
    }

    /**
     * Only the first matching prefix applies, and its value is the trimmed remainder; for example
     * "OPEN_POS: 120 " sets openAngle to "120".
     */
    private fun parseSettingsMessage(msg: String) {
        when {
            msg.startsWith("OPEN_POS:")    -> openAngle      = msg.substringAfter("OPEN_POS:").trim()
            msg.startsWith("CLOSE_POS:")   -> closeAngle     = msg.substringAfter("CLOSE_POS:").trim()
            msg.startsWith("DEVICE_NAME:") -> arduinoName    = msg.substringAfter("DEVICE_NAME:").trim()
        }
    }

    // ── Cihaz filtresi ────────────────────────────────────────────────────────

    /**
     * Bir cihazın servo plakası olup olmadığını belirler.
     * Hiçbir koşul sağlanmıyorsa false döner (varsayılan: gizle).
     */
    fun isServoDevice(device: BleDevice): Boolean {
        // Rule order matters: UART advertising or the remembered address accept even nameless
        // devices, while the name tests run only for non-empty names; for example "MyServo2"
        // passes through its "servo" substring.
        if (device.advertisesUart)            return true   // 1. Cihaz UART reklamı yapıyor
        if (device.address == lastDeviceAddress) return true // 2. Son bağlanılan cihaz
        if (device.name.isEmpty())            return false  // Adsız cihaz — varsayılan gizle
        return device.name.equals(arduinoName, ignoreCase = true)
            || device.name.contains("servo",   ignoreCase = true)
            || device.name.contains("motoflex", ignoreCase = true)
    }

    // ── Cihaz bulunduğunda ────────────────────────────────────────────────────

    private fun onDeviceFound(device: BleDevice) {
        // Sık gelen tarama sonuçlarında küçük değişiklikler en fazla 2 saniyede bir
        // listeye yansıtılır; aynı UI durumu gereksiz yere yenilenmez.
        val now = SystemClock.elapsedRealtime()
        val idx = availableDevices.indexOfFirst { it.address == device.address }
        val current = if (idx == -1) {
            availableDevices.add(device)
            lastDeviceUpdate[device.address] = now
            device
        } else {
            // The merge keeps a known name when a later result is nameless, and once UART
            // advertising has been seen it stays true.
            val oldDevice = availableDevices[idx]
            val updated = device.copy(
                name = device.name.ifEmpty { oldDevice.name },
                advertisesUart = device.advertisesUart || oldDevice.advertisesUart
            )
            // An RSSI change of -70 to -73 (3) alone is not "changed", so the entry is only
            // replaced after more than 2000 ms; -70 to -66 (4) replaces it at once.
            val changed = updated.name != oldDevice.name ||
                updated.advertisesUart != oldDevice.advertisesUart ||
                kotlin.math.abs(updated.rssi - oldDevice.rssi) >= 4
            // A missing timestamp counts as 0, which is always far enough in the past to refresh.
            if (changed || now - (lastDeviceUpdate[device.address] ?: 0L) > 2_000) {
                availableDevices[idx] = updated
                lastDeviceUpdate[device.address] = now
            }
            // The merged value is returned even when the list entry is not replaced, so
            // auto-reconnect sees the latest data.
            updated
        }
        // Otomatik yeniden bağlanma: aynı adres + tarama modunda ise
        if (connectionState == ConnectionState.SCANNING &&
            lastDeviceAddress == current.address) {
            // Auto-reconnect runs only while the state is SCANNING and the address equals the
            // remembered one.
            connectToDevice(current)
        }
    }

    // ── Kullanici eylemleri ───────────────────────────────────────────────────

    fun updateEnvironment(permissions: Boolean, bluetooth: Boolean, locationNeeded: Boolean, location: Boolean) {
        permissionsGranted = permissions
        bluetoothEnabled   = bluetooth
        locationRequired   = locationNeeded
        locationEnabled    = location
    }

    /**
     * Location matters only when required; for example locationRequired=false with location off
     * still allows scanning.
     */
    val canScan get() = permissionsGranted && bluetoothEnabled &&
        (!locationRequired || locationEnabled)

    /**
     * Repeating the current code returns early, so prefs and the app locale are not rewritten.
     */
    fun updateLanguage(langCode: String) {
        if (selectedLanguage == langCode) return
        selectedLanguage = langCode
        prefs.edit().putString("language", langCode).apply()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(langCode))
    }

    fun refreshDevices() {
        if (!canScan) return
        // Scanning starts only when idle or already SCANNING and no scan is running, and only then
        // is the old list discarded.
        if (connectionState != ConnectionState.DISCONNECTED &&
            connectionState != ConnectionState.SCANNING) return
        if (repo.isScanning) return
        availableDevices.clear()
        lastDeviceUpdate.clear()
        repo.startScan()
        // Copied at once instead of waiting for the state callback, so the UI reflects the scan
        // immediately.
        isScanning = repo.isScanning
    }

    fun stopScan() {
        repo.stopScan()
        isScanning = repo.isScanning
    }

    fun connectToDevice(device: BleDevice) {
        lastError = null
        // Clears the previous error before the attempt; the outcome arrives later through the
        // state and error listeners.
        repo.connect(device.device, device.getDisplayName(""))
    }

    fun disconnect() {
        repo.disconnect()
    }

    fun toggleServo() {
        repo.toggleServo()
    }

    fun dismissError() { lastError = null }

    fun saveSettings() {
        // Sends four newline-terminated commands in one write, for example SET_OPEN:90,
        // SET_CLOSE:0, SET_NAME:ServoController, SAVE; the TX log entry is added whatever send
        // returns.
        if (connectionState != ConnectionState.READY) return
        val msg = "SET_OPEN:$openAngle\nSET_CLOSE:$closeAngle\nSET_NAME:$arduinoName\nSAVE\n"
        repo.send(msg)
        addLog(msg.trim(), LogType.TX)
    }

    fun sendRawCommand(cmd: String) {
        if (connectionState != ConnectionState.READY) return
        // Logged as TX only when send reports true.
        if (repo.send(cmd)) addLog(cmd.trim(), LogType.TX)
    }

    private fun addLog(message: String, type: LogType) {
        // Entries are added one at a time, so removing a single oldest entry keeps the size at
        // 300.
        terminalLogs.add(TerminalLog(message, type))
        // Sonsuz büyümeyi önlemek için en fazla 300 kayıt tutulur.
        if (terminalLogs.size > 300) terminalLogs.removeAt(0)
    }

    fun clearLogs() {
        terminalLogs.clear()
    }

    // ── Temizlik ──────────────────────────────────────────────────────────────

    override fun onCleared() {
        // Identity checks leave callbacks installed by a newer ViewModel in place; only slots
        // still holding this instance's lambdas are cleared.
        super.onCleared()
        // Listener'ları null'la — yalnızca hâlâ bu ViewModel'e aitse
        if (repo.onStateChanged      === stateListener)     repo.onStateChanged      = null
        if (repo.onDeviceFound       === deviceListener)    repo.onDeviceFound       = null
        if (repo.onMessageReceived   === messageListener)   repo.onMessageReceived   = null
        if (repo.onError             === errorListener)     repo.onError             = null
        if (repo.onBluetoothStateChanged === bluetoothListener) repo.onBluetoothStateChanged = null
    }
}
