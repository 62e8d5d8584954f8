/*
 * Top-level Compose Color constants in 0xAARRGGBB form that make up the app palette. Theme.kt
 * builds its fixed light and dark schemes from several of them. Some names are aliases of another
 * constant rather than new values.
 */
package com.fenvimex.anle.ui.theme

import androidx.compose.ui.graphics.Color

// Primary Colors
val PrimaryTurquoise = Color(0xFF00BCD4)
val DarkerTurquoise = Color(0xFF00ACC1)
val LighterTurquoise = Color(0xFF26C6DA)

val DeepTeal = Color(0xFF00838F)
val BrightTeal = Color(0xFF4DD0E1)

// Base Colors
val White = Color(0xFFFFFFFF)
val BackgroundGrey = Color(0xFFF8F9FA)
val LightGrey = Color(0xFFE0E0E0)
val MediumGrey = Color(0xFF9E9E9E)
val DarkGrey = Color(0xFF424242)

// Status Colors
val SuccessGreen = Color(0xFF43A047)
val WarningYellow = Color(0xFFFFA000)
val InfoBlue = Color(0xFF1976D2)
val PendingOrange = Color(0xFFFF9800)

// App Specific Colors
val PrimaryBlue = InfoBlue
val LighterBlue = Color(0xFF64B5F6)
val AccentOrange = PendingOrange
val LightBlue = Color(0xFF03A9F4)
val DeepPurple = Color(0xFF673AB7)

// Translucent overlays
val CardOverlay = Color(0x80000000)

// Image/Card backgrounds
val GradientStart = Color(0xFFE0F7FA)
val GradientMiddle = Color(0xFFB2EBF2)
val GradientEnd = Color(0xFF80DEEA)

// App Bg & Profile Page
val ProfileBgStart = Color(0xFF00838F)
val ProfileBgEnd = Color(0xFF26C6DA)
val ProfileAccent = Color(0xFF80DEEA)

// Emergency Tab Gradient
val EmergencyBgStart = Color(0xFF00ACC1)
val EmergencyBgEnd = Color(0xFF4DD0E1)
val EmergencyAccent = Color(0xFFB2EBF2)

/**
 * These alias the turquoise primaries, so code using these names draws the turquoise values.
 */
val EmergencyRed = PrimaryTurquoise
val DarkerRed = DarkerTurquoise
val LighterRed = LighterTurquoise
