/*
 * Runs the hospital login in its own coroutine scope. The submit handler validates both fields,
 * then launches loginHospital and routes a non-null hospital to onLoginClick and anything else
 * into generalError. The page, the fields and the error line come from HospitalSignUpScreen.kt,
 * and the button comes from AuthFormPage.kt.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.data.repository.HospitalRepositoryImpl
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch

/**
 * Hospital login by email and password. Like LoginScreen it reaches Firestore itself, through
 * HospitalRepositoryImpl.loginHospital, and hands the signed-in hospital to onLoginClick.
 */
@Composable
fun HospitalLoginScreen(
    onLoginClick: (HospitalRegistration) -> Unit,
    onNavigateToSignup: () -> Unit,
    isLoading: Boolean
) {
    // remember keeps one repository per composition instead of building a new one on every
    // recomposition.
    val hospitalRepository = remember { HospitalRepositoryImpl(FirebaseFirestore.getInstance()) }
    val coroutineScope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val emailError = remember { mutableStateOf<String?>(null) }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val generalError = remember { mutableStateOf<String?>(null) }
    val loggingIn = remember { mutableStateOf(false) }
    // The button is disabled while either the caller or this screen's own request is busy.
    val loading = isLoading || loggingIn.value

    HospitalFormPage(title = "Hospital Login", linkText = "New hospital? Register", onLink = onNavigateToSignup, topSpacing = 40.dp) {
        HospitalFormField(email, emailError, generalError, "Email", Icons.Filled.Email, KeyboardType.Email)
        HospitalFormField(password, passwordError, generalError, "Password", Icons.Filled.Lock, KeyboardType.Password, isPassword = true)
        generalError.value?.let { HospitalFormError(it) }
        Spacer(modifier = Modifier.height(8.dp))
        SubmitButton("Login", loading) {
            // Cleared first so an old server message does not stay beside new field errors.
            generalError.value = null
            emailError.value = if (email.value.isBlank()) "Email is required" else null
            // Called outside the if, so the password error shows even when the email check also
            // fails, and one press marks both fields. Email is only checked for blank here.
            val passwordValid = validatePassword(password, passwordError)
            if (emailError.value == null && passwordValid) {
                loggingIn.value = true
                coroutineScope.launch {
                    // The email is trimmed and the password is sent exactly as typed. Both
                    // branches reset loggingIn, and a success carrying null gets the same generic
                    // message as an error without text.
                    hospitalRepository.loginHospital(email.value.trim(), password.value).fold(
                        onSuccess = { hospital ->
                            loggingIn.value = false
                            if (hospital != null) onLoginClick(hospital)
                            else generalError.value = "Login failed. Please try again."
                        },
                        onFailure = { error ->
                            loggingIn.value = false
                            generalError.value = error.message ?: "Login failed. Please try again."
                        }
                    )
                }
            }
        }
    }
}
