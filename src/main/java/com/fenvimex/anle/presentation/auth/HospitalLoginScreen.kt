package com.fenvimex.anle.presentation.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.anle.data.repository.HospitalRepositoryImpl
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.ui.theme.BackgroundGrey
import com.fenvimex.anle.ui.theme.PrimaryTurquoise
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
    val hospitalRepository = remember { HospitalRepositoryImpl(FirebaseFirestore.getInstance()) }
    val coroutineScope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val emailError = remember { mutableStateOf<String?>(null) }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val generalError = remember { mutableStateOf<String?>(null) }
    val loggingIn = remember { mutableStateOf(false) }
    val loading = isLoading || loggingIn.value

    Scaffold { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BackgroundGrey)
                .verticalScroll(rememberScrollState())
                .padding(contentPadding)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(40.dp))
            Text(
                text = "Hospital Login",
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground
            )
            Spacer(modifier = Modifier.height(24.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    HospitalFormField(email, emailError, generalError, "Email", Icons.Filled.Email, KeyboardType.Email)
                    HospitalFormField(password, passwordError, generalError, "Password", Icons.Filled.Lock, KeyboardType.Password, isPassword = true)
                    generalError.value?.let { HospitalFormError(it) }
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(
                        onClick = {
                            generalError.value = null
                            emailError.value = if (email.value.isBlank()) "Email is required" else null
                            val passwordValid = validatePassword(password, passwordError)
                            if (emailError.value == null && passwordValid) {
                                loggingIn.value = true
                                coroutineScope.launch {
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
                        },
                        enabled = !loading,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryTurquoise)
                    ) {
                        if (loading) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                        } else {
                            Text("Login", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            TextButton(onClick = onNavigateToSignup) {
                Text("New hospital? Register", color = PrimaryTurquoise)
            }
        }
    }
}
