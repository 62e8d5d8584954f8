/*
 * Puts a window's status bar colour back to the saved value when its Compose disposable effect
 * ends.
 */
package com.fenvimex.anle.presentation.auth

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class StatusBarColorReset(private val window: Window, private val originalColor: Int) :
    DisposableEffectResult {
    override fun dispose() {
        window.statusBarColor = originalColor
    }
}
