/*
 * Draws the login card from state the caller owns. Each field reads and writes a MutableState
 * passed in, so its text, errors and flags outlive recomposition. The same holders go to
 * performLogin, so anything it writes back (errors, loading, failure text) appears here on the
 * next recomposition. Editing either field clears that field's own error and sets loginFailed to
 * false. This hides the inline failure message until the next attempt changes it. The form itself
 * validates nothing and sends nothing; its only action is the button handing every holder to
 * performLogin.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.ui.theme.primaryTurquoise
import kotlinx.coroutines.CoroutineScope

/**
 * Login card: phone and password fields, a "Forgot Password?" link and the login button, which
 * runs performLogin with the caller's states.
 */
@Composable
internal fun LoginForm(
    cardElevation: Float,
    keyboardController: SoftwareKeyboardController?,
    onLoginSuccess: (User) -> Unit,
    coroutineScope: CoroutineScope,
    onForgotPasswordClick: () -> Unit,
    phoneNumber: MutableState<String>,
    phoneNumberErrorText: MutableState<String?>,
    password: MutableState<String>,
    passwordVisibility: MutableState<Boolean>,
    passwordErrorText: MutableState<String?>,
    loginFailed: MutableState<Boolean>,
    loginFailedMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    generalLoginErrorText: MutableState<String?>,
    showDialog: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    snackbarHostState: SnackbarHostState
) {
    // Built once per composition and shared by both fields, so the border colours stay the same.
    // The border is turquoise when focused and the theme outline otherwise. It switches to the
    // theme error colour whenever that field's isError is true.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = primaryTurquoise,
        unfocusedBorderColor = MaterialTheme.colorScheme.outline,
        errorBorderColor = MaterialTheme.colorScheme.error
    )
    // The caller passes elevation as a plain Float, so it is turned into dp here before
    // AuthFormCard receives it.
    AuthFormCard(cardElevation.dp) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // Text is stored as typed, with no filtering or length cap, so the 10-digit hint in
            // the placeholder is not enforced by this field. isError and supportingText both come
            // from the same nullable error text. Null therefore hides the red border and the
            // message together.
            OutlinedTextField(
                value = phoneNumber.value,
                onValueChange = {
                    phoneNumber.value = it
                    phoneNumberErrorText.value = null
                    loginFailed.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Phone Number") },
                placeholder = { Text("Enter 10-digit mobile number") },
                leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null, tint = primaryTurquoise) },
                isError = phoneNumberErrorText.value != null,
                supportingText = phoneNumberErrorText.value?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors
            )
            // A fixed 16 dp gap separates the two fields.
            Spacer(modifier = Modifier.height(16.dp))
            // Password text is masked by PasswordVisualTransformation unless passwordVisibility is
            // true. The trailing button only flips that flag, and the field redraws from it. As
            // with the phone field, typing clears this field's error and loginFailed.
            OutlinedTextField(
                value = password.value,
                onValueChange = {
                    password.value = it
                    passwordErrorText.value = null
                    loginFailed.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                placeholder = { Text("Enter your password") },
                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null, tint = primaryTurquoise) },
                trailingIcon = {
                    IconButton(onClick = { passwordVisibility.value = !passwordVisibility.value }) {
                        // The icon shows the action a tap would take, not the current state. When
                        // the password is visible it shows VisibilityOff with "Hide password", and
                        // when hidden it shows Visibility with "Show password".
                        Icon(
                            imageVector = if (passwordVisibility.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = if (passwordVisibility.value) "Hide password" else "Show password"
                        )
                    }
                },
                visualTransformation = if (passwordVisibility.value) VisualTransformation.None else PasswordVisualTransformation(),
                isError = passwordErrorText.value != null,
                supportingText = passwordErrorText.value?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors
            )
            // Align End works because this sits directly in a Column, which pushes the link to the
            // right edge. The tap goes straight to the caller's callback without touching any form
            // state.
            TextButton(
                onClick = onForgotPasswordClick,
                modifier = Modifier.align(Alignment.End)
            ) {
                Text("Forgot Password?", color = primaryTurquoise)
            }
            // Both conditions must hold for the message to show. Typing sets loginFailed to false
            // but keeps loginFailedMessage, so the old text is hidden rather than erased. An empty
            // message with loginFailed true shows nothing.
            if (loginFailed.value && loginFailedMessage.value.isNotEmpty()) {
                Text(
                    text = loginFailedMessage.value,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
                // This spacer exists only with the message, so the button sits directly under the
                // link when there is no failure.
                Spacer(modifier = Modifier.height(8.dp))
            }
            // isLoading is read as a value here, so the button redraws whenever the holder
            // changes. The trailing lambda is the click handler.
            SubmitButton("Login", isLoading.value) {
                // The MutableState holders themselves are passed, not their values, so
                // performLogin can write results back into this form's state.
                performLogin(
                    keyboardController = keyboardController,
                    generalLoginErrorText = generalLoginErrorText,
                    loginFailed = loginFailed,
                    loginFailedMessage = loginFailedMessage,
                    phoneNumber = phoneNumber,
                    phoneNumberErrorText = phoneNumberErrorText,
                    password = password,
                    passwordErrorText = passwordErrorText,
                    isLoading = isLoading,
                    onLoginSuccess = onLoginSuccess,
                    showDialog = showDialog,
                    errorState = errorState,
                    errorMessage = errorMessage,
                    coroutineScope = coroutineScope,
                    snackbarHostState = snackbarHostState
                )
            }
        }
    }
}
