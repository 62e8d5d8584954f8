/*
 * Draws the personal and address sections of a sign-up form as Compose fields, each bound to a
 * caller-supplied pair of MutableState values: the entered text and a nullable error message.
 * Typing writes the new text back and sets that field's error to null. Edits in the personal
 * section also clear the shared general sign-up error. Code here only checks whether each error
 * state is null. Setting errors is left to whoever owns the states, and `invoke` must be called
 * where both this instance and a `ColumnScope` are receivers.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.anle.ui.theme.EmergencyRed

/**
 * The caller creates and owns every state passed in, so values persist across recompositions and
 * remain readable after the form is left. Each composable here reads `.value` during composition,
 * so Compose redraws the affected field whenever the owner changes a value or an error.
 */
class SignUpColumnContent(
    private val name: MutableState<String>,
    private val nameErrorText: MutableState<String?>,
    private val generalSignUpErrorText: MutableState<String?>,
    private val number: MutableState<String>,
    private val numberErrorText: MutableState<String?>,
    private val email: MutableState<String>,
    private val emailErrorText: MutableState<String?>,
    private val password: MutableState<String>,
    private val passwordErrorText: MutableState<String?>,
    private val confirmPasswordErrorText: MutableState<String?>,
    private val confirmPassword: MutableState<String>,
    private val address: MutableState<String>,
    private val addressErrorText: MutableState<String?>,
    private val city: MutableState<String>,
    private val cityErrorText: MutableState<String?>,
    private val state: MutableState<String>,
    private val stateErrorText: MutableState<String?>,
    private val pincode: MutableState<String>,
    private val pincodeErrorText: MutableState<String?>
) {
    @Composable
    fun ColumnScope.invoke() {
        // This inner column fills the parent's width with 20dp of padding on all sides, stacking
        // the fields from the top-left.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Personal Information",
                color = EmergencyRed,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(16.dp))
            // Any text is accepted for the name. An edit sets both the name error and the general
            // error to null, so a stale message disappears as soon as the user starts correcting
            // it.
            SignUpField(
                value = name.value,
                onValueChange = {
                    name.value = it; nameErrorText.value = null; generalSignUpErrorText.value =
                    null
                },
                label = "Full Name",
                placeholder = "Enter your name",
                leadingIcon = Icons.Filled.Person,
                isError = nameErrorText.value != null,
                supportingText = "",
                keyboardType = KeyboardType.Text,
                isPassword = false,
                imeAction = ImeAction.Next
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The phone input is built by hand instead of with `SignUpField` so that a fixed
            // country prefix and a divider can sit inside the same bordered box as the text field.
            Column {
                Text(
                    text = "Phone Number",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(8.dp))
                // This `Row` draws the visible outline for the phone input. It turns to the
                // theme's error colour when `numberErrorText` is non-null and uses the outline
                // colour otherwise. It has a fixed height of 56dp with 12dp rounded corners.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                        )
                        .border(
                            width = 1.dp,
                            color = if (numberErrorText.value != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline,
                            shape = RoundedCornerShape(12.dp)
                        )
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        imageVector = Icons.Filled.Phone,
                        contentDescription = "Phone",
                        modifier = Modifier.size(24.dp),
                        tint = EmergencyRed
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The prefix is display text only and never goes into `number.value`, so the
                    // stored number holds just the digits the user types.
                    Text(
                        text = "+91",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The divider is 24dp tall and uses 6dp of horizontal padding to space the
                    // prefix from the input.
                    VerticalDivider(
                        modifier = Modifier
                            .height(24.dp)
                            .padding(horizontal = 6.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
                    )
                    // All of this field's borders and container colours are transparent, so it
                    // blends into the surrounding `Row`, which provides the single visible border.
                    OutlinedTextField(
                        value = number.value,
                        onValueChange = {
                            if (it.length <= 10 && it.all { char -> char in '0'..'9' }) {
                                number.value = it
                                numberErrorText.value = null
                                // The errors are cleared only on accepted input, so a rejected
                                // keystroke leaves any existing phone or general error in place.
                                generalSignUpErrorText.value = null
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(text = "Enter 10-digit mobile number")
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                            imeAction = ImeAction.Next
                        ),
                        singleLine = true,
                        isError = numberErrorText.value != null,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedBorderColor = Color.Transparent,
                            unfocusedBorderColor = Color.Transparent,
                            errorBorderColor = Color.Transparent
                        )
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Any text is accepted for the email, with no format check at this point. Its error
            // and the general error are set to null on each edit.
            SignUpField(
                value = email.value,
                onValueChange = {
                    email.value = it; emailErrorText.value = null; generalSignUpErrorText.value =
                    null
                },
                label = "Email",
                placeholder = "Enter your email",
                leadingIcon = Icons.Filled.Email,
                isError = emailErrorText.value != null,
                supportingText = "",
                imeAction = ImeAction.Next
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Changing the password also clears the confirm-password error, since an error on the
            // confirmation can depend on this value as well.
            SignUpField(
                value = password.value,
                onValueChange = {
                    password.value = it; passwordErrorText.value = null; confirmPasswordErrorText.value =
                    null; generalSignUpErrorText.value = null
                },
                label = "Password",
                placeholder = "Create a password",
                leadingIcon = Icons.Filled.Lock,
                isError = passwordErrorText.value != null,
                supportingText = "",
                keyboardType = KeyboardType.Password,
                isPassword = true,
                imeAction = ImeAction.Next
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Editing the confirmation clears only its own error and the general error. The
            // password error stays as it was.
            SignUpField(
                value = confirmPassword.value,
                onValueChange = {
                    confirmPassword.value = it; confirmPasswordErrorText.value =
                    null; generalSignUpErrorText.value = null
                },
                label = "Confirm Password",
                placeholder = "Confirm your password",
                leadingIcon = Icons.Filled.Lock,
                isError = confirmPasswordErrorText.value != null,
                supportingText = "",
                keyboardType = KeyboardType.Password,
                isPassword = true,
                imeAction = ImeAction.Next
            )



            // The 24dp gap is larger than the 16dp used between fields, which sets the address
            // section apart from the personal one.
            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = "Address Information",
                color = EmergencyRed,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            //ADDRESS INFORMATION
            Spacer(modifier = Modifier.height(16.dp))

            // Unlike the personal fields, edits in the address section clear only their own error.
            // They leave `generalSignUpErrorText` unchanged.
            SignUpField(
                value = address.value,
                onValueChange = { address.value = it; addressErrorText.value = null },
                label = "Address",
                placeholder = "Street address",
                leadingIcon = Icons.Filled.Home,
                isError = addressErrorText.value != null,
                supportingText = "",
                imeAction = ImeAction.Next
            )

            // City and State follow in one row. Each uses `weight(1f)`, so they split the width
            // left after the 12dp gap equally. Both accept any text and clear only their own error
            // on an edit.
            Spacer(modifier = Modifier.height(16.dp))

            //CITY AND STATE FIELDS IN A ROW

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // City Field
                OutlinedTextField(
                    value = city.value,
                    onValueChange = { city.value = it; cityErrorText.value = null },
                    modifier = Modifier.weight(1f),
                    label = { Text("City") },
                    placeholder = { Text("City") },
                    isError = cityErrorText.value != null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = EmergencyRed,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                        errorBorderColor = MaterialTheme.colorScheme.error
                    )
                )

                // State Field
                OutlinedTextField(
                    value = state.value,
                    onValueChange = { state.value = it; stateErrorText.value = null },
                    modifier = Modifier.weight(1f),
                    label = { Text("State") },
                    placeholder = { Text("State") },
                    isError = stateErrorText.value != null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = EmergencyRed,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                        errorBorderColor = MaterialTheme.colorScheme.error
                    )
                )
            }

            // The pincode field is the last input. It uses `ImeAction.Done` in place of Next and a
            // numeric keyboard, and its border turns `EmergencyRed` when focused.
            Spacer(modifier = Modifier.height(16.dp))

            // PINCODE FIELD
            OutlinedTextField(
                value = pincode.value,
                onValueChange = {
                    if (it.length <= 6 && it.all { c -> c in '0'..'9' }) {
                        // This line is reached only when the edit has at most 6 ASCII digits. For
                        // example, `56001` followed by `9` becomes `560019`, and a seventh digit
                        // is then rejected, leaving the value unchanged. The general sign-up error
                        // is not touched here.
                        pincode.value = it
                        pincodeErrorText.value = null
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Pincode") },
                placeholder = { Text("Pincode") },
                leadingIcon = { Icon(Icons.Filled.LocationOn, "Pincode") },
                isError = pincodeErrorText.value != null,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = EmergencyRed,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                    errorBorderColor = MaterialTheme.colorScheme.error
                )
            )

        }
    }
}
