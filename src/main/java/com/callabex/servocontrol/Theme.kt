/*
 * Supplies a dark Material 3 colour scheme built mostly from MotoflexColors and applies it through
 * MotoflexTheme. MotoflexTheme wraps composable content in MaterialTheme, so descendants read
 * these colours from MaterialTheme.colorScheme.
 */
package com.callabex.servocontrol

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Starts from darkColorScheme, so any role not set here keeps the library's dark default; error
 * reuses the Closed colour.
 */
private val MotoflexColorScheme = darkColorScheme(
    primary = Color.White,
    onPrimary = MotoflexColors.Black,
    primaryContainer = MotoflexColors.SurfaceHigh,
    onPrimaryContainer = MotoflexColors.TextPrimary,
    secondary = MotoflexColors.TextSecondary,
    onSecondary = MotoflexColors.Black,
    background = MotoflexColors.Black,
    onBackground = MotoflexColors.TextPrimary,
    surface = MotoflexColors.Black,
    onSurface = MotoflexColors.TextPrimary,
    surfaceVariant = MotoflexColors.SurfaceHigh,
    onSurfaceVariant = MotoflexColors.TextSecondary,
    surfaceContainerLowest = MotoflexColors.Black,
    surfaceContainerLow = MotoflexColors.Surface,
    surfaceContainer = MotoflexColors.Surface,
    surfaceContainerHigh = MotoflexColors.SurfaceHigh,
    surfaceContainerHighest = Color(0xFF1E1E23),
    outline = MotoflexColors.Outline,
    outlineVariant = Color(0xFF1F1F24),
    error = MotoflexColors.Closed,
    onError = MotoflexColors.Black,
)

@Composable
fun MotoflexTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is overridden; typography and shapes stay at MaterialTheme defaults.
    MaterialTheme(
        colorScheme = MotoflexColorScheme,
        content = content
    )
}
