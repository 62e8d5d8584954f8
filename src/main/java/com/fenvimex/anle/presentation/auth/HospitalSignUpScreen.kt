/*
 * Holds the hospital registration form, along with the field, error and page composables that the
 * hospital login screen reuses. Each input has a remembered value state and an error state. The
 * submit handler sets every error, builds a HospitalRegistration only when all of them are clear,
 * then marks submitted and calls onSignUpClick. The caller reports back only through isLoading, so
 * an effect watches that flag together with submitted to tell a refused registration from one
 * still running.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.domain.model.MedicalCategories
import com.fenvimex.anle.ui.theme.BackgroundGrey
import com.fenvimex.anle.ui.theme.PrimaryTurquoise

/**
 * Hospital registration form. It validates the fields, then hands a HospitalRegistration to
 * onSignUpClick; the caller checks for an existing hospital and registers it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HospitalSignUpScreen(
    onSignUpClick: (HospitalRegistration) -> Unit,
    onNavigateToLogin: () -> Unit,
    isLoading: Boolean
) {
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val adminPhone = remember { mutableStateOf("") }
    val district = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val nameError = remember { mutableStateOf<String?>(null) }
    val emailError = remember { mutableStateOf<String?>(null) }
    val adminPhoneError = remember { mutableStateOf<String?>(null) }
    val districtError = remember { mutableStateOf<String?>(null) }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val confirmPasswordError = remember { mutableStateOf<String?>(null) }
    // A set, so each category is held at most once; its order does not matter because submit
    // rebuilds it in the order of MedicalCategories.
    val selectedCategories = remember { mutableStateOf<Set<String>>(emptySet()) }
    val categoryError = remember { mutableStateOf<String?>(null) }
    val showCategoryDropdown = remember { mutableStateOf(false) }
    val generalError = remember { mutableStateOf<String?>(null) }
    // True from a valid submit until the effect below sees loading end while the screen is still
    // resumed.
    val submitted = remember { mutableStateOf(false) }

    // The caller ends loading without leaving this screen only when it refused or failed the
    // registration (a successful one navigates away, and this entry is no longer resumed).
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on submitted too: a fast refusal may end loading before a frame ever shows it started.
    LaunchedEffect(isLoading, submitted.value) {
        // Example: a press sets submitted and the caller sets isLoading, so the effect sees (true,
        // true) and waits; a refusal drops isLoading, and the effect then sees (false, true) while
        // resumed and shows the message. The message is the same whatever the caller's reason.
        if (submitted.value && !isLoading && lifecycle.currentState == Lifecycle.State.RESUMED) {
            generalError.value = "Registration failed. This email or phone may already be registered."
            // Resetting changes a key, so the effect runs once more and does nothing; the next
            // valid submit sets the flag again.
            submitted.value = false
        }
    }

    HospitalFormPage(title = "Hospital Registration", linkText = "Already registered? Login", onLink = onNavigateToLogin) {
        HospitalFormField(name, nameError, generalError, "Hospital Name", Icons.Filled.LocalHospital)
        HospitalFormField(email, emailError, generalError, "Email", Icons.Filled.Email, KeyboardType.Email)
        HospitalFormField(adminPhone, adminPhoneError, generalError, "Admin Phone", Icons.Filled.Phone, KeyboardType.Phone)
        HospitalFormField(district, districtError, generalError, "District", Icons.Filled.LocationOn)
        ExposedDropdownMenuBox(
            expanded = showCategoryDropdown.value,
            onExpandedChange = { showCategoryDropdown.value = it }
        ) {
            // CategoryDropdownBoxContent receives the selection, its error, the open flag and the
            // general error as mutable state.
            CategoryDropdownBoxContent(selectedCategories, categoryError, showCategoryDropdown, generalError)
        }
        // The picker is not a HospitalFormField, so its error line is drawn here, under the box.
        categoryError.value?.let { HospitalFormError(it) }
        Spacer(modifier = Modifier.height(12.dp))
        HospitalFormField(password, passwordError, generalError, "Password", Icons.Filled.Lock, KeyboardType.Password, isPassword = true)
        HospitalFormField(confirmPassword, confirmPasswordError, generalError, "Confirm Password", Icons.Filled.Lock, KeyboardType.Password, isPassword = true)

        generalError.value?.let { HospitalFormError(it) }
        Spacer(modifier = Modifier.height(8.dp))
        // Only the caller's isLoading disables the button; this screen makes no request of its
        // own.
        SubmitButton("Register Hospital", isLoading) {
            // Each check below overwrites its error, so a field fixed since the last press loses
            // its message.
            generalError.value = null
            nameError.value = if (name.value.isBlank()) "Hospital name is required" else null
            // Only an @ somewhere in the trimmed text is required: "a@b" passes and "ab" fails.
            emailError.value = if ("@" !in email.value.trim()) "Enter a valid email" else null
            districtError.value = if (district.value.isBlank()) "District is required" else null
            // Compared untrimmed and before the password itself is validated; two empty fields
            // match here and are left to validatePassword.
            confirmPasswordError.value = if (confirmPassword.value != password.value) "Passwords do not match" else null
            categoryError.value = if (selectedCategories.value.isEmpty()) "Select at least one category" else null
            // Stored in vals before the &&, so both helpers run and mark their fields; inside the
            // expression, the first false would skip the second.
            val phoneValid = validatePhoneNumber(adminPhone, adminPhoneError)
            val passwordValid = validatePassword(password, passwordError)
            // Read after every check has run, so all five error states are current.
            val valid = phoneValid && passwordValid && listOf(
                nameError, emailError, districtError, confirmPasswordError, categoryError
            ).all { it.value == null }
            if (valid) {
                submitted.value = true
                // Name, email and district are trimmed, while phone and password go as typed; id,
                // status and registrationDate keep the model's defaults. category follows
                // MedicalCategories order rather than pick order, so picking Trauma then Cardiac
                // gives "Cardiac, Trauma".
                onSignUpClick(
                    HospitalRegistration(
                        name = name.value.trim(),
                        email = email.value.trim(),
                        adminPhone = adminPhone.value,
                        password = password.value,
                        district = district.value.trim(),
                        category = MedicalCategories.categories
                            .filter { it in selectedCategories.value }
                            .joinToString(", ")
                    )
                )
            }
        }
    }
}

/**
 * An outlined field for the hospital forms. A non-null error marks the field and shows below it;
 * each edit clears that error and the form's general error.
 */
