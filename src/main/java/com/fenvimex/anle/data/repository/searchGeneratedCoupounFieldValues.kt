package com.fenvimex.anle.data.repository

import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun MicroInsuranceRepositoryImpl.searchGeneratedCoupounFieldValues(couponCode: String): Pair<DocumentSnapshot, String>? {
    try {
        Log.d("MicroInsuranceRepo", "Strategy 6: Full scan of all GeneratedCoupoun documents for field value matching coupon")
        
        // We need to scan the entire collection to find any document that has this coupon code as a value
        val generatedCoupounDocs = firestore.collection("GeneratedCoupoun")
            .get()
            .await()
            
        for (doc in generatedCoupounDocs.documents) {
            val data = doc.data ?: continue
            
            // Check all fields in the document
            for ((fieldName, fieldValue) in data) {
                // If this field's value matches our coupon, ignoring case
                if (fieldValue is String && fieldValue.equals(couponCode, ignoreCase = true)) {
                    Log.d("MicroInsuranceRepo", "Strategy 6: Found coupon as value for field '$fieldName' in document ${doc.id}")
                    return Pair(doc, "GeneratedCoupoun/${doc.id}/field($fieldName=$couponCode)")
                }
            }
        }
        
        Log.d("MicroInsuranceRepo", "Strategy 6: Coupon not found in any document field values")
        return null
        
    } catch (e: Exception) {
        Log.d("MicroInsuranceRepo", "Strategy 6 error: ${e.message}")
        return null
    }
}
