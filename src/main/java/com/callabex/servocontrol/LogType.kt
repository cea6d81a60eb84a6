package com.callabex.servocontrol

/** Categories of log messages. */
enum class LogType {
    /** Command or data sent to the peripheral. */
    TX,

    /** Data received from the peripheral. */
    RX,

    /** Error message. */
    ERROR,

    /** Informational message. */
    INFO
}
