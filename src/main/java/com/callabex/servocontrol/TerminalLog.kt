/*
 * Holds one terminal log line with its type and creation time.
 */
package com.callabex.servocontrol

data class TerminalLog(
    val message: String,
    val type: LogType,
    val timestamp: Long = System.currentTimeMillis()
)
