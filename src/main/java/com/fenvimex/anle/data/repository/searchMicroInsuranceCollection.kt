/*
 * Looks up the coupon code as a document ID directly under the MicroInsurance collection with one
 * awaited read. An existing document returns its snapshot and a label such as "MicroInsurance/ABC"
 * for code ABC. A missing document or any exception is logged and returns null.
 */
package com.fenvimex.anle.data.repository

import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Strategy 3: Search in MicroInsurance collection as a document
 */
internal suspend fun MicroInsuranceRepositoryImpl.searchMicroInsuranceCollection(
    couponCode: String
): Pair<DocumentSnapshot, String>? {
    return try {
        android.util.Log.d("MicroInsuranceRepo", "Strategy 3: Checking ${couponCode} as document in MicroInsurance collection")
        // The code is used as the path segment unchanged, so an ID that Firestore rejects throws
        // here and ends in the null branch.
        val couponSnapshot = firestore.collection("MicroInsurance")
            .document(couponCode)
            .get()
            .await()

        when {
            couponSnapshot.exists() -> {
                android.util.Log.d("MicroInsuranceRepo", "Strategy 3: Found coupon as document in MicroInsurance collection")
                Pair(couponSnapshot, "MicroInsurance/${couponCode}")
            }
            else -> {
                android.util.Log.d("MicroInsuranceRepo", "Strategy 3: Coupon not found as document in MicroInsurance collection")
                null
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than reported as not found.
        throw e
    } catch (e: Exception) {
        android.util.Log.d("MicroInsuranceRepo", "Strategy 3 error: ${e.message}")
        null
    }
}
