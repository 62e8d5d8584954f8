/*
 * Renders one OutlinedTextField with the sign-up styling: full width, single line, 12dp rounded
 * corners, a red-tinted leading icon and a red focused border. The caller owns the text and the
 * error state, and this composable only displays what it is given and reports each edit through
 * onValueChange.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.fenvimex.anle.ui.theme.EmergencyRed
import androidx.compose.ui.unit.dp

/** One outlined sign-up field; isPassword hides the text. */
@Composable
internal fun SignUpField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    leadingIcon: ImageVector,
    isError: Boolean,
    supportingText: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    imeAction: ImeAction
) {
    // An empty supportingText passes null, so no supporting composable is created. Any other
    // string is shown under the field. isError is a separate flag, so red styling and the message
    // are controlled independently. PasswordVisualTransformation masks only what is drawn, and the
    // value delivered to onValueChange is the real text. imeAction has no default, so every caller
    // must choose Next or Done.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(leadingIcon, contentDescription = null, tint = EmergencyRed) },
        isError = isError,
        supportingText = if (supportingText.isNotEmpty()) { { Text(supportingText) } } else null,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = EmergencyRed,
            unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            errorBorderColor = MaterialTheme.colorScheme.error
        )
    )
}
