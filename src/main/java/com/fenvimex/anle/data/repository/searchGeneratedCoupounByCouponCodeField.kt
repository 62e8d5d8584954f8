/*
 * Runs the fifth lookup strategy against the GeneratedCoupoun collection and reports the first hit
 * with a label of the form GeneratedCoupoun/query/<code>. Every exception is logged and turned
 * into null, so a caller sees a failed query the same way as no match.
 */
package com.fenvimex.anle.data.repository

import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

// Direct query for a GeneratedCoupoun document whose couponCode field equals the coupon code
internal suspend fun MicroInsuranceRepositoryImpl.searchGeneratedCoupounByCouponCodeField(couponCode: String): Pair<DocumentSnapshot, String>? {
    try {
        Log.d("MicroInsuranceRepo", "Strategy 5: Performing direct query for coupon value in GeneratedCoupoun collection")
        
        val querySnapshot = firestore.collection("GeneratedCoupoun")
            .whereEqualTo("couponCode", couponCode)
            .get()
            .await()
            
        if (!querySnapshot.isEmpty) {
            // Several documents may match; only the first one returned is used.
            val doc = querySnapshot.documents.first()
            Log.d("MicroInsuranceRepo", "Strategy 5: Found coupon via direct query in GeneratedCoupoun collection")
            return Pair(doc, "GeneratedCoupoun/query/$couponCode")
        }
        
        Log.d("MicroInsuranceRepo", "Strategy 5: Coupon not found via direct query")
        return null
        
    } catch (e: Exception) {
        Log.d("MicroInsuranceRepo", "Strategy 5 error: ${e.message}")
        return null
    }
}
