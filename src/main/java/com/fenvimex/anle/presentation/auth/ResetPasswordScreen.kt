/*
 * Collects a new password and its confirmation, checks both on submit, and calls
 * UserRepository.updatePassword for the given phone number only when both checks pass. Each field
 * keeps its own error text in a separate state holder, and editing a field clears that field's
 * error and the general error. isLoading is raised before the repository call, lowered when it
 * returns, and passed to the submit button. A true result shows a toast and calls
 * onNavigateToLogin. A false result keeps the user on the form with a general error under the
 * fields.
 */
package com.fenvimex.anle.presentation.auth

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.data.repository.UserRepository
import kotlinx.coroutines.launch

/** Sets a new password for phoneNumber through UserRepository.updatePassword, then goes to login. */
@Composable
fun ResetPasswordScreen(
    phoneNumber: String,
    onNavigateToLogin: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // remember builds the repository once for this composition, so recompositions reuse the same
    // instance instead of creating a new one on every redraw.
    val userRepository = remember { UserRepository() }
    val newPassword = remember { mutableStateOf("") }
    // Null means no error. A non-null string both turns isError on and becomes the field's
    // supporting text.
    val newPasswordErrorText = remember { mutableStateOf<String?>(null) }
    val confirmPassword = remember { mutableStateOf("") }
    val confirmPasswordErrorText = remember { mutableStateOf<String?>(null) }
    // Set only when the repository reports failure, and wiped by any edit to either password
    // field.
    val generalErrorText = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }

    AuthFormPage(title = "Create New Password", subtitle = "Create a new password for $phoneNumber", onBack = onBack) {
        AuthFormCard {
            Column(modifier = Modifier.padding(20.dp)) {
                // Editing clears only this field's error and the general error. The confirmation
                // field's mismatch error stays until the next submit recomputes it.
                SignUpField(
                    value = newPassword.value,
                    onValueChange = { newPassword.value = it; newPasswordErrorText.value = null; generalErrorText.value = null },
                    label = "New Password",
                    placeholder = "Enter a new password",
                    leadingIcon = Icons.Filled.Lock,
                    isError = newPasswordErrorText.value != null,
                    supportingText = newPasswordErrorText.value ?: "",
                    keyboardType = KeyboardType.Password,
                    isPassword = true,
                    imeAction = ImeAction.Next
                )
                Spacer(modifier = Modifier.height(16.dp))
                SignUpField(
                    value = confirmPassword.value,
                    onValueChange = { confirmPassword.value = it; confirmPasswordErrorText.value = null; generalErrorText.value = null },
                    label = "Confirm Password",
                    placeholder = "Re-enter the new password",
                    leadingIcon = Icons.Filled.Lock,
                    isError = confirmPasswordErrorText.value != null,
                    supportingText = confirmPasswordErrorText.value ?: "",
                    keyboardType = KeyboardType.Password,
                    isPassword = true,
                    imeAction = ImeAction.Done
                )
                // The spacer and message are emitted only while a general error exists, so the
                // layout closes up again once an edit clears it.
                generalErrorText.value?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = it, color = MaterialTheme.colorScheme.error)
                }
                Spacer(modifier = Modifier.height(16.dp))
                SubmitButton("Reset Password", isLoading.value) {
                    // validatePassword runs and the mismatch is computed before the combined test,
                    // so one tap refreshes both fields' errors, not only the first failing one.
                    val isPasswordValid = validatePassword(newPassword, newPasswordErrorText)
                    // The comparison is exact and untrimmed, so "secret1" against "secret1 " sets
                    // "Passwords do not match".
                    confirmPasswordErrorText.value =
                        if (confirmPassword.value != newPassword.value) "Passwords do not match" else null
                    if (isPasswordValid && confirmPasswordErrorText.value == null) {
                        // Raised before launching so the submit button receives the loading flag
                        // while the update is pending.
                        isLoading.value = true
                        coroutineScope.launch {
                            // updatePassword suspends inside the composition-scoped coroutine, and
                            // its Boolean result picks the branch below.
                            val updated = userRepository.updatePassword(phoneNumber, newPassword.value)
                            // Lowered before branching so the loading state ends on both the
                            // success path and the failure path.
                            isLoading.value = false
                            if (updated) {
                                Toast.makeText(context, "Password reset successfully", Toast.LENGTH_SHORT).show()
                                // The toast uses the context captured from LocalContext before the
                                // coroutine started, then control leaves through
                                // onNavigateToLogin.
                                onNavigateToLogin()
                            } else {
                                // Shown under the fields until the user edits either password.
                                generalErrorText.value = "Failed to reset password. Please try again."
                            }
                        }
                    }
                }
            }
        }
    }
}
