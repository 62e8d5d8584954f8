/*
 * Holds one user's profile as plain values, and every field has a default, so a User can be built
 * with no arguments.
 */
package com.fenvimex.anle.domain.model

/**
 * Coordinates are stored as text that defaults to "0.0", and status defaults to "Active".
 */
data class User(
    val id: String = "",
    val name: String = "",
    val number: String = "",
    val email: String = "",
    val password: String = "",
    val address: String = "",
    val city: String = "",
    val state: String = "",
    val pincode: String = "",
    val latitude: String = "0.0",
    val longitude: String = "0.0",
    val status: String = "Active"
)
