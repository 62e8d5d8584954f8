/*
 * Holds one doctor's profile as plain fields that all have defaults, so an instance can be built
 * without arguments and passed between Android components as a Parcelable.
 */
package com.fenvimex.anle.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Doctor(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val district: String = "",
    val status: String = "",
    val phoneNumber: String = "",
    val specialization: String = "",
    val experience: String = "",
    val rating: Float = 0.0f,
    val imageUrl: String = "",
    val available:Boolean= false
):Parcelable
