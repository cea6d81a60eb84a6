/*
 * Drives one BLE link to a serial-style peripheral and carries text across it in both directions.
 * connect stores the device and calls openGatt. The GATT callbacks, re-posted to the handler, then
 * pass through handleConnectionChange, MTU negotiation, discoverServices, handleServices and
 * enableNotifications, until markReady opens the link for sending. Text from send is split into
 * newline-terminated commands, queued, and written one payload-sized chunk at a time by
 * pumpWriteQueue, paced by write callbacks. Incoming notifications go through onRx, which
 * assembles them into trimmed lines for onMessageReceived, while failures funnel into
 * handleFailure and every teardown into releaseGatt, which resets all per-connection state.
 */
package com.callabex.servocontrol

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ArrayDeque
import java.util.UUID

/**
 * Manages the full lifecycle of a BLE GATT connection:
 * connect -> MTU -> service discovery -> notifications -> ready.
 *
 * Every async step is guarded by a timeout so the UI always gets an
 * answer. Failed attempts are retried up to [MAX_CONNECT_ATTEMPTS].
 * All GATT callbacks are posted onto the main thread, so every field
 * and state transition is touched from a single thread.
 */
@SuppressLint("MissingPermission")
class BleConnection(private val context: Context) {

    companion object {

        private const val TAG = "BleConnection" 
        /**
         * Public so callers can show the attempt count; handleFailure stops retrying once attempt
         * reaches this value, so a device gets at most three openGatt calls per connect.
         */
        const val MAX_CONNECT_ATTEMPTS = 3

        // Timeouts and delays
        private const val CONNECT_TIMEOUT_MS = 12000L // Waiting for the GATT connection
        private const val SETUP_TIMEOUT_MS = 10000L // MTU, service discovery and notifications after connecting
        private const val RETRY_DELAY_MS = 800L // Pause before the next connection attempt
        private const val WRITE_TIMEOUT_MS = 2000L // Waiting for onCharacteristicWrite
        private const val DISCONNECT_FALLBACK_MS = 1500L // Waiting for the disconnect to be confirmed
        private const val MTU_FALLBACK_MS = 1500L // Waiting for onMtuChanged
        private const val NOTIFY_FALLBACK_MS = 3000L // Waiting for the CCCD write to be confirmed
        private const val RX_FLUSH_MS = 120L // Waiting for more received chunks before emitting
        private const val WRITE_BUSY_RETRY_MS = 40L // Retry interval when a write could not start
        private const val MAX_BUSY_RETRIES = 50 // Consecutive failed write starts before the queue is dropped

        /**
         * Asked for right after connecting; onMtuChanged turns a granted MTU into payloadSize,
         * e.g. 247 gives 247 - 3 = 244 bytes per write.
         */
        private const val REQUESTED_MTU = 247
        /**
         * Payload used before any MTU is granted, or when negotiation fails; releaseGatt restores
         * it for every new connection.
         */
        private const val DEFAULT_PAYLOAD = 20

        // Descriptor and UART service/characteristic UUIDs
        val CLIENT_CONFIG_DESCRIPTOR: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val NUS_SERVICE_UUID:  UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val NUS_WRITE_UUID:    UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val NUS_NOTIFY_UUID:   UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val HM10_SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val HM10_CHAR_UUID:    UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")

        // Services skipped when searching for a generic write/notify pair
        private val STANDARD_SERVICES = setOf( 
            UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("00001801-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        )
    }

    // Set when the user asked to disconnect or close
    private var userDisconnect = false 

    /**
     * Current GATT client; callbacks from any other BluetoothGatt instance, such as one released
     * before a retry, are ignored by comparing against this field.
     */
    private var gatt: BluetoothGatt? = null

    // Device to connect to, kept for retries
    private var targetDevice:  BluetoothDevice? = null

    // All GATT callbacks are handled on the main thread
    private val handler = Handler(Looper.getMainLooper())

    // Number of the current connection attempt
    private var attempt = 0

    // A characteristic write is waiting for its callback
    private var writeInFlight  = false

    // Received data contains line breaks, so it is split into lines
    private var lineMode = false 

    // Consecutive writes that could not start
    private var busyRetries = 0

    // Service discovery was already started for this connection
    private var servicesRequested = false

    // Connection is set up and ready for sending
    private var ready = false

    /**
     * Chosen by findUartCharacteristics; pumpWriteQueue writes nothing while it is null.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * May be the same object as writeCharacteristic when the HM-10 single characteristic is used.
     */
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Maximum bytes per write and the threshold onRx uses to guess whether more data is coming.
     */
    private var payloadSize = DEFAULT_PAYLOAD
    /**
     * Byte arrays waiting to go out; a chunk that is too long or could not start is pushed back to
     * the front, so order is kept.
     */
    private val writeQueue = ArrayDeque<ByteArray>()
    /**
     * Holds received text that has not yet been emitted as a line.
     */
    private val rxBuffer = StringBuilder()

    /**
     * The timer bodies are kept as fields so that removeCallbacks can cancel exactly these
     * instances later; a fresh lambda would not match.
     */
    private val connectTimeout = Runnable {
        handleFailure(context.getString(R.string.err_timeout))
    }

    private val setupTimeout = Runnable {
        handleFailure(context.getString(R.string.err_setup))
    }

    private val retryRunnable = Runnable { openGatt() }

    /**
     * Continues to service discovery if onMtuChanged does not arrive; discoverServices ignores a
     * second call, so a late MTU callback is harmless.
     */
    private val mtuFallback = Runnable {
        discoverServices()
    }

    private val notifyFallback = Runnable {
        Log.w(TAG, "CCCD write never confirmed, continuing anyway")
        markReady()
    }

    private val disconnectFallback = Runnable {
        finishDisconnect()
    }

    /**
     * Clears the in-flight flag when no write callback comes, so one lost callback does not stall
     * the whole queue.
     */
    private val writeTimeout = Runnable {
        Log.w(TAG, "Write callback timed out, moving on")
        writeInFlight = false
        pumpWriteQueue()
    }

    private val pumpRunnable = Runnable { pumpWriteQueue() }

    private val rxFlush = Runnable { flushRx() }

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // The binder callback thread only posts; the instance check and all state changes
            // happen later on the main thread.
            handler.post { handleConnectionChange(g, status, newState) }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                if (g !== gatt) return@post
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The result is clamped to 20..512, e.g. an MTU of 23 gives 20, and 600 gives
                    // 512; on failure the current payloadSize stays as it is.
                    payloadSize = (mtu - 3).coerceIn(DEFAULT_PAYLOAD, 512)
                }
                Log.i(TAG, "$mtu status=$status -> payload $payloadSize")
                discoverServices()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                if (g !== gatt) return@post
                handleServices(g, status)
            }
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            handler.post {
                if (g !== gatt) return@post
                // Only the CCCD write matters here; any other descriptor write leaves the notify
                // fallback running.
                if (descriptor.uuid != CLIENT_CONFIG_DESCRIPTOR) return@post
                handler.removeCallbacks(notifyFallback)
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "Enabling notifications failed: $status")
                    // The link is still marked ready after reporting this, so sending works even
                    // if the peripheral's replies may not arrive.
                    onError?.invoke(context.getString(R.string.err_notify, status))
                }
                markReady()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // The bytes are copied on the callback thread so the posted block keeps this
            // notification's data rather than reading the characteristic's mutable value later.
            val data = characteristic.value?.clone()
            handler.post { if (g === gatt) onRx(data) }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handler.post { if (g === gatt) onRx(value) }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            handler.post {
                if (g !== gatt) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "TX failed on ${characteristic.uuid}: $status")
                }
                // The next chunk is sent whatever the status, so a rejected chunk is logged and
                // dropped rather than resent.
                handler.removeCallbacks(writeTimeout)
                writeInFlight = false
                pumpWriteQueue()
            }
        }
    }

    // Listeners for state changes, received lines and errors

    var onStateChanged: ((ConnectionState) -> Unit)? = null
    /**
     * Receives trimmed, non-empty lines, on the main thread.
     */
    var onMessageReceived: ((String) -> Unit)? = null
    /**
     * On a retry this gets a message with the attempt numbers; on a final failure it gets the
     * plain reason just before DISCONNECTED.
     */
    var onError: ((String) -> Unit)? = null

    /**
     * True only between markReady and the next releaseGatt.
     */
    val isConnected: Boolean get() = ready

    val device: BluetoothDevice? get() = targetDevice

    /**
     * Cancels every pending timer so nothing left from an earlier connection or attempt fires
     * against the current one.
     */
    private fun cancelTimers() {
        handler.removeCallbacks(connectTimeout)
        handler.removeCallbacks(setupTimeout)
        handler.removeCallbacks(retryRunnable)
        handler.removeCallbacks(mtuFallback)
        handler.removeCallbacks(notifyFallback)
        handler.removeCallbacks(disconnectFallback)
        handler.removeCallbacks(writeTimeout)
        handler.removeCallbacks(pumpRunnable)
        handler.removeCallbacks(rxFlush)
    }

    fun connect(device: BluetoothDevice) {
        Log.i(TAG, "ACTION: Connecting to ${device.address}")

        // Any earlier connection is torn down first, so its callbacks fail the instance check and
        // its timers cannot trigger a retry.
        cancelTimers() 
        releaseGatt()  

        targetDevice = device
        userDisconnect = false
        attempt = 0
        openGatt()
    }

    /**
     * Sets userDisconnect before anything else, so the coming STATE_DISCONNECTED callback goes to
     * finishDisconnect instead of starting a retry.
     */
    fun disconnect() {
        Log.i(TAG, "ACTION: Disconnecting")
        userDisconnect = true
        cancelTimers()

        val g = gatt
        if (g == null) {
            // With no client there is nothing to wait for, so listeners get DISCONNECTED
            // immediately.
            finishDisconnect()
            return
        }

        onStateChanged?.invoke(ConnectionState.DISCONNECTING)
        try {
            g.disconnect()
        } catch (e: SecurityException) {
            Log.e(TAG, "disconnect() without permission", e)
        }

        // Finish anyway if the disconnect is never confirmed
        handler.postDelayed(disconnectFallback, DISCONNECT_FALLBACK_MS)
    }

    /**
     * Unlike disconnect, this releases at once and notifies no listener; later callbacks are
     * dropped because gatt is null.
     */
    fun close() {
        Log.d(TAG, "ACTION: Closing GATT and clearing state")
        userDisconnect = true
        cancelTimers()
        releaseGatt()
        targetDevice = null
    }

    /**
     * Returns false and queues nothing unless the link is ready. Example: "a\r\nb" splits into
     * "a", "", "b"; the empty part is dropped and two writes, "a\n" and "b\n", are queued.
     */
    fun send(message: String): Boolean {
        if (!ready) {
            Log.w(TAG, "SEND ignored, not ready: ${message.trim()}")
            return false
        }
        
        // Each non-empty part is queued as its own line
        val commands = message.split('\n', '\r').map { it.trim() }
                              .filter { it.isNotEmpty() }
                              
        for (cmd in commands) {
            val data = "$cmd\n".toByteArray(Charsets.UTF_8)
            Log.d(TAG, "TX queued: [$cmd] (${data.size} bytes)")
            writeQueue.addLast(data)
        }
        pumpWriteQueue()
        return true
    }

    /**
     * Each call counts one attempt; the connect timeout is armed before connectGatt so that a call
     * which never calls back still ends in handleFailure.
     */
    private fun openGatt() {
        val device = targetDevice ?: return
        attempt++
        servicesRequested = false
        onStateChanged?.invoke(
            if (attempt == 1) ConnectionState.CONNECTING else ConnectionState.RECONNECTING
        )
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
        gatt = try {
            // autoConnect false asks for a direct connection, and TRANSPORT_LE forces BLE even on
            // dual-mode devices.
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            Log.e(TAG, "connectGatt without permission", e)
            // A missing permission will not fix itself, so no retry is scheduled.
            handleFailure(context.getString(R.string.err_permission), retry = false)
            return
        }
        if (gatt == null) {
            handleFailure(context.getString(R.string.err_gatt, -1))
        }
    }

    /**
     * A successful connection starts the setup phase. Any disconnect or error status either
     * finishes a user-requested disconnect or goes to handleFailure.
     */
    private fun handleConnectionChange(g: BluetoothGatt, status: Int, newState: Int) {
        Log.d(TAG, "onConnectionStateChange: status=$status, newState=$newState")
        if (g !== gatt) return
        if (status == BluetoothGatt.GATT_SUCCESS &&
            newState == BluetoothProfile.STATE_CONNECTED
        ) {
            handler.removeCallbacks(connectTimeout)
            // From here the single setup timeout covers MTU, discovery and notification setup
            // together.
            handler.postDelayed(setupTimeout, SETUP_TIMEOUT_MS)
            onStateChanged?.invoke(ConnectionState.DISCOVERING_SERVICES)
            val requested = try {
                g.requestMtu(REQUESTED_MTU)
            } catch (e: SecurityException) {
                false
            }
            // If the MTU request is accepted, discovery waits for onMtuChanged or the fallback; if
            // it is refused, discovery starts at once at the default payload.
            if (requested) {
                handler.postDelayed(mtuFallback, MTU_FALLBACK_MS)
            } else {
                discoverServices()
            }
            return
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED ||
            status != BluetoothGatt.GATT_SUCCESS
        ) {
            if (userDisconnect) {
                finishDisconnect()
                return
            }
            // A drop after setup is reported as a lost link; a failure during setup is described
            // from its GATT status.
            val reason = if (ready) {
                context.getString(R.string.err_lost)
            } else {
                gattStatusText(status)
            }
            handleFailure(reason)
        }
    }

    /**
     * Can be reached from onMtuChanged, mtuFallback or directly; servicesRequested ensures
     * discovery starts only once per connection.
     */
    private fun discoverServices() {
        handler.removeCallbacks(mtuFallback)
        val g = gatt ?: return
        if (servicesRequested) return
        servicesRequested = true
        val started = try {
            g.discoverServices()
        } catch (e: SecurityException) {
            false
        }
        if (!started) {
            handleFailure(context.getString(R.string.err_services))
        }
    }

    private fun handleServices(g: BluetoothGatt, status: Int) {
        Log.d(TAG, "onServicesDiscovered: status=$status")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            handleFailure(context.getString(R.string.err_services))
            return
        }
        if (!findUartCharacteristics(g)) {
            // A device without usable characteristics is not retried, because another attempt
            // would find the same services.
            handleFailure(context.getString(R.string.err_not_servo), retry = false)
            return
        }
        onStateChanged?.invoke(ConnectionState.ENABLING_NOTIFICATIONS)
        enableNotifications(g, notifyCharacteristic!!)
    }

    /**
     * Registers for local delivery, then writes the CCCD. Each way out either arms notifyFallback
     * or calls markReady, so setup always finishes.
     */
    private fun enableNotifications(
        g: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        val registered = try {
            g.setCharacteristicNotification(characteristic, true)
        } catch (e: SecurityException) {
            false
        }
        val cccd = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR)
        if (!registered || cccd == null) {
            // Nothing to write or confirm, continue without it
            Log.w(TAG, "${characteristic.uuid} (registered=$registered), continuing")
            markReady()
            return
        }
        // Notification is preferred; indication is used only when the characteristic lacks the
        // notify property.
        val value = if (characteristic.properties and
            BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
        ) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        val started = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 writeDescriptor takes the value and returns a status code; older
                // versions set it on the descriptor and return a Boolean.
                g.writeDescriptor(cccd, value) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    cccd.value = value
                    g.writeDescriptor(cccd)
                }
            }
        } catch (e: SecurityException) {
            false
        }
        if (started) {
            handler.postDelayed(notifyFallback, NOTIFY_FALLBACK_MS)
        } else {
            Log.w(TAG, "CCCD write could not start, continuing")
            markReady()
        }
    }

    /**
     * Guarded so that the descriptor callback and notifyFallback together make the link ready only
     * once, and a timer firing after release does nothing.
     */
    private fun markReady() {
        if (ready || gatt == null) return
        handler.removeCallbacks(setupTimeout)
        handler.removeCallbacks(notifyFallback)
        ready = true
        attempt = 0
        Log.i(TAG, "READY (payload $payloadSize bytes)")
        onStateChanged?.invoke(ConnectionState.READY)
        // Starts sending in case anything is already waiting in the queue.
        pumpWriteQueue()
    }

    // Releases the connection and retries while attempts are left
    private fun handleFailure(reason: String, retry: Boolean = true) {
        Log.e(TAG, "Failure: $reason (attempt $attempt, ready=$ready)")
        val wasReady = ready
        cancelTimers()
        releaseGatt()
        // A link that was ready and then dropped gets the full set of attempts again.
        if (wasReady) attempt = 0
        if (retry && !userDisconnect && targetDevice != null &&
            attempt < MAX_CONNECT_ATTEMPTS
        ) {
            onError?.invoke(
                context.getString(R.string.err_retry, reason, attempt + 1, MAX_CONNECT_ATTEMPTS)
            )
            onStateChanged?.invoke(ConnectionState.RECONNECTING)
            handler.postDelayed(retryRunnable, RETRY_DELAY_MS)
            return
        }
        targetDevice = null
        onError?.invoke(reason)
        onStateChanged?.invoke(ConnectionState.DISCONNECTED)
    }

    /**
     * Final step of a user disconnect, reached from the confirmed disconnect callback or from the
     * 1.5 s fallback.
     */
    private fun finishDisconnect() {
        cancelTimers()
        releaseGatt()
        targetDevice = null
        onStateChanged?.invoke(ConnectionState.DISCONNECTED)
    }

    /**
     * Resets every per-connection field, so queued writes, partly received text, the negotiated
     * payload and line mode never carry over to the next connection.
     */
    private fun releaseGatt() {
        try {
            gatt?.close()
        } catch (e: SecurityException) {
            Log.e(TAG, "close() without permission", e)
        }
        gatt = null
        writeCharacteristic = null
        notifyCharacteristic = null
        ready = false
        servicesRequested = false
        payloadSize = DEFAULT_PAYLOAD
        writeQueue.clear()
        writeInFlight = false
        busyRetries = 0
        rxBuffer.setLength(0)
        lineMode = false
    }

    // Sends the next queued chunk, split to the payload size
    private fun pumpWriteQueue() {
        if (writeInFlight || !ready) return
        val g = gatt ?: return
        val characteristic = writeCharacteristic ?: return
        var data = writeQueue.pollFirst() ?: return
        if (data.size > payloadSize) {
            writeQueue.addFirst(data.copyOfRange(payloadSize, data.size))
            data = data.copyOfRange(0, payloadSize)
        }
        // Characteristics without plain write use "No Response"
        val writeType = if (characteristic.properties and
            BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        ) {
            // WRITE_TYPE_DEFAULT asks for a response from the peripheral.
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        val accepted = try {
            // From Android 13 the write takes the data and returns a status code; older versions
            // set type and value on the characteristic and return a Boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(characteristic, data, writeType) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    characteristic.writeType = writeType
                    characteristic.value = data
                    g.writeCharacteristic(characteristic)
                }
            }
        } catch (e: SecurityException) {
            false
        }
        if (accepted) {
            busyRetries = 0
            writeInFlight = true
            // Only one write is outstanding at a time; the next chunk waits for its callback or
            // this timeout.
            handler.postDelayed(writeTimeout, WRITE_TIMEOUT_MS)
            return
        }
        // The rejected chunk goes back to the front so order is kept for the retry 40 ms later.
        writeQueue.addFirst(data)
        busyRetries++
        if (busyRetries > MAX_BUSY_RETRIES) {
            // Reached on the 51st consecutive refusal, about 2 s of retries at 40 ms, and only the
            // queue is dropped; the connection stays.
            Log.e(TAG, "Write kept failing, dropping ${writeQueue.size} queued packets")
            writeQueue.clear()
            busyRetries = 0
            onError?.invoke(context.getString(R.string.err_write))
            return
        }
        handler.postDelayed(pumpRunnable, WRITE_BUSY_RETRY_MS)
    }

    // Collects received chunks and emits them as lines
    private fun onRx(data: ByteArray?) {
        if (data == null || data.isEmpty()) return
        val chunk = String(data, Charsets.UTF_8)
        Log.d(TAG, "${chunk.trim()}] (${data.size} bytes)")
        rxBuffer.append(chunk)
        if (chunk.indexOf('\n') >= 0 || chunk.indexOf('\r') >= 0) lineMode = true
        handler.removeCallbacks(rxFlush)
        if (lineMode) {
            while (true) {
                // CR and LF each end a line, so "ok\r\n" yields "ok" and then an empty string that
                // emitLine discards.
                val end = rxBuffer.indexOfFirst { it == '\n' || it == '\r' }
                if (end < 0) break
                emitLine(rxBuffer.substring(0, end))
                rxBuffer.delete(0, end + 1)
            }
            // Flush what has no end-of-line after it
            if (rxBuffer.isNotEmpty()) handler.postDelayed(rxFlush, RX_FLUSH_MS * 3)
            return
        }
        // Example at 20 bytes: a 20-byte chunk waits 120 ms; a following 7-byte chunk is appended
        // and the combined 27 characters are emitted at once.
        if (data.size < payloadSize) {
            // This chunk ended inside a payload, nothing more will come
            flushRx()
        } else {
            // Chunk size equals the payload, the rest may already be in flight
            handler.postDelayed(rxFlush, RX_FLUSH_MS)
        }
    }

    /**
     * Emits the whole buffer as one message and clears it; called by the timer or directly for a
     * short chunk.
     */
    private fun flushRx() {
        handler.removeCallbacks(rxFlush)
        if (rxBuffer.isEmpty()) return
        emitLine(rxBuffer.toString())
        rxBuffer.setLength(0)
    }

    /**
     * Trimming means whitespace-only lines never reach the listener.
     */
    private fun emitLine(raw: String) {
        val line = raw.trim()
        if (line.isNotEmpty()) onMessageReceived?.invoke(line)
    }

    // Finds the characteristics used for writing and receiving
    private fun findUartCharacteristics(g: BluetoothGatt): Boolean {
        writeCharacteristic = null
        notifyCharacteristic = null

        Log.d(TAG, "=== SERVICE DISCOVERY MAP ===")
        for (service in g.services) {
            Log.d(TAG, "SERVICE: ${service.uuid}")
            for (char in service.characteristics) {
                val props = getPropsString(char.properties)
                Log.d(TAG, "  CHAR: ${char.uuid} | PROPS: $props")
            }
        }

        // Nordic UART service first, then the HM-10 characteristic
        val nus = g.getService(NUS_SERVICE_UUID)
        if (nus != null) {
            writeCharacteristic = nus.getCharacteristic(NUS_WRITE_UUID)
            notifyCharacteristic = nus.getCharacteristic(NUS_NOTIFY_UUID)
        }
        if (writeCharacteristic == null || notifyCharacteristic == null) {
            val hm10 = g.getService(HM10_SERVICE_UUID)
            // HM-10 modules use one characteristic for both directions, so it fills both roles.
            val char = hm10?.getCharacteristic(HM10_CHAR_UUID)
            if (char != null) {
                writeCharacteristic = char
                notifyCharacteristic = char
            }
        }
        // Otherwise the first non-standard service with a writable and a notifiable characteristic
        if (writeCharacteristic == null || notifyCharacteristic == null) {
            for (service in g.services) {
                if (service.uuid in STANDARD_SERVICES) continue
                val chars = service.characteristics
                // Within one service the first writable and the first notifiable characteristic
                // are taken; they may be the same characteristic.
                val write = chars.firstOrNull { canWrite(it) }
                val notify = chars.firstOrNull { canNotify(it) }
                if (write != null && notify != null) {
                    writeCharacteristic = write
                    notifyCharacteristic = notify
                    break
                }
            }
        }
        Log.i(TAG, "UART write=${writeCharacteristic?.uuid} notify=${notifyCharacteristic?.uuid}")
        
        // Both characteristics are needed to continue
        return writeCharacteristic != null && notifyCharacteristic != null
    }

     /**
      * Used only for the discovery log, e.g. READ and NOTIFY give "READ|NOTIFY".
      */
     private fun getPropsString(props: Int): String {
        val list = mutableListOf<String>()
        if (props and BluetoothGattCharacteristic.PROPERTY_READ != 0) list.add("READ")
        if (props and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) list.add("WRITE")
        if (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) list.add("WRITE_NO_RESP")
        if (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) list.add("NOTIFY")
        if (props and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) list.add("INDICATE")
        return list.joinToString("|")
    }

    /**
     * Either write type counts, because pumpWriteQueue falls back to No Response.
     */
    private fun canWrite(c: BluetoothGattCharacteristic): Boolean =
        c.properties and
            (BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

    /**
     * Either property counts, because enableNotifications writes the matching CCCD value.
     */
    private fun canNotify(c: BluetoothGattCharacteristic): Boolean =
        c.properties and
            (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

    // Readable text for a GATT status code
    private fun gattStatusText(status: Int): String = when (status) {
        8 -> context.getString(R.string.err_out_of_range)
        19 -> context.getString(R.string.err_remote_closed)
        else -> context.getString(R.string.err_gatt, status)
    }
}
