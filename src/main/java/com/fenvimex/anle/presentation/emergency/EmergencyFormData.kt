/*
 * Immutable holder for the emergency form's four text fields, all starting empty.
 */
package com.fenvimex.anle.presentation.emergency

data class EmergencyFormData(
    val name: String = "",
    val phoneNumber: String = "",
    val district: String = "",
    val disease: String = ""
)
