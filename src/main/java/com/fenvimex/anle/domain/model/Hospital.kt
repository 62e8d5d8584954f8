package com.fenvimex.anle.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A hospital found for an emergency request. Coordinates stay strings as stored in Firestore;
 * Parcelize lets lists of it travel through a savedStateHandle.
 */
@Parcelize
data class Hospital(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val district: String = "",
    val latitude: String = "0.0",
    val longitude: String = "0.0",
    val mapLink: String = ""
) : Parcelable
