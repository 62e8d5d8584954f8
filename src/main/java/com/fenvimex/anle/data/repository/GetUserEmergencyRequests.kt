package com.fenvimex.anle.data.repository

import com.fenvimex.anle.domain.model.EmergencyRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * A 10-digit all-digit id is looked up in users.number and replaced by the first matching document
 * id; otherwise the input is used as given.
 */
internal fun EmergencyRepositoryImpl.observeUserEmergencyRequests(userId: String): Flow<List<EmergencyRequest>> = callbackFlow {
    // Check if userId is a phone number (likely if it's 10 digits)
    val actualUserId = if (userId.length == 10 && userId.all { it.isDigit() }) {
        // This is likely a phone number, we need to query users collection to get the actual ID
        try {
            val userQuery = firestore.collection("users")
                .whereEqualTo("number", userId)
                .get()
                .await()
            
            if (!userQuery.isEmpty) {
                val resolvedId = userQuery.documents.first().id
                android.util.Log.d("EmergencyRepo", "Using actual user ID: $resolvedId instead of phone: $userId")
                resolvedId
            } else {
                userId // Fallback to original if no user found
            }
        } catch (e: Exception) {
            android.util.Log.e("EmergencyRepo", "Error resolving user ID from phone: ${e.message}")
            userId // Fallback to original on error
        }
    } else {
        userId
    }
    
    val listenerRegistration = firestore.collection("users").document(actualUserId)
        .collection("emergencyRequests")
        .addSnapshotListener { snapshot, error ->
            if (error != null) {
                // Errors emit an empty list and keep the flow open, so collectors cannot tell an
                // error from having no requests.
                trySend(emptyList())
                return@addSnapshotListener
            }
            
            // Documents that map to null are dropped.
            val requests = snapshot?.documents?.mapNotNull { document ->
                document.toObject(EmergencyRequest::class.java)
            } ?: emptyList()
            
            trySend(requests)
        }
    
    // The listener stays registered until the collector cancels.
    awaitClose {
        listenerRegistration.remove()
    }
}
