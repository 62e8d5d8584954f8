package com.fenvimex.anle.data.repository

import android.util.Log
import com.fenvimex.anle.domain.model.GeneratedCoupon
import com.fenvimex.anle.domain.model.MicroInsurancePool
import com.fenvimex.anle.domain.model.MicroInsuranceScan
import com.fenvimex.anle.domain.repository.MicroInsuranceRepository
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import java.util.Date
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * File-private, so the helper in ProcessScanCodeOperations cannot use it.
 */
private const val TAG = "MicroInsuranceRepo"

class MicroInsuranceRepositoryImpl @Inject constructor(
    internal val firestore: FirebaseFirestore
) : MicroInsuranceRepository {

    companion object {
        private const val POOL_COLLECTION = "MicroInsurance"
        private const val POOL_DOCUMENT = "pool"
        private const val QR_URL_PREFIX = "https://coupon-scan.example/?"  // Expected HTTPS format
        private const val USED_COUPONS_COLLECTION = "UsedCoupoun"
        private const val USER_SCANS_COLLECTION = "Logs"
        private const val INITIAL_POOL_AMOUNT = 250000.0

        // Collections that contain valid coupon codes
        private const val GENERATED_COUPONS_COLLECTION = "GeneratedCoupoun"
    }

    private val validCouponCodeCache = mutableSetOf<String>()
    private var lastCacheUpdateTime: Long = 0
    private val CACHE_VALIDITY_MS = 60_000 // 1 minute cache validity

    // Custom exception for index errors
    class IndexNotCreatedException(message: String) : Exception(message)

    /**
     * Forces a refresh of the coupon code cache
     * This is useful when we want to ensure we have the latest set of codes
     *
     * @return Result containing Set of valid coupon codes
     */
    private suspend fun forceRefreshCouponCache(): Result<Set<String>> {
        Log.d("MicroInsuranceRepo", "Force refreshing coupon code cache from Firebase")
        lastCacheUpdateTime = 0 // Reset cache time to force refresh

        // Clear the existing cache
        validCouponCodeCache.clear()

        // Get fresh valid coupon codes
        return getValidCouponCodes(forceRefresh = true)
    }

    override suspend fun processScanCode(
        qrCode: String,
        userId: String,
        userMobile: String
    ): Result<MicroInsuranceScan> {
        return try {
            Log.d("MicroInsuranceRepo", "Processing scan code: $qrCode")

            // Validate QR code format and extract coupon code
            val couponCode = validateAndExtractCouponCode(qrCode)
            if (couponCode == null) {
                return Result.failure(IllegalArgumentException("Invalid QR code format. Expected format: $QR_URL_PREFIX<code>"))
            }

            Log.d("MicroInsuranceRepo", "Extracted coupon: $couponCode")

            // Always force refresh the cache to ensure we have the latest coupon data
            Log.d("MicroInsuranceRepo", "Forcing refresh of coupon cache before validating coupon")
            forceRefreshCouponCache()

            // Fast-path check - Check if this coupon has already been used
            if (isCouponAlreadyUsed(couponCode)) {
                Log.w("MicroInsuranceRepo", "Coupon has already been used (fast-path check): $couponCode")
                return Result.failure(IllegalArgumentException("This QR code has already been used"))
            }

            // Check if coupon exists - Use optimized approach to find coupon
            val couponResult = findCouponFast(couponCode)
            var secondAttempt: Result<Pair<DocumentSnapshot, String>> =
                Result.failure(IllegalArgumentException("Not attempted"))

            if (couponResult.isFailure) {
                Log.d("MicroInsuranceRepo", "Coupon not found on first attempt, refreshing cache and trying again")

                // Force refresh from Firestore and try once more
                forceRefreshCouponCache()

                secondAttempt = findCouponFast(couponCode)
                if (secondAttempt.isFailure) {
                    return Result.failure(secondAttempt.exceptionOrNull() ?: IllegalArgumentException("Could not find coupon $couponCode after multiple attempts"))
                }

                Log.d("MicroInsuranceRepo", "Coupon found on second attempt after cache refresh")
            }

            // Extract the found coupon data
            val (couponDoc, couponLocation) = (if (couponResult.isSuccess) couponResult else secondAttempt).getOrThrow()
            Log.d("MicroInsuranceRepo", "Found coupon at location: $couponLocation")

            // Get coupon amount from the document
            var couponAmount = 2.0 // Default fallback
            if (couponLocation.startsWith("MicroInsurance/GeneratedCoupoun.fieldName") && couponLocation.contains(":amount=")) {
                val amountStr = couponLocation.substringAfter(":amount=")
                amountStr.toDoubleOrNull()?.let { couponAmount = it }
            } else if (couponDoc.contains("amount")) {
                couponDoc.getDouble("amount")?.let { couponAmount = it }
            }
            Log.d("MicroInsuranceRepo", "Coupon amount: $couponAmount")

            // Get current pool amount
            Log.d("MicroInsuranceRepo", "Getting current pool amount")
            val poolAmount = getPoolAmount().getOrElse { INITIAL_POOL_AMOUNT }
            Log.d("MicroInsuranceRepo", "Current pool amount: $poolAmount")

            // Calculate user's contribution and percentage
            // Contribution = (position of this scan) * 2
            // For example: first scan = 2, second scan = 4, third scan = 6, etc.
            val previousScans = getUserScans(userId).getOrElse { emptyList() }
            val scanPosition = previousScans.size + 1  // Position of this scan (1-based)
            val contribution = scanPosition * 2.0  // 2 for first scan, 4 for second scan, etc.

            // Calculate percentage using the contribution amount
            val percentage = (contribution * 100) / poolAmount

            // Create scan record
            val scanId = UUID.randomUUID().toString()
            val scan = MicroInsuranceScan(
                scanId = scanId,
                userId = userId,
                userMobile = maskMobileNumber(userMobile),
                amount = couponAmount,  // This is the full coupon amount
                couponCode = couponCode,
                timestamp = Date(),
                poolAmountAtScan = poolAmount,
                percentage = percentage
            )

            // Claim the coupon in one transaction, so a second phone that passed the used-check
            // above before this scan's writes land finds it taken
            val claimed = firestore.runTransaction { transaction ->
                val usedRef = firestore.collection(USED_COUPONS_COLLECTION).document(couponCode)
                if (transaction.get(usedRef).exists()) false else { transaction.set(usedRef, mapOf("couponCode" to couponCode, "usedBy" to userId)); true }
            }.await()
            if (!claimed) return Result.failure(IllegalArgumentException("This QR code has already been used"))

            try {
                // Wait for the pool update, the coupon movement and the user log before saving the scan log
                coroutineScope {
                    // Coupon movement errors are handled inside moveCouponToUsedCollection
                    processScanCodeOperations(this@MicroInsuranceRepositoryImpl, couponAmount, couponCode, couponLocation, userId, userMobile)
                }

                // Save scan log regardless of coupon movement result
                firestore.collection(USER_SCANS_COLLECTION)
                    .document(userId)
                    .collection("scans")
                    .document(scanId)
                    .set(scan)
                    .await()

                Log.d("MicroInsuranceRepo", "Scan log saved to $USER_SCANS_COLLECTION/$userId/scans/$scanId")

                // Remove coupon from valid codes cache to prevent reuse
                validCouponCodeCache.remove(couponCode)

                Log.d("MicroInsuranceRepo", "Successfully processed scan: ${scan.scanId}, Amount: ${scan.amount}, Percentage: ${scan.percentage}%")
                Result.success(scan)
            } catch (e: Exception) {
                Log.e("MicroInsuranceRepo", "Error during Firestore operations: ${e.message}", e)
                Result.failure(IllegalArgumentException("Database error: ${e.message}"))
            }
        } catch (e: FirebaseFirestoreException) {
            Log.e("MicroInsuranceRepo", "Firebase error processing scan: ${e.message}", e)
            Result.failure(IllegalArgumentException("Firestore error: ${e.message}"))
        } catch (e: Exception) {
            Log.e("MicroInsuranceRepo", "Error processing scan: ${e.message}", e)
            Result.failure(IllegalArgumentException("Processing error: ${e.message}"))
        }
    }

    /**
     * Optimized method to quickly find a coupon in Firestore
     * Uses a parallel search approach to find the coupon as quickly as possible
     * @return Result<Pair<DocumentSnapshot, String>> The document and its location if found
     */
    private suspend fun findCouponFastLegacy(couponCode: String): Result<Pair<DocumentSnapshot, String>> {
        return try {
            Log.d("MicroInsuranceRepo", "Fast parallel search for coupon $couponCode")

            // Launch all search methods in parallel and take the first non-null result in order
            coroutineScope {
                // Define all our search strategies as async operations
                val firestoreQueryDeferred = async {
                    try {
                        val query = firestore.collection(GENERATED_COUPONS_COLLECTION)
                            .whereEqualTo("couponCode", couponCode)
                            .limit(1)
                            .get()
                            .await()

                        if (!query.isEmpty) {
                            val doc = query.documents[0]
                            Log.d("MicroInsuranceRepo", "Coupon found via query in GeneratedCoupoun collection")
                            Pair(doc, "GeneratedCoupoun")
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        Log.d("MicroInsuranceRepo", "Query search failed: ${e.message}")
                        null
                    }
                }

                val directDocDeferred = async {
                    try {
                        val doc = firestore.collection(GENERATED_COUPONS_COLLECTION)
                            .document(couponCode)
                            .get()
                            .await()

                        if (doc.exists()) {
                            Log.d("MicroInsuranceRepo", "Coupon found as document ID in GeneratedCoupoun collection")
                            Pair(doc, "GeneratedCoupoun")
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        Log.d("MicroInsuranceRepo", "Direct document search failed: ${e.message}")
                        null
                    }
                }

                val microInsuranceDocDeferred = async {
                    try {
                        val doc = firestore.collection("MicroInsurance")
                            .document(couponCode)
                            .get()
                            .await()

                        if (doc.exists()) {
                            Log.d("MicroInsuranceRepo", "Coupon found as document ID in MicroInsurance collection")
                            Pair(doc, "MicroInsurance")
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        Log.d("MicroInsuranceRepo", "MicroInsurance document search failed: ${e.message}")
                        null
                    }
                }

                val genCouponFieldDeferred = async {
                    try {
                        val genCouponDoc = firestore.collection("MicroInsurance")
                            .document("GeneratedCoupoun")
                            .get()
                            .await()

                        if (genCouponDoc.exists()) {
                            // Check as field name
                            if (genCouponDoc.contains(couponCode)) {
                                Log.d("MicroInsuranceRepo", "Coupon found as field name in GeneratedCoupoun document")
                                return@async Pair(genCouponDoc, "MicroInsurance/GeneratedCoupoun.fieldName")
                            }

                            // Check all fields for a value match
                            val data = genCouponDoc.data ?: return@async null
                            val fieldEntry = data.entries.find { entry ->
                                when (val value = entry.value) {
                                    is String -> value.equals(couponCode, ignoreCase = true)
                                    is Map<*, *> -> {
                                        (value.containsKey("couponCode") &&
                                                value["couponCode"].toString().equals(couponCode, ignoreCase = true)) ||
                                                (value.containsKey("code") &&
                                                        value["code"].toString().equals(couponCode, ignoreCase = true))
                                    }
                                    else -> false
                                }
                            }

                            fieldEntry?.let {
                                Log.d("MicroInsuranceRepo", "Coupon found in GeneratedCoupoun field: ${it.key}")
                                Pair(genCouponDoc, "MicroInsurance/GeneratedCoupoun.fieldValue(${it.key})")
                            }
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        Log.d("MicroInsuranceRepo", "GeneratedCoupoun field search failed: ${e.message}")
                        null
                    }
                }

                val anyFieldInGenCouponDeferred = async {
                    try {
                        val genCouponDoc = firestore.collection("MicroInsurance")
                            .document("GeneratedCoupoun")
                            .get()
                            .await()

                        if (genCouponDoc.exists()) {
                            val data = genCouponDoc.data ?: return@async null

                            // Look for any field that might contain our coupon code
                            data.forEach { (key, value) ->
                                if (value == couponCode) {
                                    Log.d("MicroInsuranceRepo", "Found coupon by comparing all field values: $key")
                                    return@async Pair(genCouponDoc, "MicroInsurance/GeneratedCoupoun.numericKey($key)")
                                }
                            }
                        }
                        null
                    } catch (e: Exception) {
                        Log.d("MicroInsuranceRepo", "Extended field search failed: ${e.message}")
                        null
                    }
                }

                // Await the search strategies in order and return the first non-null result
                for (deferred in listOf(
                    firestoreQueryDeferred,
                    directDocDeferred,
                    microInsuranceDocDeferred,
                    genCouponFieldDeferred,
                    anyFieldInGenCouponDeferred
                )) {
                    val result = deferred.await()
                    if (result != null) {
                        return@coroutineScope Result.success(result)
                    }
                }

                // If we get here, none of our searches found the coupon
                Result.failure(IllegalArgumentException("Coupon code $couponCode not found in any collection"))
            }
        } catch (e: Exception) {
            Log.e("MicroInsuranceRepo", "Error in fast coupon search: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Checks if a coupon code has already been used
     * Searches in all possible locations one after another
     *
     * @param couponCode The coupon code to check
     * @return Boolean indicating whether the coupon has already been used
     */
    internal suspend fun isCouponAlreadyUsed(couponCode: String): Boolean {
        try {
            Log.d("MicroInsuranceRepo", "Checking if coupon is already used: $couponCode")

            // Fast path check - most common location for used coupons
            val usedCouponDoc = firestore.collection(POOL_COLLECTION)
                .document("UsedCoupoun")
                .get()
                .await()

            if (usedCouponDoc.exists()) {
                // Check as direct field
                if (usedCouponDoc.contains(couponCode)) {
                    Log.d("MicroInsuranceRepo", "Coupon found as direct field in $POOL_COLLECTION/$USED_COUPONS_COLLECTION document")
                    return true
                }

                // Check all fields for matches
                val data = usedCouponDoc.data
                if (data != null) {
                    // Check field names (case insensitive)
                    val fieldNameMatch = data.keys.any { it.equals(couponCode, ignoreCase = true) }
                    if (fieldNameMatch) {
                        Log.d("MicroInsuranceRepo", "Coupon found as field name (case insensitive) in $POOL_COLLECTION/$USED_COUPONS_COLLECTION document")
                        return true
                    }

                    // Check field values
                    for (value in data.values) {
                        when (value) {
                            is Map<*, *> -> {
                                // Check nested couponCode fields
                                if (value.containsKey("couponCode") &&
                                    value["couponCode"].toString().equals(couponCode, ignoreCase = true)) {
                                    Log.d("MicroInsuranceRepo", "Coupon found as nested couponCode value in $POOL_COLLECTION/$USED_COUPONS_COLLECTION document")
                                    return true
                                }
                            }
                            is String -> {
                                // Check direct string values
                                if (value.equals(couponCode, ignoreCase = true)) {
                                    Log.d("MicroInsuranceRepo", "Coupon found as string value in $POOL_COLLECTION/$USED_COUPONS_COLLECTION document")
                                    return true
                                }
                            }
                        }
                    }
                }
            }

            // Check UsedCoupoun collection as document - fast lookup
            val usedDoc = firestore.collection(USED_COUPONS_COLLECTION)
                .document(couponCode)
                .get()
                .await()

            if (usedDoc.exists()) {
                Log.d("MicroInsuranceRepo", "Coupon found as document in $USED_COUPONS_COLLECTION collection")
                return true
            }

            // Check field in UsedCoupoun collection via query - still relatively fast
            val query = firestore.collection(USED_COUPONS_COLLECTION)
                .whereEqualTo("couponCode", couponCode)
                .get()
                .await()

            if (!query.isEmpty) {
                Log.d("MicroInsuranceRepo", "Coupon found via query in $USED_COUPONS_COLLECTION collection")
                return true
            }

            // Scan the entire UsedCoupoun collection for the coupon code
            val allUsedCouponsQuery = firestore.collection(USED_COUPONS_COLLECTION)
                .get()
                .await()

            for (doc in allUsedCouponsQuery.documents) {
                // Get the document data, skip if null
                val data = doc.data ?: continue

                // Check all field values for the coupon code
                for ((fieldName, value) in data) {
                    // Check direct string values
                    if (value is String && value.equals(couponCode, ignoreCase = true)) {
                        Log.d("MicroInsuranceRepo", "Coupon found as value for field '$fieldName' in $USED_COUPONS_COLLECTION/${doc.id} document")
                        return true
                    }

                    // Check nested couponCode fields
                    if (value is Map<*, *> && value.containsKey("couponCode") &&
                        value["couponCode"].toString().equals(couponCode, ignoreCase = true)) {
                        Log.d("MicroInsuranceRepo", "Coupon found as nested couponCode value in $USED_COUPONS_COLLECTION/${doc.id} document")
                        return true
                    }
                }
            }

            Log.d("MicroInsuranceRepo", "Coupon not found in any used coupons location, it's available: $couponCode")
            return false
        } catch (e: Exception) {
            Log.e("MicroInsuranceRepo", "Error checking if coupon is used: ${e.message}", e)
            throw e
        }
    }

    /**
     * Moves a coupon from its original location to the used coupons collection
     * with deletion in multiple locations to ensure it's deleted
     */
    internal suspend fun moveCouponToUsedCollection(
        couponCode: String,
        couponLocation: String,
        amount: Double,
        userId: String
    ) {
        try {
            Log.d("MicroInsuranceRepo", "Moving coupon $couponCode to used collection (from $couponLocation)")

            // Create data for used coupons collection
            val usedCouponData = mapOf(
                "amount" to amount,
                "isUsed" to true,
                "usedBy" to userId,
                "usedAt" to Timestamp(Date())
            )

            // 1. Create or update coupon in the used coupons collection
            try {
                // 1.1 Update the coupon field in MicroInsurance/UsedCoupoun document
                Log.d("MicroInsuranceRepo", "Creating/updating coupon field in MicroInsurance/UsedCoupoun document")

                val usedCouponDocRef = firestore.collection(POOL_COLLECTION).document("UsedCoupoun")
                val usedCouponDoc = usedCouponDocRef.get().await()

                if (usedCouponDoc.exists()) {
                    // Update existing document
                    usedCouponDocRef.update(mapOf(couponCode to usedCouponData)).await()
                } else {
                    // Create document if it doesn't exist yet
                    Log.d("MicroInsuranceRepo", "UsedCoupoun document doesn't exist, creating it")
                    usedCouponDocRef.set(mapOf(couponCode to usedCouponData)).await()
                }

                Log.d("MicroInsuranceRepo", "Successfully marked coupon as used in MicroInsurance/UsedCoupoun document")
            } catch (e: Exception) {
                Log.e("MicroInsuranceRepo", "Error updating MicroInsurance/UsedCoupoun document: ${e.message}", e)
            }

            // 1.2 Also create standalone document in UsedCoupoun collection
            try {
                Log.d("MicroInsuranceRepo", "Creating standalone document in $USED_COUPONS_COLLECTION collection: $couponCode")

                firestore.collection(USED_COUPONS_COLLECTION)
                    .document(couponCode)
                    .set(GeneratedCoupon(
                        couponCode = couponCode,
                        amount = amount,
                        isUsed = true,
                        usedBy = userId,
                        usedAt = Date()
                    ))
                    .await()

                Log.d("MicroInsuranceRepo", "Successfully created standalone document in $USED_COUPONS_COLLECTION collection")
            } catch (e: Exception) {
                Log.e("MicroInsuranceRepo", "Error creating standalone $USED_COUPONS_COLLECTION document: ${e.message}", e)
            }

            // 2. Delete from original location with special handling for each type
            var deleted = false

            try {
                when {
                    // Type 1: Regular GeneratedCoupoun collection document
                    couponLocation.startsWith("${GENERATED_COUPONS_COLLECTION}/${couponCode}") -> {
                        Log.d("MicroInsuranceRepo", "Deleting coupon from $GENERATED_COUPONS_COLLECTION collection")
                        firestore.collection(GENERATED_COUPONS_COLLECTION)
                            .document(couponCode)
                            .delete()
                            .await()
                        Log.d("MicroInsuranceRepo", "Successfully deleted coupon from $GENERATED_COUPONS_COLLECTION collection")
                        deleted = true
                    }

                    // Type 2: MicroInsurance/GeneratedCoupoun field name
                    couponLocation.startsWith("MicroInsurance/$GENERATED_COUPONS_COLLECTION.fieldName") -> {
                        val fieldName = if (couponLocation.contains("fieldName(")) {
                            val startIndex = couponLocation.indexOf("fieldName(") + 10
                            val endIndex = couponLocation.indexOf(")", startIndex)
                            if (endIndex > startIndex) {
                                couponLocation.substring(startIndex, endIndex)
                            } else {
                                couponCode // Fallback if can't extract
                            }
                        } else {
                            couponCode // Fallback
                        }
                        Log.d("MicroInsuranceRepo", "Deleting coupon field $fieldName from MicroInsurance/GeneratedCoupoun document")

                        firestore.collection(POOL_COLLECTION)
                            .document("GeneratedCoupoun")
                            .update(mapOf(fieldName to FieldValue.delete()))
                            .await()

                        Log.d("MicroInsuranceRepo", "Successfully deleted coupon field from MicroInsurance/GeneratedCoupoun document")
                        deleted = true
                    }

                    // Type 3: MicroInsurance/GeneratedCoupoun fieldValue
                    couponLocation.startsWith("MicroInsurance/$GENERATED_COUPONS_COLLECTION.fieldValue") -> {
                        val fieldName = if (couponLocation.contains("fieldValue(")) {
                            val startIndex = couponLocation.indexOf("fieldValue(") + 11
                            val endIndex = couponLocation.indexOf("=", startIndex)
                            if (endIndex > startIndex) {
                                couponLocation.substring(startIndex, endIndex)
                            } else {
                                null
                            }
                        } else {
                            null
                        }

                        if (fieldName != null) {
                            Log.d("MicroInsuranceRepo", "Deleting field $fieldName that contained coupon as value from MicroInsurance/GeneratedCoupoun document")

                            firestore.collection(POOL_COLLECTION)
                                .document("GeneratedCoupoun")
                                .update(mapOf(fieldName to FieldValue.delete()))
                                .await()

                            Log.d("MicroInsuranceRepo", "Successfully deleted field containing coupon from MicroInsurance/GeneratedCoupoun document")
                            deleted = true
                        } else {
                            Log.e("MicroInsuranceRepo", "Could not extract field name from location: $couponLocation")
                        }
                    }

                    // Type 4: MicroInsurance/GeneratedCoupoun numericKey
                    couponLocation.startsWith("MicroInsurance/$GENERATED_COUPONS_COLLECTION.numericKey") -> {
                        val numericKey = if (couponLocation.contains("numericKey(")) {
                            val startIndex = couponLocation.indexOf("numericKey(") + 11
                            val endIndex = couponLocation.indexOf("=", startIndex)
                            if (endIndex > startIndex) {
                                couponLocation.substring(startIndex, endIndex)
                            } else {
                                null
                            }
                        } else {
                            null
                        }

                        if (numericKey != null) {
                            Log.d("MicroInsuranceRepo", "Deleting numeric key field '$numericKey' that contained coupon as value from MicroInsurance/GeneratedCoupoun document")

                            firestore.collection(POOL_COLLECTION)
                                .document("GeneratedCoupoun")
                                .update(mapOf(numericKey to FieldValue.delete()))
                                .await()

                            Log.d("MicroInsuranceRepo", "Successfully deleted numeric key field containing coupon from MicroInsurance/GeneratedCoupoun document")
                            deleted = true
                        } else {
                            Log.e("MicroInsuranceRepo", "Could not extract numeric key from location: $couponLocation")
                        }
                    }

                    // Type 5: Direct MicroInsurance collection document
                    couponLocation.startsWith("${POOL_COLLECTION}/${couponCode}") -> {
                        Log.d("MicroInsuranceRepo", "Deleting coupon document from $POOL_COLLECTION collection")

                        firestore.collection(POOL_COLLECTION)
                            .document(couponCode)
                            .delete()
                            .await()

                        Log.d("MicroInsuranceRepo", "Successfully deleted coupon document from $POOL_COLLECTION collection")
                        deleted = true
                    }

                    // If location is unknown format but we have coupon location
                    else -> {
                        Log.w("MicroInsuranceRepo", "Unknown coupon location format: $couponLocation. Will attempt fallback deletion strategies.")
                    }
                }
            } catch (e: Exception) {
                Log.e("MicroInsuranceRepo", "Error during targeted deletion: ${e.message}", e)
            }

            // If targeted deletion failed, try multiple fallback strategies
            if (!deleted) {
                Log.d("MicroInsuranceRepo", "Targeted deletion failed or unknown location. Attempting fallback deletion strategies.")

                // Fallback 1: Try direct GeneratedCoupoun collection document deletion
                try {
                    Log.d("MicroInsuranceRepo", "Fallback 1: Trying direct deletion from $GENERATED_COUPONS_COLLECTION collection")
                    firestore.collection(GENERATED_COUPONS_COLLECTION)
                        .document(couponCode)
                        .delete()
                        .await()
                    Log.d("MicroInsuranceRepo", "Fallback 1: Successfully deleted coupon document from $GENERATED_COUPONS_COLLECTION collection")
                    deleted = true
                } catch (e: Exception) {
                    Log.d("MicroInsuranceRepo", "Fallback 1: Could not delete from $GENERATED_COUPONS_COLLECTION collection: ${e.message}")
                }

                // Fallback 2: Try to find and delete from MicroInsurance/GeneratedCoupoun document
                if (!deleted) {
                    try {
                        Log.d("MicroInsuranceRepo", "Fallback 2: Trying as field in MicroInsurance/GeneratedCoupoun document")
                        val genCouponDoc = firestore.collection(POOL_COLLECTION)
                            .document("GeneratedCoupoun")
                            .get()
                            .await()

                        if (genCouponDoc.exists() && genCouponDoc.data != null) {
                            val data = genCouponDoc.data!!

                            // Option 2.1: Check if coupon code exists as a direct field name
                            if (data.containsKey(couponCode)) {
                                firestore.collection(POOL_COLLECTION)
                                    .document("GeneratedCoupoun")
                                    .update(mapOf(couponCode to FieldValue.delete()))
                                    .await()

                                Log.d("MicroInsuranceRepo", "Fallback 2: Deleted coupon as field name from MicroInsurance/GeneratedCoupoun")
                                deleted = true
                            }
                            // Option 2.2: Check if any field has this code as its value
                            else {
                                val fieldEntry = data.entries.find { it.value == couponCode }
                                if (fieldEntry != null) {
                                    firestore.collection(POOL_COLLECTION)
                                        .document("GeneratedCoupoun")
                                        .update(mapOf(fieldEntry.key to FieldValue.delete()))
                                        .await()

                                    Log.d("MicroInsuranceRepo", "Fallback 2: Deleted field '${fieldEntry.key}' containing coupon from MicroInsurance/GeneratedCoupoun")
                                    deleted = true
                                } else {
                                    Log.w("MicroInsuranceRepo", "Fallback 2: Could not find coupon in MicroInsurance/GeneratedCoupoun document")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MicroInsuranceRepo", "Fallback 2: Error during fallback deletion: ${e.message}", e)
                    }
                }

                // Fallback 3: Try searching for any field with a numeric key
                if (!deleted) {
                    try {
                        Log.d("MicroInsuranceRepo", "Fallback 3: Checking all numeric fields in MicroInsurance/GeneratedCoupoun for coupon as value")
                        val genCouponDoc = firestore.collection(POOL_COLLECTION)
                            .document("GeneratedCoupoun")
                            .get()
                            .await()

                        if (genCouponDoc.exists() && genCouponDoc.data != null) {
                            val data = genCouponDoc.data!!

                            // Find any numeric key field with our coupon as value (case insensitive)
                            val numericFieldEntry = data.entries.find { entry ->
                                val value = entry.value
                                entry.key.toIntOrNull() != null && value is String &&
                                        value.equals(couponCode, ignoreCase = true)
                            }

                            if (numericFieldEntry != null) {
                                firestore.collection(POOL_COLLECTION)
                                    .document("GeneratedCoupoun")
                                    .update(mapOf(numericFieldEntry.key to FieldValue.delete()))
                                    .await()

                                Log.d("MicroInsuranceRepo", "Fallback 3: Deleted numeric field '${numericFieldEntry.key}' containing coupon from MicroInsurance/GeneratedCoupoun")
                                deleted = true
                            } else {
                                Log.w("MicroInsuranceRepo", "Fallback 3: Could not find coupon in any numeric field of MicroInsurance/GeneratedCoupoun")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MicroInsuranceRepo", "Fallback 3: Error during numeric field fallback deletion: ${e.message}", e)
                    }
                }
            }

            // Always remove from cache regardless of deletion success
            validCouponCodeCache.remove(couponCode)
            Log.d("MicroInsuranceRepo", "Removed coupon from valid codes cache")

            if (deleted) {
                Log.d("MicroInsuranceRepo", "Successfully moved coupon $couponCode to used collection")
            } else {
                Log.w("MicroInsuranceRepo", "Could not delete coupon from original location, but it has been marked as used")
            }
        } catch (e: Exception) {
            Log.e("MicroInsuranceRepo", "Error during coupon movement: ${e.message}", e)
            // Error is caught and logged here, preventing it from propagating up
        }
    }

    /**
     * Validates and extracts the coupon code from a QR code string
     * Allows multiple coupon formats:
     * 1. Standard AN...LE format alphanumeric
     * 2. Pure alphabetic or alphanumeric codes - will only match exact coupons from database
     * @return The extracted and validated coupon code or null if invalid
     */
    private fun validateAndExtractCouponCode(qrCode: String): String? {
        Log.d("MicroInsuranceRepo", "Validating QR code: $qrCode")

        // Check for @http:// format
        if (qrCode.startsWith("@http://") && qrCode.contains("coupon-scan.example/?")) {
            // Extract the code after the "?" character even in @http format
            val code = qrCode.substringAfter("?")
            Log.d("MicroInsuranceRepo", "Extracted from @http URL: $code")
            if (isCouponCodeValid(code)) {
                Log.d("MicroInsuranceRepo", "Valid coupon code found in @http URL parameter: $code")
                return code
            }
        }

        // Check for normal http:// format
        if (qrCode.startsWith("http://") && qrCode.contains("coupon-scan.example/?")) {
            val code = qrCode.substringAfter("?")
            Log.d("MicroInsuranceRepo", "Extracted from HTTP URL: $code")
            if (isCouponCodeValid(code)) {
                Log.d("MicroInsuranceRepo", "Valid coupon code found in HTTP URL parameter: $code")
                return code
            }
        }

        // Check for https:// format (current expected format)
        if (qrCode.startsWith(QR_URL_PREFIX)) {
            // Extract the code after the "?" character
            val code = qrCode.substringAfter("?")
            Log.d("MicroInsuranceRepo", "Extracted from HTTPS URL: $code")
            if (isCouponCodeValid(code)) {
                Log.d("MicroInsuranceRepo", "Valid coupon code found in URL parameter: $code")
                return code
            }
        } else {
            // Not a URL - check if it's a direct coupon code or text containing one
            Log.d("MicroInsuranceRepo", "QR code doesn't start with expected HTTPS URL prefix: $QR_URL_PREFIX")

            // Check if it's a pure code (no URL format required)
            if (isCouponCodeValid(qrCode)) {
                Log.d("MicroInsuranceRepo", "Direct coupon code format matched: $qrCode")
                return qrCode
            }

            // Try to extract coupon code with regex from text
            val alphanumericRegex = Regex("(AN[A-Z0-9]{12}LE)")
            val matchResult = alphanumericRegex.find(qrCode)

            if (matchResult != null) {
                val extractedCode = matchResult.groupValues[1]
                if (isCouponCodeValid(extractedCode)) {
                    Log.d("MicroInsuranceRepo", "Regex extraction matched valid code: $extractedCode")
                    return extractedCode
                }
            }

            Log.w("MicroInsuranceRepo", "No valid coupon code format found in text: $qrCode")
            return null
        }

        // If we reached here, it's likely not a valid QR code
        Log.w("MicroInsuranceRepo", "No valid coupon code format found in QR: $qrCode")
        return null
    }

    /**
     * Validates a coupon code format
     * Supports three types of codes:
     * 1. Standard format: AN + 12 alphanumeric chars + LE (uppercase only)
     * 2. Pure alphabetic codes - will only match exact coupons from database
     * 3. Alphanumeric codes (no special characters) - will only match exact coupons from database
     * @param code The code to validate
     * @return True if valid format, false otherwise
     */
    private fun isCouponCodeValid(code: String): Boolean {
        // Standard AN...LE format regex
        // This regex ensures the format starts with "AN", followed by 12 alphanumeric characters,
        // and ends with "LE", with no extra characters before or after
        val standardRegex = Regex("^AN[A-Z0-9]{12}LE$") // Uppercase alphanumeric characters only

        // Pure alphabetic regex - codes containing only letters (1-10 chars)
        val alphabeticRegex = Regex("^[A-Za-z]{1,10}$")

        // Pure alphanumeric regex - no special characters, just alphanumeric (1-20 chars)
        val alphanumericRegex = Regex("^[A-Za-z0-9]{1,20}$")

        // Check if code matches any of the valid formats
        val isStandardFormat = standardRegex.matches(code)
        val isAlphabeticFormat = alphabeticRegex.matches(code)

        if (isStandardFormat) {
            Log.d("MicroInsuranceRepo", "Coupon code '$code' matched standard AN...LE format")
            return true
        }

        if (isAlphabeticFormat) {
            Log.d("MicroInsuranceRepo", "Coupon code '$code' matched pure alphabetic format")
            return true
        }

        // Also allow other alphanumeric formats that might be valid
        // as long as they're at least 2 characters long
        if (code.length >= 2 && alphanumericRegex.matches(code)) {
            Log.d("MicroInsuranceRepo", "Coupon code '$code' matched alphanumeric format - will require explicit match in database")
            return true
        }

        Log.d("MicroInsuranceRepo", "Coupon code '$code' did not match any valid format")
        return false
    }

    override suspend fun getPoolAmount(): Result<Double> {
        return try {
            val poolDoc = firestore.collection(POOL_COLLECTION).document(POOL_DOCUMENT).get().await()
            if (poolDoc.exists()) {
                val pool = poolDoc.toObject(MicroInsurancePool::class.java)
                val amount = pool?.totalAmount ?: INITIAL_POOL_AMOUNT
                Log.d("MicroInsuranceRepo", "Current pool amount: $amount")
                Result.success(amount)
            } else {
                // Pool doc doesn't exist, create it as part of retrieval
                Log.d("MicroInsuranceRepo", "Pool document doesn't exist, creating with initial amount: $INITIAL_POOL_AMOUNT")
                val initialPool = MicroInsurancePool()
                firestore.collection(POOL_COLLECTION).document(POOL_DOCUMENT).set(initialPool).await()
                Result.success(INITIAL_POOL_AMOUNT)
            }
        } catch (e: Exception) {
            Log.e("MicroInsuranceRepo", "Error getting pool amount: ${e.message}", e)
            Result.failure(e)
        }
    }

    override suspend fun getUserScans(userId: String): Result<List<MicroInsuranceScan>> {
        return try {
            Log.d("MicroInsuranceRepo", "Getting user scans for userId: $userId")

            // Get the user's scans collection from the Logs collection
            val scansSnapshot = firestore.collection(USER_SCANS_COLLECTION)
                .document(userId)
                .collection("scans")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .await()

            // Map the documents to MicroInsuranceScan objects
            val scans = scansSnapshot.documents.mapNotNull {
                it.toObject(MicroInsuranceScan::class.java)
            }

            Log.d("MicroInsuranceRepo", "Found ${scans.size} scans for user $userId")
            Result.success(scans)
        } catch (e: FirebaseFirestoreException) {
            Log.e("MicroInsuranceRepo", "Firebase error getting user scans: ${e.message}", e)
            if (e.message?.contains("FAILED_PRECONDITION") == true &&
                e.message?.contains("requires an index") == true) {
                // Return a specific exception that the UI can detect and handle
                Result.failure(IndexNotCreatedException(e.message ?: "Index required for this query"))
            } else {
                Result.failure(e)
            }
        } catch (e: Exception) {
            Log.e("MicroInsuranceRepo", "Error getting user scans: ${e.message}", e)
            Result.failure(e)
        }
    }

    override suspend fun getRecentCommunityScans(limit: Int): Result<List<MicroInsuranceScan>> {
        return try {
            Log.d("MicroInsuranceRepo", "Getting recent community scans, limit: $limit")

            // First get all user documents from the Logs collection
            val userDocsSnapshot = firestore.collection(USER_SCANS_COLLECTION)
                .get()
                .await()

            // Then for each user, get their scans (we'll limit each user to avoid excessive reads)
            val allScans = mutableListOf<MicroInsuranceScan>()

            for (userDoc in userDocsSnapshot.documents) {
                val userId = userDoc.id
                val userScansSnapshot = firestore.collection(USER_SCANS_COLLECTION)
                    .document(userId)
                    .collection("scans")
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(limit.toLong())  // Limit how many we get per user
                    .get()
                    .await()

                val userScans = userScansSnapshot.documents.mapNotNull {
                    it.toObject(MicroInsuranceScan::class.java)
                }

                allScans.addAll(userScans)
            }

            // Sort all the collected scans by timestamp (most recent first)
            val recentScans = allScans.sortedByDescending { it.timestamp }.take(limit)
            Log.d("MicroInsuranceRepo", "Found ${recentScans.size} community scans after querying user subcollections")

            Result.success(recentScans)
        } catch (e: FirebaseFirestoreException) {
            Log.e("MicroInsuranceRepo", "Firebase error getting community scans: ${e.message}", e)
            if (e.message?.contains("FAILED_PRECONDITION") == true &&
                e.message?.contains("requires an index") == true) {
                // Return a specific exception that the UI can detect and handle
                Result.failure(IndexNotCreatedException(e.message ?: "Index required for this query"))
            } else {
                Result.failure(e)
            }
        } catch (e: Exception) {
            Log.e("MicroInsuranceRepo", "Error getting community scans: ${e.message}", e)
            Result.failure(e)
        }
    }

    override suspend fun getUserTotalPercentage(userId: String): Result<Double> {
        return try {
            Log.d("MicroInsuranceRepo", "Calculating total percentage for userId: $userId")

            // Get all scans for this user from the Logs collection
            val scansSnapshot = firestore.collection(USER_SCANS_COLLECTION)
                .document(userId)
                .collection("scans")
                .get()
                .await()

            // Then calculate the total percentage client-side
            val percentages = scansSnapshot.documents.map {
                val scan = it.toObject(MicroInsuranceScan::class.java)
                scan?.percentage ?: 0.0
            }

            val totalPercentage = percentages.sum()
            Log.d("MicroInsuranceRepo", "Total percentage for user $userId: $totalPercentage")

            Result.success(totalPercentage)
        } catch (e: Exception) {
            Log.e("MicroInsuranceRepo", "Error calculating user percentage: ${e.message}", e)
            Result.failure(e)
        }
    }

    override fun observeRecentCommunityScans(limit: Int): Flow<List<MicroInsuranceScan>> = callbackFlow {
        Log.d("MicroInsuranceRepo", "Starting observation of recent community scans, limit: $limit")

        // Since real-time updates across all users' logs isn't directly possible with the hierarchical structure,
        // we'll poll the collections at regular intervals
        val job = launch {
            while (true) {
                try {
                    val userDocsSnapshot = firestore.collection(USER_SCANS_COLLECTION)
                        .get()
                        .await()

                    val allScans = mutableListOf<MicroInsuranceScan>()

                    for (userDoc in userDocsSnapshot.documents) {
                        val userId = userDoc.id
                        val userScansSnapshot = firestore.collection(USER_SCANS_COLLECTION)
                            .document(userId)
                            .collection("scans")
                            .orderBy("timestamp", Query.Direction.DESCENDING)
                            .limit(limit.toLong())  // Limit per user
                            .get()
                            .await()

                        val userScans = userScansSnapshot.documents.mapNotNull {
                            it.toObject(MicroInsuranceScan::class.java)
                        }

                        allScans.addAll(userScans)
                    }

                    // Sort by timestamp (most recent first) and limit
                    val recentScans = allScans.sortedByDescending { it.timestamp }.take(limit)
                    trySend(recentScans)

                } catch (e: Exception) {
                    Log.e("MicroInsuranceRepo", "Error getting community scans in observer: ${e.message}", e)
                }

                // Poll every 10 seconds
                delay(10_000)
            }
        }

        awaitClose {
            Log.d("MicroInsuranceRepo", "Stopping observation of community scans")
            job.cancel()
        }
    }

    override fun observePoolAmount(): Flow<Double> = callbackFlow {
        Log.d("MicroInsuranceRepo", "Starting observation of pool amount")
        val subscription = firestore.collection(POOL_COLLECTION).document(POOL_DOCUMENT)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.e("MicroInsuranceRepo", "Error observing pool amount: ${e.message}", e)
                    close(e)
                    return@addSnapshotListener
                }

                val amount = if (snapshot != null && snapshot.exists()) {
                    val pool = snapshot.toObject(MicroInsurancePool::class.java)
                    val poolAmount = pool?.totalAmount ?: INITIAL_POOL_AMOUNT
                    Log.d("MicroInsuranceRepo", "Pool amount updated: $poolAmount")
                    poolAmount
                } else {
                    Log.d("MicroInsuranceRepo", "Pool document doesn't exist, using initial amount: $INITIAL_POOL_AMOUNT")
                    INITIAL_POOL_AMOUNT
                }
                trySend(amount)
            }

        awaitClose {
            Log.d("MicroInsuranceRepo", "Stopping observation of pool amount")
            subscription.remove()
        }
    }

    /**
     * Masks a mobile number by replacing everything except the last 4 characters with "***"
     *
     * @param mobile The mobile number to be masked
     * @return The masked mobile number (e.g., 9876543210 becomes ***3210)
     */
    internal fun maskMobileNumber(mobile: String): String {
        if (mobile.length <= 4) {
            return mobile // Don't mask very short numbers
        }

        // Keep only the last 4 digits visible
        val lastFourDigits = mobile.takeLast(4)
        val maskedPrefix = "***"

        return "$maskedPrefix$lastFourDigits"
    }

    override suspend fun getValidCouponCodes(forceRefresh: Boolean): Result<Set<String>> {
        val currentTime = System.currentTimeMillis()

        // Return cached codes if they were updated recently
        if (!forceRefresh && validCouponCodeCache.isNotEmpty() &&
            (currentTime - lastCacheUpdateTime) < CACHE_VALIDITY_MS) {
            Log.d("MicroInsuranceRepo", "Using cached coupon codes (${validCouponCodeCache.size} items)")
            return Result.success(validCouponCodeCache.toSet())
        }

        Log.d("MicroInsuranceRepo", "Fetching valid coupon codes from Firestore" + (if (forceRefresh) " (forced refresh)" else ""))
        val validCodes = mutableSetOf<String>()

        try {
            // The MicroInsurance/GeneratedCoupoun document contains a map like:
            // {"1": "<code>", "2": "<code>", ...} and possibly other formats

            // Step 1: Get the main MicroInsurance/GeneratedCoupoun document
            val docInGenCoupoun = firestore.collection(POOL_COLLECTION)
                .document("GeneratedCoupoun")
                .get()
                .await()

            if (docInGenCoupoun.exists() && docInGenCoupoun.data != null) {
                val docData = docInGenCoupoun.data!!

                // Method 1: Extract field keys as codes
                // This assumes the coupon codes are stored directly as field keys in the document
                val fieldKeys = docData.keys
                validCodes.addAll(fieldKeys)
                Log.d("MicroInsuranceRepo", "Found ${fieldKeys.size} field keys in $POOL_COLLECTION/GeneratedCoupoun")

                // Method 2: Check if values contain coupon codes
                // This assumes some values in the document might be coupon codes
                docData.entries.forEach { entry ->
                    if (entry.value is String) {
                        val valueStr = entry.value as String
                        // If value looks like a coupon code (matches our pattern), add it
                        if (isCouponCodeValid(valueStr)) {
                            validCodes.add(valueStr)
                            Log.d("MicroInsuranceRepo", "Found valid coupon code as string value: $valueStr (in field: ${entry.key})")
                        }
                    }
                }

                Log.d("MicroInsuranceRepo", "Found ${validCodes.size} total coupon codes (keys + values) in $POOL_COLLECTION/GeneratedCoupoun")
            }

            // Step 2: Also search the standalone GeneratedCoupoun collection
            // (This is a backup in case the codes are also saved as individual docs)
            val genCoupounQuery = firestore.collection(GENERATED_COUPONS_COLLECTION).get().await()
            if (!genCoupounQuery.isEmpty) {
                genCoupounQuery.documents.forEach { doc ->
                    validCodes.add(doc.id) // Coupon code may be the document ID

                    // Also check if the document contains a couponCode field
                    doc.getString("couponCode")?.let { code ->
                        if (code.isNotEmpty()) validCodes.add(code)
                    }
                }
                Log.d("MicroInsuranceRepo", "Found ${genCoupounQuery.size()} coupon codes as documents in $GENERATED_COUPONS_COLLECTION collection")
            }

            // Step 3: Also check any unused coupons from MicroInsurance collection
            // (Catches any individual coupon docs that might exist)
            val microInsuranceQuery = firestore.collection(POOL_COLLECTION)
                .whereEqualTo("isUsed", false)
                .get()
                .await()

            if (!microInsuranceQuery.isEmpty) {
                microInsuranceQuery.documents.forEach { doc ->
                    validCodes.add(doc.id)

                    // Also check if the document contains a couponCode field
                    doc.getString("couponCode")?.let { code ->
                        if (code.isNotEmpty()) validCodes.add(code)
                    }
                }
                Log.d("MicroInsuranceRepo", "Found ${microInsuranceQuery.size()} coupon codes as documents in $POOL_COLLECTION collection")
            }

            // For debugging - log a sample of some codes we found
            val sampleSize = 10
            val sampleCodes = validCodes.take(sampleSize).joinToString(", ")
            Log.d("MicroInsuranceRepo", "Sample of valid coupon codes found: $sampleCodes${if (validCodes.size > sampleSize) "..." else ""}")

            // Update the cache
            validCouponCodeCache.clear()
            validCouponCodeCache.addAll(validCodes)
            lastCacheUpdateTime = currentTime

            Log.d("MicroInsuranceRepo", "Total valid coupon codes found: ${validCodes.size}")
            return Result.success(validCodes)
        } catch (e: Exception) {
            Log.e("MicroInsuranceRepo", "Error fetching valid coupon codes: ${e.message}", e)

            // Return cached data on error if available, otherwise propagate the error
            return if (!forceRefresh && validCouponCodeCache.isNotEmpty()) {
                Log.d("MicroInsuranceRepo", "Returning expired cache due to error")
                Result.success(validCouponCodeCache.toSet())
            } else {
                Result.failure(e)
            }
        }
    }
}
