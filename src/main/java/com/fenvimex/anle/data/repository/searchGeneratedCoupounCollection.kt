/*
 * Looks up a coupon by using its code directly as a document ID in the top-level GeneratedCoupoun
 * collection, with one Firestore read awaited on the calling coroutine. A hit returns the snapshot
 * paired with a path-like label. A missing document and any failure both return null, so the
 * caller cannot tell them apart.
 */
package com.fenvimex.anle.data.repository

import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Strategy 1: Search in GeneratedCoupoun collection (document-based)
 */
internal suspend fun MicroInsuranceRepositoryImpl.searchGeneratedCoupounCollection(
    couponCode: String
): Pair<DocumentSnapshot, String>? {
    return try {
        android.util.Log.d("MicroInsuranceRepo", "Strategy 1: Checking ${couponCode} in GeneratedCoupoun collection")
        val couponSnapshot = firestore.collection("GeneratedCoupoun")
            .document(couponCode)
            .get()
            .await()

        when {
            couponSnapshot.exists() -> {
                android.util.Log.d("MicroInsuranceRepo", "Strategy 1: Found coupon as document in GeneratedCoupoun collection")
                // The label is the collection and the document ID, so code ABC gives
                // "GeneratedCoupoun/ABC".
                Pair(couponSnapshot, "GeneratedCoupoun/${couponCode}")
            }
            else -> {
                android.util.Log.d("MicroInsuranceRepo", "Strategy 1: Coupon not found as document in GeneratedCoupoun collection")
                null
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch, so a cancelled coroutine stops
        // instead of being reported as a missing coupon.
        throw e
    } catch (e: Exception) {
        android.util.Log.d("MicroInsuranceRepo", "Strategy 1 error: ${e.message}")
        null
    }
}
