/*
 * Runs a filterless, low-latency BLE scan and turns each result into a BleDevice, marking devices
 * whose advertised service UUIDs include either UART service UUID known to BleConnection. Scanner
 * callbacks are reposted to the main-thread handler, so state and listener calls stay on one
 * thread. startScan keeps a rolling history of start times and postpones a start when the window
 * is already full. startNow begins the OS scan and schedules its own timeout, and stopScan cancels
 * any pending start or timeout before ending the scan.
 */
package com.callabex.servocontrol

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.ArrayDeque

/**
 * Wrapper around [BluetoothLeScanner] that reports nearby peripherals and flags
 * those advertising the Nordic UART / HM-10 service UUIDs.
 */
class BleScanner(private val context: Context) {

    private companion object {
        const val TAG = "BleScanner"
        const val SCAN_TIMEOUT_MS = 12_000L
        // At most this many scan starts are issued per throttle window
        const val THROTTLE_WINDOW_MS = 30_000L
        /**
         * Example: with starts at 0, 5, 10 and 15 s, a request at 20 s is delayed by 30000 - 20000
         * + 250 = 10250 ms.
         */
        const val THROTTLE_MAX_STARTS = 4
    }

    var onDeviceFound: ((BleDevice) -> Unit)? = null
    var onScanFinished: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    var isScanning: Boolean = false
        private set

    /**
     * Becomes true only once the OS startScan call returns. Cancelling a delayed start therefore
     * never calls the OS stopScan.
     */
    private var scannerStarted = false

    private val handler = Handler(Looper.getMainLooper())

    /** Timestamps of recent scan starts for throttle detection */
    private val startHistory = ArrayDeque<Long>()

    /** Duration after which a started scan is stopped */
    private var scanTimeout = SCAN_TIMEOUT_MS

    private val stopRunnable = Runnable { stopScan() }

    /** Pending delayed start (when throttled) */
    private val startRunnable = Runnable { startNow() }

    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    // ─── Scan callback ────────────────────────────────────────────────────────

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post {
                // Results that arrive after stopScan has cleared isScanning are dropped.
                if (isScanning) report(result)
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            handler.post {
                if (isScanning) {
                    for (r in results) report(r)
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post {
                Log.e(TAG, "Scan failed with error: $errorCode")
                // Removes the pending timeout, because this block itself clears the state and
                // fires onScanFinished.
                handler.removeCallbacks(stopRunnable)
                scannerStarted = false
                isScanning = false
                onError?.invoke(context.getString(R.string.err_scan_failed, errorCode))
                onScanFinished?.invoke()
            }
        }
    }

    private fun report(result: ScanResult) {
        val rec = result.scanRecord
        // The name falls back from the advertised name to the device name, then to null on
        // SecurityException, then to an empty string.
        val name = rec?.deviceName
            ?: try {
                @Suppress("MissingPermission")
                result.device.name
            } catch (e: SecurityException) {
                null
            }
            ?: ""
        val uuids = rec?.serviceUuids?.map { it.uuid } ?: emptyList()
        // Devices without either UUID are still reported, with the flag set to false.
        val advertisesUart = uuids.contains(BleConnection.NUS_SERVICE_UUID) ||
                uuids.contains(BleConnection.HM10_SERVICE_UUID)
        onDeviceFound?.invoke(
            BleDevice(result.device, result.rssi, name, advertisesUart)
        )
    }

    // ─── Public control / throttle-aware ──────────────────────────────────────

    fun startScan(timeoutMillis: Long = SCAN_TIMEOUT_MS): Boolean {
        // This also returns true while a throttled start is pending, and the new timeout is then
        // ignored.
        if (isScanning) return true

        val adapter = adapter()
        // isScanning is not touched here, so no later stop or timeout follows this early return.
        if (adapter == null || !adapter.isEnabled) {
            Log.e(TAG, "Cannot start scan: Bluetooth is off")
            onError?.invoke(context.getString(R.string.err_bt_off))
            onScanFinished?.invoke()
            return false
        }

        scanTimeout = timeoutMillis
        // isScanning is set before the throttle check, so repeated calls during a delayed start
        // return at the top.
        isScanning = true

        // ── Throttle check ──────────────────────────────────────────────
        val now = SystemClock.elapsedRealtime()
        // Purge old entries outside the window
        while (startHistory.isNotEmpty() && now - startHistory.first() > THROTTLE_WINDOW_MS)
            // Entries are added in time order, so the stale ones are always at the front.
            startHistory.removeFirst()

        if (startHistory.size >= THROTTLE_MAX_STARTS) {
            // Would exceed limit → delay until window allows it
            val oldest = startHistory.first()
            val waitMs = THROTTLE_WINDOW_MS - (now - oldest) + 250L // small buffer
            Log.w(TAG, "Scan throttled by Android, starting in ${waitMs}ms")
            handler.postDelayed(startRunnable, waitMs)
            // Keep isScanning = true while the delayed start is pending
        } else {
            startNow()
        }

        return true
    }

    /** Actually perform the scan start (after confirming we're not throttled) */
    private fun startNow() {
        // The adapter is checked again because a delayed start may run after Bluetooth has been
        // turned off.
        val adapter = adapter()
        val scanner: BluetoothLeScanner? =
            if (adapter != null && adapter.isEnabled) adapter.bluetoothLeScanner else null
        if (scanner == null) {
            isScanning = false
            onError?.invoke(context.getString(R.string.err_bt_off))
            onScanFinished?.invoke()
            return
        }

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setReportDelay(0)
            .build()

        try {
            Log.i(TAG, "Starting BLE scan...")
            // The timestamp is recorded before the call, so a start that throws still counts
            // toward the limit.
            startHistory.addLast(SystemClock.elapsedRealtime())
            // Scan without filters; every result is passed to report()
            scanner.startScan(null, settings, scanCallback)
            scannerStarted = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start scan", e)
            isScanning = false
            onError?.invoke(context.getString(R.string.err_scan_failed, -1))
            onScanFinished?.invoke()
            return
        }
        // Schedule our own stop timeout
        handler.removeCallbacks(stopRunnable)
        // The timeout is measured from the real start, not from the throttled request.
        handler.postDelayed(stopRunnable, scanTimeout)
    }

    fun stopScan() {
        // Both runnables are removed before the isScanning check, so nothing stays pending even
        // when idle.
        handler.removeCallbacks(stopRunnable)
        handler.removeCallbacks(startRunnable)
        if (!isScanning) return
        isScanning = false
        // Only actually stop the OS scan if we started it
        if (scannerStarted) {
            scannerStarted = false
            try {
                Log.i(TAG, "Stopping BLE scan...")
                adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to stop scan", e)
            }
        }
        // This runs for manual stops and for timeouts alike, once per scan that was active.
        onScanFinished?.invoke()
    }
}
