/*
 * Collects one phone number on the shared form page and passes it up, leaving the sending of the
 * OTP to onSubmit. The number and its error message are remembered state, so they survive
 * recomposition but not recreation of the screen. validatePhoneNumber decides on submit whether
 * onSubmit is called.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.ui.theme.primaryTurquoise

/** Asks for the account's phone number and hands a valid one to onSubmit. */
@Composable
fun ForgotPasswordScreen(
    onBack: () -> Unit,
    onSubmit: (String) -> Unit
) {
    val phoneNumber = remember { mutableStateOf("") }
    val phoneNumberErrorText = remember { mutableStateOf<String?>(null) }

    AuthFormPage(title = "Forgot Password", subtitle = "Enter your registered phone number to receive an OTP", onBack = onBack) {
        AuthFormCard {
            Column(modifier = Modifier.padding(20.dp)) {
                // Any edit clears the error, so a stale message disappears as soon as the user
                // types; supportingText is built only while an error is set.
                OutlinedTextField(
                    value = phoneNumber.value,
                    onValueChange = { phoneNumber.value = it; phoneNumberErrorText.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone Number") },
                    placeholder = { Text("Enter 10-digit mobile number") },
                    leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null, tint = primaryTurquoise) },
                    isError = phoneNumberErrorText.value != null,
                    supportingText = phoneNumberErrorText.value?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryTurquoise)
                )
                Spacer(modifier = Modifier.height(16.dp))
                // loading is fixed at false, so the button stays enabled and never shows a spinner
                // on this screen.
                SubmitButton("Send OTP", false) {
                    // The number goes to onSubmit as typed, untrimmed, and only when
                    // validatePhoneNumber returns true.
                    if (validatePhoneNumber(phoneNumber, phoneNumberErrorText)) onSubmit(phoneNumber.value)
                }
            }
        }
    }
}
