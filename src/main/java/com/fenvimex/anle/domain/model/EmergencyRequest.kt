/*
 * Describes an emergency request whose status starts as Pending, keeping its time as seconds and
 * nanoseconds and rebuilding a Timestamp from them.
 */
package com.fenvimex.anle.domain.model

import android.os.Parcelable
import com.google.firebase.Timestamp
import kotlinx.parcelize.Parcelize

@Parcelize
data class EmergencyRequest(
    val requestId: String="",
    val patientName: String="",
    val phoneNumber: String="",
    val address: String="",
    val disease: String="",
    val timestampSeconds: Long = Timestamp.now().seconds,
    val timestampNanos: Int = Timestamp.now().nanoseconds,
    val hospitalId: String = "",
    val status: String = "Pending"
):Parcelable {
    /**
     * This is not a primary constructor parameter, so it is recomputed from timestampSeconds and
     * timestampNanos each time an instance is created.
     */
    @Transient
    val timestamp: Timestamp = Timestamp(timestampSeconds, timestampNanos)

    // Secondary constructor
    constructor(
        requestId: String = "",
        patientName: String = "",
        phoneNumber: String = "",
        address: String = "",
        disease: String = "",
        timestamp: Timestamp = Timestamp.now(),
        hospitalId: String = "",
        status: String = "Pending"
    ) : this(requestId, patientName, phoneNumber, address, disease, timestamp.seconds, timestamp.nanoseconds, hospitalId, status)
}
