/*
 * Looks up a coupon code by running six search helpers at once on the IO dispatcher, waiting for
 * all of them, and taking the first non-null pair of document and location label. If none match,
 * it reads the MicroInsurance/GeneratedCoupoun document itself and looks for the code as a field
 * key or as a string value. If that also fails, isCouponAlreadyUsed decides which of two failure
 * messages is returned.
 */
package com.fenvimex.anle.data.repository

import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

internal suspend fun MicroInsuranceRepositoryImpl.findCouponFast(couponCode: String): Result<Pair<DocumentSnapshot, String>> = coroutineScope {
    // Run all lookup strategies in parallel
    val searchResults = listOf(
        async(Dispatchers.IO) { searchGeneratedCoupounCollection(couponCode) },
        
        async(Dispatchers.IO) { searchGeneratedCoupounFields(couponCode) },
        
        async(Dispatchers.IO) { searchMicroInsuranceCollection(couponCode) },
        
        async(Dispatchers.IO) { searchGeneratedCoupounNumericKeys(couponCode) },
        
        // Strategy 5: Direct query on the couponCode field of GeneratedCoupoun
        async(Dispatchers.IO) { searchGeneratedCoupounByCouponCodeField(couponCode) },
        
        // Strategy 6: Full scan of GeneratedCoupoun looking for direct value matches
        async(Dispatchers.IO) { searchGeneratedCoupounFieldValues(couponCode) }
    )
    
    // Wait for all searches to complete
    val results = searchResults.mapNotNull { it.await() }
    
    // The results keep the order of the list, not the order the searches finish in. So if
    // strategies 1 and 3 both match, strategy 1's pair wins even when 3 finished first, and the
    // slowest search sets the total wait.
    if (results.isNotEmpty()) {
        // Return first successful result
        Log.d("MicroInsuranceRepo", "Fast parallel search found coupon at: ${results.first().second}")
        return@coroutineScope Result.success(results.first())
    }
    
    // If all strategies failed, we'll do one final direct attempt
    Log.w("MicroInsuranceRepo", "Coupon not found using fast lookup: $couponCode")
    
    // Final direct attempt - checking the MicroInsurance/GeneratedCoupoun document
    try {
        Log.d("MicroInsuranceRepo", "Final attempt: Direct check for coupon in MicroInsurance/GeneratedCoupoun document")
        val directDocRef = firestore.collection("MicroInsurance")
            .document("GeneratedCoupoun")
        val directDoc = directDocRef.get().await()
        
        if (directDoc.exists()) {
            val data = directDoc.data
            if (data != null) {
                // Direct key check
                if (data.containsKey(couponCode)) {
                    Log.d("MicroInsuranceRepo", "Final attempt successful: Found coupon as direct field in MicroInsurance/GeneratedCoupoun")
                    return@coroutineScope Result.success(Pair(directDoc, "MicroInsurance/GeneratedCoupoun.directField($couponCode)"))
                }
                
                // Value check
                for ((key, value) in data) {
                    // A lookup for "abc12" matches a stored "ABC12". Values that are not strings
                    // are skipped, and the first matching entry in the map's iteration order wins.
                    if (value is String && value.equals(couponCode, ignoreCase = true)) {
                        Log.d("MicroInsuranceRepo", "Final attempt successful: Found coupon as value for field '$key' in MicroInsurance/GeneratedCoupoun")
                        return@coroutineScope Result.success(Pair(directDoc, "MicroInsurance/GeneratedCoupoun.fieldValue($key=$couponCode)"))
                    }
                }
            }
        }
    } catch (e: Exception) {
        // A failed read falls through to the used-coupon check, so the caller sees a coupon
        // message rather than this exception.
        Log.d("MicroInsuranceRepo", "Final attempt error: ${e.message}")
    }
    
    // Check if it's possibly a used coupon
    if (isCouponAlreadyUsed(couponCode)) {
        Log.w("MicroInsuranceRepo", "Coupon already used: $couponCode")
        Result.failure(IllegalArgumentException("This QR code has already been used"))
    } else {
        Log.w("MicroInsuranceRepo", "Invalid coupon code - not found in any location: $couponCode")
        Result.failure(IllegalArgumentException("Invalid QR code. This code doesn't exist in our system."))
    }
}
