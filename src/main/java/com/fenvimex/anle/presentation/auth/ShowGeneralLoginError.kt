/*
 * Shows the current login error text in a snackbar, suspending until the snackbar goes away.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

suspend fun showGeneralLoginError(
    snackbarHostState: SnackbarHostState,
    generalLoginErrorText: MutableState<String?>
) {
    // A null error value falls back to the fixed default text.
    snackbarHostState.showSnackbar(generalLoginErrorText.value ?: "Login failed")
}
