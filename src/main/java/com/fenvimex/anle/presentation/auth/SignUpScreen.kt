/*
 * Holds every sign-up field and its error text as separate state, passes them all to
 * SignUpColumnContent inside the shared auth page and card, and validates them together when Sign
 * Up is pressed. The submit lambda rewrites all nine error texts, then copies the first one in
 * form order into a general message. Only when no error remains does it build a User and pass it
 * to onSignUp. isLoading is owned by the caller and only forwarded to the button.
 */
package com.fenvimex.anle.presentation.auth

import android.util.Patterns
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.ui.theme.EmergencyRed
import java.util.UUID

/**
 * User registration form. Validates every field, then hands a new User with a fresh id to onSignUp.
 */
@Composable
fun SignUpScreen(
    onSignUp: (User) -> Unit,
    onBack: () -> Unit,
    isLoading: Boolean
) {
    val name = remember { mutableStateOf("") }
    val nameErrorText = remember { mutableStateOf<String?>(null) }
    val generalSignUpErrorText = remember { mutableStateOf<String?>(null) }
    val number = remember { mutableStateOf("") }
    val numberErrorText = remember { mutableStateOf<String?>(null) }
    val email = remember { mutableStateOf("") }
    val emailErrorText = remember { mutableStateOf<String?>(null) }
    val password = remember { mutableStateOf("") }
    val passwordErrorText = remember { mutableStateOf<String?>(null) }
    val confirmPasswordErrorText = remember { mutableStateOf<String?>(null) }
    val confirmPassword = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val addressErrorText = remember { mutableStateOf<String?>(null) }
    val city = remember { mutableStateOf("") }
    val cityErrorText = remember { mutableStateOf<String?>(null) }
    val state = remember { mutableStateOf("") }
    val stateErrorText = remember { mutableStateOf<String?>(null) }
    val pincode = remember { mutableStateOf("") }
    val pincodeErrorText = remember { mutableStateOf<String?>(null) }

    // Every check runs on each tap, so all error texts are refreshed at once. validatePhoneNumber
    // and validatePassword write into the state holders passed to them, and their return values
    // are ignored here because the general-error scan below reads the holders. The pincode rule
    // checks length only, so "56001" fails and any six characters pass.
    val onSubmit = {
        validatePhoneNumber(number, numberErrorText)
        validatePassword(password, passwordErrorText)
        nameErrorText.value = if (name.value.isBlank()) "Name is required" else null
        emailErrorText.value = when {
            // Blank is tested first, so an empty or whitespace-only entry gets "required" rather
            // than the format message.
            email.value.isBlank() -> "Email is required"
            // The text is trimmed before matching, so leading or trailing spaces do not fail
            // Patterns.EMAIL_ADDRESS.
            !Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches() -> "Please enter a valid email address"
            else -> null
        }
        confirmPasswordErrorText.value = if (confirmPassword.value != password.value) "Passwords do not match" else null
        addressErrorText.value = if (address.value.isBlank()) "Address is required" else null
        cityErrorText.value = if (city.value.isBlank()) "City is required" else null
        stateErrorText.value = if (state.value.isBlank()) "State is required" else null
        pincodeErrorText.value = if (pincode.value.length != 6) "Pincode must be 6 digits" else null

        // The first error, in form order, is the one shown under the form.
        generalSignUpErrorText.value = listOf(
            nameErrorText, numberErrorText, emailErrorText, passwordErrorText, confirmPasswordErrorText,
            addressErrorText, cityErrorText, stateErrorText, pincodeErrorText
        ).firstNotNullOfOrNull { it.value }

        if (generalSignUpErrorText.value == null) {
            // Name, email, address, city and state are trimmed, while number, password and pincode
            // are passed exactly as typed. A new random UUID is generated on every successful
            // submit, so two taps would produce two different ids.
            onSignUp(
                User(
                    id = UUID.randomUUID().toString(),
                    name = name.value.trim(),
                    number = number.value,
                    email = email.value.trim(),
                    password = password.value,
                    address = address.value.trim(),
                    city = city.value.trim(),
                    state = state.value.trim(),
                    pincode = pincode.value
                )
            )
        }
    }

    AuthFormPage(title = "Create Account", subtitle = null, onBack = onBack) {
        AuthFormCard {
            // Constructs SignUpColumnContent from the same MutableState objects this screen
            // validates, then calls its invoke() to emit the fields inside the card.
            with(
                SignUpColumnContent(
                    name, nameErrorText, generalSignUpErrorText, number, numberErrorText, email,
                    emailErrorText, password, passwordErrorText, confirmPasswordErrorText,
                    confirmPassword, address, addressErrorText, city, cityErrorText, state,
                    stateErrorText, pincode, pincodeErrorText
                )
            ) { invoke() }
        }
        // Shown below the card and above the button. For example, a blank name together with a bad
        // email shows only "Name is required".
        generalSignUpErrorText.value?.let {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(modifier = Modifier.height(24.dp))
        // isLoading comes from the caller, and nothing in this screen sets it.
        SubmitButton("Sign Up", isLoading, EmergencyRed, onSubmit)
        Spacer(modifier = Modifier.height(24.dp))
    }
}
