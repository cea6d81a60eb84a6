package com.callabex.servocontrol

/**
 * Servo position state.
 */
enum class ServoState { OPEN, CLOSED, UNKNOWN }
