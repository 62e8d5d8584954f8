/*
 * Reads the single MicroInsurance/GeneratedCoupoun document and looks for the coupon inside its
 * fields, ignoring case. It checks field names first and checks string field values only if no
 * name matches. A name match yields an amount, parsed from the field's value and embedded in the
 * returned label. A value match yields a label that names the field. A missing document, null
 * data, no match or an exception returns null, while cancellation is rethrown.
 */
package com.fenvimex.anle.data.repository

import com.google.firebase.firestore.DocumentSnapshot

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Strategy 2: Search in MicroInsurance/GeneratedCoupoun document as fields
 * Two sub-strategies:
 * - 2a: Check if coupon is a field name; its value gives the amount (default 2.0)
 * - 2b: Check if coupon is a string value in any field
 */
internal suspend fun MicroInsuranceRepositoryImpl.searchGeneratedCoupounFields(
    couponCode: String
): Pair<DocumentSnapshot, String>? {
    return try {
        android.util.Log.d("MicroInsuranceRepo", "Strategy 2: Checking ${couponCode} in MicroInsurance/GeneratedCoupoun document fields")
        val generatedCoupounDocSnapshot = firestore.collection("MicroInsurance")
            .document("GeneratedCoupoun")
            .get()
            .await()

        when {
            !generatedCoupounDocSnapshot.exists() -> {
                android.util.Log.d("MicroInsuranceRepo", "Strategy 2: MicroInsurance/GeneratedCoupoun document doesn't exist")
                null
            }
            else -> {
                // The data map is nullable in the Firestore API, so the null case is logged
                // separately and treated as not found.
                val docData = generatedCoupounDocSnapshot.data
                when {
                    docData != null -> {
                        // Strategy 2a: Check if coupon is a field name (case-insensitive)
                        val hasMatchingFieldName = docData.keys.any { fieldName ->
                            fieldName.equals(couponCode, ignoreCase = true)
                        }

                        when {
                            hasMatchingFieldName -> {
                                // Repeats the same predicate to fetch the key, and it cannot throw
                                // because any() just succeeded. If keys differ only by case, the
                                // first one in the map's iteration order wins.
                                val matchingFieldName = docData.keys.first { fieldName ->
                                    fieldName.equals(couponCode, ignoreCase = true)
                                }
                                val fieldValue = docData[matchingFieldName]
                                // Amount rules: 5 stored as a Long gives 5.0, "3.5" gives 3.5, and
                                // "abc", true or null fall back to the 2.0 default.
                                val amount = when (fieldValue) {
                                    is Number -> fieldValue.toDouble()
                                    is String -> fieldValue.toDoubleOrNull() ?: 2.0
                                    else -> 2.0
                                }
                                android.util.Log.d("MicroInsuranceRepo", "Strategy 2: Found coupon as field ($matchingFieldName) in MicroInsurance/GeneratedCoupoun with amount: $amount")
                                // For key promo holding 5, the label is
                                // "MicroInsurance/GeneratedCoupoun.fieldName(promo):amount=5.0".
                                // It uses the stored key, not the code as typed.
                                Pair(generatedCoupounDocSnapshot, "MicroInsurance/GeneratedCoupoun.fieldName($matchingFieldName):amount=$amount")
                            }
                            else -> {
                                // Strategy 2b: Check if coupon code exists as a string value in any field
                                android.util.Log.d("MicroInsuranceRepo", "Strategy 2 Extended: Checking if coupon exists as string value in field")
                                // Only String values are compared, so a number equal to the code
                                // never matches. Keys of every form are scanned here, numeric ones
                                // included, and the first matching entry in map order is taken.
                                val matchingFieldForString = docData.entries.firstOrNull { (_, value) ->
                                    value is String && value.equals(couponCode, ignoreCase = true)
                                }

                                when {
                                    matchingFieldForString != null -> {
                                        android.util.Log.d("MicroInsuranceRepo", "Strategy 2 Extended: Found coupon as string value for field '${matchingFieldForString.key}' in MicroInsurance/GeneratedCoupoun")
                                        Pair(generatedCoupounDocSnapshot, "MicroInsurance/GeneratedCoupoun.fieldValue(${matchingFieldForString.key}=$couponCode)")
                                    }
                                    else -> {
                                        android.util.Log.d("MicroInsuranceRepo", "Strategy 2 Extended: Coupon not found as string value in MicroInsurance/GeneratedCoupoun")
                                        null
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        android.util.Log.d("MicroInsuranceRepo", "Strategy 2: MicroInsurance/GeneratedCoupoun exists but has no data")
                        null
                    }
                }
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not swallowed by the general catch below.
        throw e
    } catch (e: Exception) {
        android.util.Log.d("MicroInsuranceRepo", "Strategy 2 error: ${e.message}")
        null
    }
}
