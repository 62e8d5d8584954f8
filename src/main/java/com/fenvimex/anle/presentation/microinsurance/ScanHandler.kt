package com.fenvimex.anle.presentation.microinsurance

import android.content.Context
import android.util.Log
import com.fenvimex.anle.domain.model.MicroInsuranceScan
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ScanHandler(private val context: Context) {
    private val db = FirebaseFirestore.getInstance()
    private val logsCollection = db.collection("Logs")
    private val TAG = "ScanHandler"

    companion object {
        // QR Code format constants
        const val FENVIMEX_MICRO_INSURANCE_PREFIX = "FENVIMEX_MICRO_INSURANCE:"

        // Cache for recently scanned codes to prevent duplicates; scans on the IO pool share it
        private val lastScanTimes = ConcurrentHashMap<String, Long>()
        private const val SCAN_COOLDOWN_MILLIS = 5000 // 5 seconds
    }

    suspend fun processQRCode(
        rawValue: String,
        userId: String,
        userMobile: String
    ): Result<MicroInsuranceScan> = withContext(Dispatchers.IO) {
        return@withContext try {
            // Basic validation
            if (!rawValue.startsWith(FENVIMEX_MICRO_INSURANCE_PREFIX)) {
                return@withContext Result.failure(IllegalArgumentException("Invalid QR code format. This is not a micro-insurance QR code."))
            }

            // Extract data from QR code
            val dataString = rawValue.substring(FENVIMEX_MICRO_INSURANCE_PREFIX.length)
            val parts = dataString.split(":")

            if (parts.size < 2) {
                return@withContext Result.failure(IllegalArgumentException("Invalid QR code format. Missing required data."))
            }

            val amount = parts[0].toDoubleOrNull()?.takeIf { it > 0 && it.isFinite() } ?: return@withContext Result.failure(
                IllegalArgumentException("Invalid amount in QR code.")
            )
            val qrId = parts[1]

            // Check if this QR code has been scanned recently (within cooldown period)
            val currentTime = System.currentTimeMillis()
            val lastScanTime = lastScanTimes[qrId] ?: 0
            if (currentTime - lastScanTime < SCAN_COOLDOWN_MILLIS) {
                return@withContext Result.failure(
                    IllegalStateException("This QR code was recently scanned. Please wait a moment before scanning again.")
                )
            }

            // Check if this QR code has already been used in Firestore
            val existingScanQuery = logsCollection
                .whereEqualTo("couponCode", qrId)
                .get()
                .await()

            if (!existingScanQuery.isEmpty) {
                return@withContext Result.failure(
                    IllegalStateException("This QR code has already been scanned.")
                )
            }

            // Calculate percentage based on pool amount
            val poolSnapshot = logsCollection.get().await()
            val poolAmount = poolSnapshot.documents.sumOf {
                it.getDouble("amount") ?: 0.0
            }

            val percentage = if (poolAmount > 0) {
                (amount / poolAmount) * 100
            } else {
                100.0
            }

            // Create and save scan data
            val timestamp = Timestamp.now()
            // One id per code, so the transaction below finds a second scan of the same code
            val scanId = UUID.nameUUIDFromBytes(qrId.toByteArray()).toString()

            val scanData = MicroInsuranceScan(
                scanId = scanId,
                userId = userId,
                userMobile = maskMobileNumber(userMobile),
                amount = amount,
                couponCode = qrId,
                timestamp = timestamp.toDate(),
                poolAmountAtScan = poolAmount,
                percentage = percentage
            )

            // Save to Firestore, unless another scan of this code has landed since the check above
            db.runTransaction { transaction ->
                val scanRef = logsCollection.document(scanId)
                if (transaction.get(scanRef).exists()) throw IllegalStateException("This QR code has already been scanned.")
                transaction.set(scanRef, scanData)
            }.await()

            // Update cache
            lastScanTimes[qrId] = currentTime

            Log.d(TAG, "Scan successful: Amount=$amount, Percentage=$percentage")
            Result.success(scanData)

        } catch (e: Exception) {
            Log.e(TAG, "Error processing QR code", e)
            Result.failure(e)
        }
    }

    private fun maskMobileNumber(mobile: String): String {
        return if (mobile.length > 4) {
            "XXXX" + mobile.substring(mobile.length - 4)
        } else {
            "XXXX"
        }
    }

    // Call this method to clear scan cache when needed
    fun clearCache() {
        lastScanTimes.clear()
    }
}
