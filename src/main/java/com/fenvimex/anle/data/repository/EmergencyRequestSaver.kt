package com.fenvimex.anle.data.repository

import android.util.Log
import com.fenvimex.anle.domain.model.EmergencyRequest
import kotlinx.coroutines.tasks.await
import java.util.UUID

class EmergencyRequestSaver(
    private val repository: EmergencyRepositoryImpl,
    private val request: EmergencyRequest
) {
    suspend operator fun invoke(): Result<String> {
        return try {

            // A blank ID gets a random UUID, and both writes use this same ID.
            val requestId = request.requestId.ifEmpty { UUID.randomUUID().toString() }
            val finalRequest = request.copy(requestId = requestId)


            val phoneNumber = request.phoneNumber
            var userId = ""

            try {

                val usersByPhone = repository.firestore.collection("users")
                    .whereEqualTo("number", phoneNumber)
                    .get()
                    .await()

                if (!usersByPhone.isEmpty) {

                    // If several users share the number, only the first returned match is used.
                    userId = usersByPhone.documents.first().id
                    Log.d("EmergencyRepo", "Found user with ID: $userId for phone: $phoneNumber")
                }
            } catch (e: Exception) {

                Log.e("EmergencyRepo", "Error finding user by phone number: ${e.message}")
            }


            if (userId.isEmpty()) {

                // With no match or a failed lookup, the phone number becomes the user document ID
                // for both the duplicate check and the write.
                userId = phoneNumber
                Log.d("EmergencyRepo", "No user found, using phone number as fallback: $userId")
            }


            try {

                // Active requests newer than 24 hours count as duplicates
                val oneDayAgoSeconds = (System.currentTimeMillis() - 86400000) / 1000

                val existingRequests = repository.firestore.collection("users")
                    .document(userId)
                    .collection("emergencyRequests")
                    .whereEqualTo("hospitalId", request.hospitalId)
                    .whereIn("status", listOf("Pending", "Accepted", "In Progress"))
                    .get()
                    .await()

                if (!existingRequests.isEmpty) {

                    val recentRequest = existingRequests.documents.firstNotNullOfOrNull { doc ->
                        val req = doc.toObject(EmergencyRequest::class.java)
                        // Both sides are whole epoch seconds, so a request exactly 24 hours old no
                        // longer counts. Documents that fail to map to EmergencyRequest are
                        // skipped.
                        if (req != null && req.timestamp.seconds > oneDayAgoSeconds) req else null
                    }

                    if (recentRequest != null) {
                        Log.d("EmergencyRepo", "Found recent request (within 24h) for hospital ${request.hospitalId}")
                        Log.d("EmergencyRepo", "Found recent existing request for hospital ${request.hospitalId} by user $userId")
                        // A duplicate is reported as success with a marker string, not as a
                        // failure, so callers must check the value.
                        return Result.success("DUPLICATE_REQUEST")
                    }
                }

                Log.d("EmergencyRepo", "No recent active request found, creating new request")
            } catch (e: Exception) {
                // A failed duplicate check does not block the save, so a duplicate may still be
                // written.
                Log.e("EmergencyRepo", "Error checking for existing requests: ${e.message}")
            }

            // The batch writes the hospital copy and the user copy together or not at all.
            val batch = repository.firestore.batch()

            val emergencyRequestRef = repository.firestore.collection("EmergencyRequest")
                .document("Requests")
                .collection(request.hospitalId)
                .document(requestId)

            batch.set(emergencyRequestRef, finalRequest)


            val userEmergencyRequestRef = repository.firestore.collection("users")
                .document(userId)
                .collection("emergencyRequests")
                .document(requestId)

            batch.set(userEmergencyRequestRef, finalRequest)


            batch.commit().await()

            return Result.success("SUCCESS")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
