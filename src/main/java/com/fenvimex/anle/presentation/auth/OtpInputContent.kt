/*
 * Holds two composables for the OTP screen that keep no state. Every value and callback comes from
 * the caller; OtpVerificationContent passes in its MutableState values and lambdas.
 * otpSubtitleContent draws the header. otpInputContent draws the card and reports edits and taps
 * back through callbacks without changing anything itself. The resend area shows either a
 * countdown or a link, chosen by canResend.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.ui.theme.emergencyRed
import com.fenvimex.anle.ui.theme.textPrimary

/** Title and "code sent to" line above the OTP card. */
@Composable
internal fun otpSubtitleContent(phoneNumber: String, modifier: Modifier) {
    // Only the caller's modifier gets fillMaxWidth added. The inner elements use fresh Modifiers,
    // so the caller's settings apply to the column alone.
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = "OTP Verification",
            style = MaterialTheme.typography.headlineLarge,
            color = textPrimary
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The phone number is inserted exactly as given, with no formatting or masking.
        Text(
            text = "Enter the code sent to $phoneNumber",
            style = MaterialTheme.typography.bodyLarge,
            color = textPrimary.copy(alpha = 0.7f),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * OTP card: the code field, any error, the verify button and the resend link, which counts down
 * until resending is allowed.
 */
@Composable
internal fun otpInputContent(
    phoneNumber: String,
    cardElevation: Float,
    onOtpVerified: (String) -> Unit,
    focusRequester: FocusRequester,
    otp: String,
    onOtpChange: (String) -> Unit,
    otpErrorText: String?,
    canResend: Boolean,
    onResendClick: () -> Unit,
    isResending: Boolean,
    generalError: String?,
    resendTimer: Int,
    onSendCodeClick: () -> Unit,
    isLoading: Boolean,
    modifier: Modifier
) {
    // The caller's modifier goes to AuthFormCard, not to the inner Column, so it shapes the card
    // as a whole.
    AuthFormCard(cardElevation.dp, modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The field shows only the otp argument. Text changes only if onOtpChange leads the
            // caller to pass a new value on recomposition.
            OutlinedTextField(
                value = otp,
                onValueChange = onOtpChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                label = { Text("OTP Code") },
                placeholder = { Text("Enter 6-digit code") },
                isError = otpErrorText != null,
                supportingText = otpErrorText?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = emergencyRed,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                    errorBorderColor = MaterialTheme.colorScheme.error
                )
            )
            // A null generalError removes both the spacer and the text, so no empty gap is left
            // behind.
            if (generalError != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = generalError, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The verify button fires onSendCodeClick and takes isLoading and emergencyRed as
            // given by the caller.
            SubmitButton("Verify OTP", isLoading, emergencyRed, onSendCodeClick)
            Spacer(modifier = Modifier.height(8.dp))
            // While isResending is true the link is disabled and reads "Resending...". Otherwise
            // it reads "Resend OTP".
            if (canResend) {
                TextButton(onClick = onResendClick, enabled = !isResending) {
                    Text(if (isResending) "Resending..." else "Resend OTP", color = emergencyRed)
                }
            } else {
                // resendTimer is shown as it arrives; a value of 120 reads "Resend OTP in 120s".
                // Nothing here counts it down, so the number changes only when the caller passes a
                // new one.
                Text(text = "Resend OTP in ${resendTimer}s", color = textPrimary.copy(alpha = 0.6f))
            }
        }
    }
}
