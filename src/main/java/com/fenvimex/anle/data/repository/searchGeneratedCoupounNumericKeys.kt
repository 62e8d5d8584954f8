/*
 * Reads the MicroInsurance/GeneratedCoupoun document again and searches for a field whose key
 * parses as an Int and whose String value equals the coupon code, ignoring case. A match returns
 * the snapshot with a label naming that key. A missing document, null data, no match or any
 * exception is logged and returns null.
 */
package com.fenvimex.anle.data.repository

import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.tasks.await

/**
 * Strategy 4: Search MicroInsurance/GeneratedCoupoun document with numeric-indexed keys
 * This handles documents where keys are "0", "1", "2", etc. with coupon code values
 */
internal suspend fun MicroInsuranceRepositoryImpl.searchGeneratedCoupounNumericKeys(
    couponCode: String
): Pair<DocumentSnapshot, String>? {
    return try {
        android.util.Log.d("MicroInsuranceRepo", "Strategy 4: Checking ${couponCode} in MicroInsurance/GeneratedCoupoun as numeric-indexed string")
        val generatedCoupounDocSnapshot = firestore.collection("MicroInsurance")
            .document("GeneratedCoupoun")
            .get()
            .await()

        when {
            !generatedCoupounDocSnapshot.exists() -> {
                android.util.Log.d("MicroInsuranceRepo", "Strategy 4: MicroInsurance/GeneratedCoupoun document doesn't exist")
                null
            }
            else -> {
                // Null data is treated like no match but gets its own log line.
                val docData = generatedCoupounDocSnapshot.data
                when {
                    docData != null -> {
                        // Check if coupon code exists as a string value in any numeric-indexed field
                        val matchingNumericKeyField = docData.entries.firstOrNull { (key, value) ->
                            key.toIntOrNull() != null && value is String && value.equals(couponCode, ignoreCase = true)
                        }

                        when {
                            matchingNumericKeyField != null -> {
                                android.util.Log.d("MicroInsuranceRepo", "Strategy 4: Found coupon as string value for numeric key '${matchingNumericKeyField.key}' in MicroInsurance/GeneratedCoupoun")
                                // For key 3 holding abc and code ABC, the label is
                                // "MicroInsurance/GeneratedCoupoun.numericKey(3=ABC)", with the
                                // code as typed.
                                Pair(generatedCoupounDocSnapshot, "MicroInsurance/GeneratedCoupoun.numericKey(${matchingNumericKeyField.key}=$couponCode)")
                            }
                            else -> {
                                android.util.Log.d("MicroInsuranceRepo", "Strategy 4: Coupon not found as string value for any numeric key")
                                null
                            }
                        }
                    }
                    else -> {
                        android.util.Log.d("MicroInsuranceRepo", "Strategy 4: MicroInsurance/GeneratedCoupoun exists but has no data")
                        null
                    }
                }
            }
        }
    } catch (e: Exception) {
        android.util.Log.d("MicroInsuranceRepo", "Strategy 4 error: ${e.message}")
        null
    }
}
