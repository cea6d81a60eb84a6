package com.callabex.servocontrol

/**
 * High-level BLE connection lifecycle states.
 */
enum class ConnectionState {
    /** No BLE connection. */
    DISCONNECTED,

    /** A device scan is active. */
    SCANNING,

    /** The app is connecting to the selected BLE device. */
    CONNECTING,

    /** The GATT connection succeeded and service discovery is running. */
    DISCOVERING_SERVICES,

    /** Notifications are being enabled. */
    ENABLING_NOTIFICATIONS,

    /** The connection is ready for data exchange. */
    READY,

    /** A disconnect is in progress. */
    DISCONNECTING,

    /** The app is reconnecting. */
    RECONNECTING
}
