/*
 * Shows a read-only field summarising a set of chosen medical categories, above a menu that adds
 * or removes one category per tap. As an ExposedDropdownMenuBoxScope extension it must be called
 * inside an ExposedDropdownMenuBox, and menuAnchor ties the field to that box's menu. All state
 * lives in MutableState holders owned by the caller. Reads of those holders drive the field's text
 * and colours, and writes from the menu replace the selection and clear both error messages.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenvimex.anle.domain.model.MedicalCategories
import com.fenvimex.anle.ui.theme.primaryTurquoise

/**
 * Read-only field showing how many medical categories are selected, with a
 * dropdown menu that toggles each category on click.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.CategoryDropdownBoxContent(
    selectedCategories: MutableState<Set<String>>,
    categoryError: MutableState<String?>,
    showCategoryDropdown: MutableState<Boolean>,
    generalError: MutableState<String?>
) {
    // The text is built from the set's size, so an empty set reads "Select medical categories" and
    // three entries read "3 categories selected". While categoryError holds any message, the
    // leading icon, both borders and the cursor switch to the theme's error colour.
    OutlinedTextField(
        value = if (selectedCategories.value.isEmpty()) "Select medical categories"
                else "${selectedCategories.value.size} categories selected",
        onValueChange = { },
        readOnly = true,
        placeholder = { Text("Select medical categories") },
        leadingIcon = {
            val tintColor = when { categoryError.value != null -> MaterialTheme.colorScheme.error; else -> primaryTurquoise }
            Icon(Icons.Default.MedicalServices, null, tint = tintColor, modifier = Modifier.size(24.dp))
        },
        trailingIcon = {
            Icon(
                if (showCategoryDropdown.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                if (showCategoryDropdown.value) "Collapse" else "Expand",
                modifier = Modifier.size(24.dp)
            )
        },
        isError = categoryError.value != null,
        modifier = Modifier.fillMaxWidth().menuAnchor(),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = if (categoryError.value != null) MaterialTheme.colorScheme.error else primaryTurquoise,
            unfocusedBorderColor = if (categoryError.value != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline,
            cursorColor = if (categoryError.value != null) MaterialTheme.colorScheme.error else primaryTurquoise,
        )
    )
    // Visibility follows showCategoryDropdown, and a dismiss request such as tapping outside sets
    // it to false. Nothing in this function sets it to true.
    ExposedDropdownMenu(
        expanded = showCategoryDropdown.value,
        onDismissRequest = { showCategoryDropdown.value = false }
    ) {
        // Builds one row per entry in MedicalCategories.categories, in that list's order. Each row
        // is marked checked when its name is in the current selection.
        MedicalCategories.categories.forEach { category ->
            DropdownMenuItem(
                text = {
                    val isChecked = category in selectedCategories.value
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox and the whole row run the same toggle: a present name is
                        // removed and an absent one added, so {A} becomes {A, B} after tapping B,
                        // then {B} after tapping A. The state gets a new Set rather than a mutated
                        // one. Both errors are cleared, and the menu stays open because the
                        // expanded flag is untouched.
                        Checkbox(
                            checked = isChecked,
                            onCheckedChange = {
                                selectedCategories.value = selectedCategories.value
                                    .let { if (category in it) it - category else it + category }
                                categoryError.value = null
                                generalError.value = null
                            }
                        )
                        // Adds an 8dp gap between the checkbox and the category label.
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = category, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                },
                onClick = {
                    selectedCategories.value = selectedCategories.value
                        .let { if (category in it) it - category else it + category }
                    categoryError.value = null
                    generalError.value = null
                }
            )
        }
    }
}
