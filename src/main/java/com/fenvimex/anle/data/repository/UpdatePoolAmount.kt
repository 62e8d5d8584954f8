/*
 * Adds a coupon amount to the pool total and records when that happened.
 */
package com.fenvimex.anle.data.repository

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await
import java.util.Date

internal suspend fun MicroInsuranceRepositoryImpl.updatePoolAmount(couponAmount: Double) {
    // The increment is applied on the server, so concurrent calls do not lose each other's
    // amounts; update fails if the pool document is missing.
    firestore.collection("MicroInsurance")
        .document("pool")
        .update(
            "totalAmount", FieldValue.increment(couponAmount),
            "lastUpdated", Timestamp(Date())
        )
        .await()

    Log.d("MicroInsuranceRepo", "Pool amount updated successfully")
}
