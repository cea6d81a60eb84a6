/*
 * Fixed dark palette of fully opaque ARGB colors, with separate accents for the open, closed and
 * warning states.
 */
package com.callabex.servocontrol

import androidx.compose.ui.graphics.Color

// ══════════════════════════════════════════════════════════════════
// RENK SABİTLERİ  (yalnızca ham Color nesneleri)
// ══════════════════════════════════════════════════════════════════

object MotoflexColors {
    val Black         = Color(0xFF000000)
    val Surface       = Color(0xFF0D0D0F)
    val SurfaceHigh   = Color(0xFF16161A)
    val Outline       = Color(0xFF2A2A30)
    val TextPrimary   = Color(0xFFF5F5F7)
    val TextSecondary = Color(0xFF8E8E96)
    val Open          = Color(0xFF22D37A)
    val Closed        = Color(0xFFFF4D4F)
    val Warning       = Color(0xFFFFB020)
}