@Composable
internal fun HospitalFormField(
    value: MutableState<String>,
    error: MutableState<String?>,
    generalError: MutableState<String?>,
    label: String,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false
) {
    // Every edit clears both this field's error and the form-wide one, so no message outlives the
    // input it was about. Password fields are masked only on screen, and the state holds the plain
    // text.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it; error.value = null; generalError.value = null },
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = PrimaryTurquoise) },
        isError = error.value != null,
        supportingText = error.value?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth()
    )
    // Each field brings its own 12dp gap below it, so forms stack fields without adding spacers.
    Spacer(modifier = Modifier.height(12.dp))
}

/**
 * Draws one error line in the theme's error colour; both the category error and the general error
 * use it.
 */
@Composable
internal fun HospitalFormError(message: String) {
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        fontSize = 14.sp,
        modifier = Modifier.padding(vertical = 4.dp)
    )
}

/**
 * The page of the hospital forms: the title over a card holding [content], and a link to the other
 * form below it.
 */
@Composable
internal fun HospitalFormPage(
    title: String,
    linkText: String,
    onLink: () -> Unit,
    topSpacing: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // contentPadding comes before the 24dp padding, both inside the scroll, and the children are
    // centred horizontally, which centres the title and the link while the card fills the width.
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
            Spacer(modifier = Modifier.height(topSpacing))
            Text(
                text = title,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Elevation is 4dp, lighter than the card's default of 8dp; the inner Column pads the
            // fields 20dp inside the card.
            AuthFormCard(4.dp) {
                Column(modifier = Modifier.padding(20.dp), content = content)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The link below the card switches to the other hospital form.
            TextButton(onClick = onLink) {
                Text(linkText, color = PrimaryTurquoise)
            }
        }
    }
}

