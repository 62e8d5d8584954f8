package com.fenvimex.anle.presentation.auth

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect result that restores the original status bar colour
 * when it is disposed.
 */
class StatusBarColorRestorer(private val window: Window, private val originalColor: Int) :
    DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition or its keys change.
     */
    override fun dispose() {
        // Puts back the colour captured when the effect started.
        window.statusBarColor = originalColor
    }
}
