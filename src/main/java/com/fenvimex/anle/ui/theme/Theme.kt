/*
 * Wraps content in MaterialTheme, taking colors from the device's dynamic scheme or from the fixed
 * dark or light scheme built from the palette. A SideEffect then paints the hosting activity's
 * status bar turquoise with light icons, whichever scheme was picked. The shared Typography
 * supplies the text styles.
 */
package com.fenvimex.anle.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Containers reuse the turquoise and teal tones, with the teal ones at 0.8 alpha, over fixed
 * near-black surfaces; error maps to WarningYellow.
 */
private val DarkColorScheme = darkColorScheme(
    primary = PrimaryTurquoise,
    onPrimary = White,
    primaryContainer = DarkerTurquoise,
    onPrimaryContainer = White,
    secondary = DeepTeal,
    onSecondary = White,
    secondaryContainer = DeepTeal.copy(alpha = 0.8f),
    onSecondaryContainer = White,
    tertiary = BrightTeal,
    onTertiary = White,
    tertiaryContainer = BrightTeal.copy(alpha = 0.8f),
    onTertiaryContainer = White,
    background = Color(0xFF121212),
    onBackground = White,
    surface = Color(0xFF1E1E1E),
    onSurface = White,
    surfaceVariant = Color(0xFF323232),
    onSurfaceVariant = Color.LightGray,
    error = WarningYellow,
    onError = DarkGrey,
    outline = Color(0xFF464646),
)

/**
 * Mirrors the dark scheme but uses 0.15-alpha teal containers with teal content on them and
 * grey-on-white surfaces.
 */
private val LightColorScheme = lightColorScheme(
    primary = PrimaryTurquoise,
    onPrimary = White,
    primaryContainer = LighterTurquoise,
    onPrimaryContainer = White,
    secondary = DeepTeal,
    onSecondary = White,
    secondaryContainer = DeepTeal.copy(alpha = 0.15f),
    onSecondaryContainer = DeepTeal,
    tertiary = BrightTeal,
    onTertiary = White,
    tertiaryContainer = BrightTeal.copy(alpha = 0.15f),
    onTertiaryContainer = BrightTeal,
    background = BackgroundGrey,
    onBackground = DarkGrey,
    surface = White,
    onSurface = DarkGrey,
    surfaceVariant = Color(0xFFF5F5F5),
    onSurfaceVariant = Color.DarkGray,
    error = WarningYellow,
    onError = DarkGrey,
    outline = LightGrey,
)

@Composable
fun AnleTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes need API 31 or higher; below that, or with dynamicColor false (the
        // default), the fixed schemes apply, e.g. darkTheme true on API 30 yields DarkColorScheme.
        dynamicColor && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    val view = LocalView.current
    // Skipped in edit mode; the cast requires the view's context to be an Activity and throws
    // otherwise.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            // Status bar: PrimaryTurquoise, light icons
            window.statusBarColor = PrimaryTurquoise.toArgb()
            // false asks for light icons so they read on the turquoise bar; SideEffect reapplies
            // this after each successful recomposition.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
