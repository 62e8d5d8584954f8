/*
 * Lets a hospital edit its name, admin phone and district and set a new password, all in one
 * scrolling card. The editable fields live in local Compose state seeded from hospital. The
 * validation helpers come from the auth package; each takes a value holder and its error holder
 * and returns a Boolean used as the pass test. Saving sends a trimmed copy of the registration to
 * onSaveProfile. A valid password is sent to onUpdatePassword and both password inputs are then
 * cleared. The parent reports outcomes back through message.
 */
package com.fenvimex.anle.presentation.hospital

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.presentation.BackTopBar
import com.fenvimex.anle.presentation.auth.HospitalFormField
import com.fenvimex.anle.presentation.auth.validatePassword
import com.fenvimex.anle.presentation.auth.validatePhoneNumber
import com.fenvimex.anle.ui.theme.BackgroundGrey
import com.fenvimex.anle.ui.theme.PrimaryTurquoise

/**
 * The signed-in hospital's details, with its name, phone and district editable and a password
 * change. message shows the outcome of the last save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HospitalProfileScreen(
    hospital: HospitalRegistration,
    message: String?,
    onSaveProfile: (HospitalRegistration) -> Unit,
    onUpdatePassword: (String) -> Unit,
    onBack: () -> Unit
) {
    // These three are keyed on hospital, so a different registration value from the caller resets
    // them to its values and discards unsaved edits.
    val name = remember(hospital) { mutableStateOf(hospital.name) }
    val adminPhone = remember(hospital) { mutableStateOf(hospital.adminPhone) }
    val district = remember(hospital) { mutableStateOf(hospital.district) }
    // The password inputs and all error holders are not keyed, so they keep their contents when a
    // new hospital value arrives.
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val nameError = remember { mutableStateOf<String?>(null) }
    val adminPhoneError = remember { mutableStateOf<String?>(null) }
    val districtError = remember { mutableStateOf<String?>(null) }
    val newPasswordError = remember { mutableStateOf<String?>(null) }
    val confirmPasswordError = remember { mutableStateOf<String?>(null) }
    // Every field gets its own error holder plus this shared generalError.
    val generalError = remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = { BackTopBar("Hospital Profile", PrimaryTurquoise, onBack) }
    ) { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BackgroundGrey)
                .verticalScroll(rememberScrollState())
                .padding(contentPadding)
                .padding(16.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    // The header repeats the stored name, not the edited one. Email and category
                    // are shown read-only.
                    Text(hospital.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Email: ${hospital.email}")
                    Text("Categories: ${hospital.category}")
                    // Uses the same exact test as the dashboard: only "True" reads Approved;
                    // anything else reads Under Review.
                    Text("Status: ${if (hospital.status == "True") "Approved" else "Under Review"}")
                    Spacer(modifier = Modifier.height(16.dp))
                    HospitalFormField(name, nameError, generalError, "Hospital Name", Icons.Filled.LocalHospital)
                    HospitalFormField(adminPhone, adminPhoneError, generalError, "Admin Phone", Icons.Filled.Phone, KeyboardType.Phone)
                    HospitalFormField(district, districtError, generalError, "District", Icons.Filled.LocationOn)
                    // The name and district errors are set before the condition, so all messages
                    // can appear on one tap. validatePhoneNumber is placed first in the condition,
                    // so it runs on every tap and shows its message even when name or district has
                    // already failed.
                    Button(
                        onClick = {
                            nameError.value = if (name.value.isBlank()) "Hospital name is required" else null
                            districtError.value = if (district.value.isBlank()) "District is required" else null
                            if (validatePhoneNumber(adminPhone, adminPhoneError) && nameError.value == null && districtError.value == null) {
                                // Name and district are trimmed, but the phone is sent as typed.
                                // copy keeps the email, category, status and every other property
                                // of the original registration.
                                onSaveProfile(hospital.copy(name = name.value.trim(), adminPhone = adminPhone.value, district = district.value.trim()))
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryTurquoise)
                    ) {
                        Text("Save Profile")
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    HospitalFormField(newPassword, newPasswordError, generalError, "New Password", Icons.Filled.Lock, KeyboardType.Password, isPassword = true)
                    HospitalFormField(confirmPassword, confirmPasswordError, generalError, "Confirm New Password", Icons.Filled.Lock, KeyboardType.Password, isPassword = true)
                    // The match check runs first, then validatePassword, which leads the condition
                    // and so is evaluated on every tap. Two empty inputs match each other but must
                    // still pass validatePassword.
                    Button(
                        onClick = {
                            confirmPasswordError.value = if (confirmPassword.value != newPassword.value) "Passwords do not match" else null
                            if (validatePassword(newPassword, newPasswordError) && confirmPasswordError.value == null) {
                                // The inputs are cleared as soon as the callback returns, before
                                // any result is known. The outcome reaches the screen only through
                                // message.
                                onUpdatePassword(newPassword.value)
                                newPassword.value = ""
                                confirmPassword.value = ""
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryTurquoise)
                    ) {
                        Text("Update Password")
                    }
                    // The message is drawn in the brand color whatever it says, and appears below
                    // both buttons.
                    message?.let {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(it, color = PrimaryTurquoise, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}
