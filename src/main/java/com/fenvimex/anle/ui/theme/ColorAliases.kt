package com.fenvimex.anle.ui.theme

// Lower-case names used by the screens; each aliases the Color.kt constant (a file of their own, since the JVM getters would clash in Color.kt).
val primaryTurquoise = PrimaryTurquoise
val lighterTurquoise = LighterTurquoise
val backgroundGrey = BackgroundGrey
val successGreen = SuccessGreen
val accentOrange = AccentOrange
val emergencyRed = EmergencyRed
val textPrimary = DarkGrey
