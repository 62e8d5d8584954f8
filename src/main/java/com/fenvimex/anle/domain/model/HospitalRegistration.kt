package com.fenvimex.anle.domain.model

/**
 * A hospital's document in the "Hospitals" collection. Every field has a default so Firestore's
 * toObject can build it. category holds the selected medical categories as one comma-separated
 * string, the form the hospital search reads; status stays "False" until an administrator sets
 * "True".
 */
data class HospitalRegistration(
    var id: String = "",
    val name: String = "",
    val email: String = "",
    val adminPhone: String = "",
    val password: String = "",
    val district: String = "",
    val category: String = "",
    var status: String = "False",
    var registrationDate: Long = 0L
)
