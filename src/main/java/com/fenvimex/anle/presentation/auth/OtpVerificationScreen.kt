/*
 * A Compose screen for checking a one-time code sent to a phone number. The composable holds every
 * piece of UI state in remembered MutableState holders and passes them, along with one coroutine
 * scope, to OtpVerificationContent. The top-level functions validateOtp, verifyOtp and resendOtp
 * take those same holders and change them, so the content redraws from those changes. A code is
 * requested when the screen enters composition, and a 30-second countdown controls when a resend
 * is allowed.
 */
package com.fenvimex.anle.presentation.auth

import android.app.Activity
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.fenvimex.anle.data.service.OtpService
import com.fenvimex.anle.ui.theme.EmergencyRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun OtpVerificationScreen(
    phoneNumber: String,
    onBackClick: () -> Unit = {},
    onOtpVerified: (String) -> Unit = {}
) {
    val view = LocalView.current
    // Preview rendering skips this block, because the cast below needs a real Activity context.
    if (!view.isInEditMode) {
        // Keyed on Unit, so the red status bar is set once per composition lifetime, and only its
        // colour is restored on dispose.
        DisposableEffect(Unit) {
            val window = (view.context as Activity).window
            val originalColor = window.statusBarColor
            window.statusBarColor = EmergencyRed.toArgb()
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            onDispose {
                window.statusBarColor = originalColor
            }
        }
    }

    val otp = remember { mutableStateOf("") }
    val otpErrorText = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val isResending = remember { mutableStateOf(false) }
    val animateElements = remember { mutableStateOf(false) }
    val cardElevation = remember { mutableStateOf(0f) }
    val generalErrorText = remember { mutableStateOf<String?>(null) }
    // Seconds left before a resend is allowed. canResend stays false until this reaches 0.
    val resendTimer = remember { mutableStateOf(30) }
    val canResend = remember { mutableStateOf(false) }
    val otpService = remember { OtpService() }

    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val focusRequester = remember { FocusRequester() }

    // Countdown timer for resend button
    LaunchedEffect(resendTimer.value) {
        // The effect is keyed on the timer value, so each decrement restarts it and gives one tick
        // per second. From 30 it reaches 0 after about 30 s and then enables resending.
        if (resendTimer.value > 0) {
            delay(1000)
            resendTimer.value--
        } else {
            canResend.value = true
        }
    }

    LaunchedEffect(Unit) {
        delay(300)
        animateElements.value = true
        // Steps the elevation from 0 to 8 at 50 ms each, about 450 ms in total. Focus follows 500
        // ms later, roughly 1.25 s after entry.
        for (i in 0..8) {
            cardElevation.value = i.toFloat()
            delay(50)
        }
        delay(500)
        focusRequester.requestFocus()
    }

    // Initial OTP request
    LaunchedEffect(phoneNumber) {
        // This launches in the remembered scope, not the effect's own scope, so a send already
        // started keeps running if phoneNumber changes. It stops only when the screen leaves
        // composition.
        coroutineScope.launch {
            try {
                // sendOtp yields a success flag and a message. The message is shown only on
                // failure.
                val (success, message) = otpService.sendOtp(phoneNumber)
                if (!success) {
                    generalErrorText.value = message
                }
            } catch (e: Exception) {
                generalErrorText.value = "Error sending OTP: ${e.message}"
            }
        }
    }

    val scrollState = rememberScrollState()

    // imePadding keeps content above the soft keyboard. OtpVerificationContent returns a function,
    // which is then called with the Scaffold's inner padding.
    Scaffold(
        modifier = Modifier.imePadding(),
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { innerPadding ->
        OtpVerificationContent(
            scrollState = scrollState,
            onBackClick = onBackClick,
            animateElements = animateElements,
            phoneNumber = phoneNumber,
            cardElevation = cardElevation,
            coroutineScope = coroutineScope,
            otpService = otpService,
            onOtpVerified = onOtpVerified,
            focusRequester = focusRequester,
            otp = otp,
            otpErrorText = otpErrorText,
            canResend = canResend,
            isResending = isResending,
            generalErrorText = generalErrorText,
            snackbarHostState = snackbarHostState,
            resendTimer = resendTimer,
            isLoading = isLoading
        )(innerPadding)
    }
}

/**
 * Accepts exactly six digit characters. "12345" (too short) or "12a456" (not all digits) sets the
 * error text and returns false, and a valid code clears any earlier error.
 */
internal fun validateOtp(
    otp: MutableState<String>,
    otpErrorText: MutableState<String?>
): Boolean {
    return if (otp.value.length == 6 && otp.value.all { it.isDigit() }) {
        otpErrorText.value = null
        true
    } else {
        otpErrorText.value = "Please enter a valid 6-digit OTP"
        false
    }
}

internal fun verifyOtp(
    coroutineScope: CoroutineScope,
    generalErrorText: MutableState<String?>,
    otp: MutableState<String>,
    otpErrorText: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    otpService: OtpService,
    phoneNumber: String,
    onOtpVerified: (String) -> Unit
) {
    // Cleared first so an error from an earlier attempt does not stay on screen during this one.
    generalErrorText.value = null

    val isOtpValid = validateOtp(otp, otpErrorText)

    if (isOtpValid) {
        isLoading.value = true

        coroutineScope.launch {
            try {
                // A failed Result becomes false and is shown as an incorrect code. Exceptions
                // thrown outside the Result are caught below.
                val isVerified = otpService.verifyOtp(phoneNumber, otp.value).fold(onSuccess = { true }, onFailure = { false })

                if (isVerified) {
                    onOtpVerified(phoneNumber)
                } else {
                    generalErrorText.value = "The OTP you entered is incorrect. Please try again."
                }
            } catch (e: Exception) {
                generalErrorText.value = "Error verifying OTP: ${e.message}"
            } finally {
                // Runs on success, rejection and exception alike, so the loading state never stays
                // on.
                isLoading.value = false
            }
        }
    } else {
        // Copies the field-level message from validateOtp into the general error area.
        generalErrorText.value = otpErrorText.value ?: "Please enter a valid 6-digit OTP"
    }
}

internal fun resendOtp(
    coroutineScope: CoroutineScope,
    canResend: MutableState<Boolean>,
    isResending: MutableState<Boolean>,
    generalErrorText: MutableState<String?>,
    otpService: OtpService,
    phoneNumber: String,
    snackbarHostState: SnackbarHostState,
    resendTimer: MutableState<Int>
) {
    // Calls made during the countdown do nothing.
    if (!canResend.value) return

    isResending.value = true
    generalErrorText.value = null

    coroutineScope.launch {
        try {
            val (success, message) = otpService.sendOtp(phoneNumber)

            if (success) {
                // Shown in its own coroutine: showSnackbar returns only once the message is dismissed.
                coroutineScope.launch { snackbarHostState.showSnackbar("OTP sent successfully!") }
                // Setting the timer back to 30 changes the countdown effect's key, which restarts
                // the 30-second wait.
                resendTimer.value = 30
                canResend.value = false
            } else {
                // On failure the timer and canResend are left as they are, so the user can retry
                // at once.
                generalErrorText.value = message
            }
        } catch (e: Exception) {
            generalErrorText.value = "Error sending OTP: ${e.message}"
        } finally {
            isResending.value = false
        }
    }
}
