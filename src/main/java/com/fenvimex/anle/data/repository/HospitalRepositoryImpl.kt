/*
 * Stores hospital accounts and their emergency requests in Firestore, using the Hospitals
 * collection and per-hospital subcollections under EmergencyRequest/Requests. Registration writes
 * a hashed password and a status of "False". Login matches that hash against the plain password.
 * Approval turns the status into "True", which the request stream checks before it attaches a live
 * listener. Each method except the request stream runs on Dispatchers.IO and returns errors as
 * Result.failure instead of throwing them. The request stream reports errors as an empty list.
 */
package com.fenvimex.anle.data.repository

import android.util.Log
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.domain.repository.HospitalRepository
import com.fenvimex.anle.util.PasswordHasher
import com.google.firebase.firestore.FirebaseFirestore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * One shared instance is injected. Its only state is the Firestore handle, so concurrent calls
 * share nothing else.
 */
@Singleton
class HospitalRepositoryImpl @Inject constructor(
    private val firestore: FirebaseFirestore
) : HospitalRepository {
    
    companion object {
        private const val TAG = "HospitalRepository"
        /**
         * Hospital documents are keyed by hospital id, and the fields read here include email,
         * adminPhone, password and status.
         */
        private const val HOSPITALS_COLLECTION = "Hospitals"
        /**
         * Requests live at EmergencyRequest/Requests/<hospitalId>/<requestId>. Each hospital gets
         * its own subcollection, named by its id, under one fixed document.
         */
        private const val EMERGENCY_REQUESTS_COLLECTION = "EmergencyRequest"
        private const val REQUESTS_DOCUMENT = "Requests"
    }
    
    /**
     * On success the result holds the id the document was stored under, whether that id was
     * generated or supplied.
     */
    override suspend fun registerHospital(hospital: HospitalRegistration): Result<String> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Registering hospital: ${hospital.name}")
            
            // Generate hospital ID if not provided
            val hospitalId = if (hospital.id.isBlank()) {
                // A random id already taken by another hospital is drawn again, so set() below
                // never overwrites an existing hospital.
                generateSequence { (100000..999999).random().toString() }
                    .first { !firestore.collection(HOSPITALS_COLLECTION).document(it).get().await().exists() }
            } else {
                // A supplied id is used as it stands, and set() below replaces whatever document
                // already has that id.
                hospital.id
            }
            
            // Create final hospital object with proper defaults
            val finalHospital = hospital.copy(password = PasswordHasher.hash(hospital.password)).apply {
                // apply runs on the copy, so the caller's object keeps its own id and its plain
                // password.
                this.id = hospitalId
                // A new hospital starts with status "False", so getEmergencyRequestsForHospital
                // shows it nothing until updateHospitalApprovalStatus writes "True".
                this.status = "False"
                this.registrationDate = System.currentTimeMillis()
            }
            
            // Save to Firestore
            firestore.collection(HOSPITALS_COLLECTION)
                .document(hospitalId)
                .set(finalHospital)
                .await()
            
            Log.d(TAG, "Hospital registered successfully with ID: $hospitalId")
            Result.success(hospitalId)
        } catch (e: Exception) {
            Log.e(TAG, "Error registering hospital: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Returns true if any hospital has this email or this admin phone, and false only when both
     * queries come back empty.
     */
    override suspend fun checkHospitalExists(email: String, phone: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Checking if hospital exists with email: $email or phone: $phone")
            
            // Check by email
            val emailQuery = firestore.collection(HOSPITALS_COLLECTION)
                .whereEqualTo("email", email)
                .get()
                .await()
            
            // Stops at the first match, so the phone query runs only when no hospital has this
            // email.
            if (!emailQuery.isEmpty) {
                Log.d(TAG, "Hospital found with email: $email")
                return@withContext Result.success(true)
            }
            
            // Check by admin phone
            val phoneQuery = firestore.collection(HOSPITALS_COLLECTION)
                .whereEqualTo("adminPhone", phone)
                .get()
                .await()
            
            if (!phoneQuery.isEmpty) {
                Log.d(TAG, "Hospital found with admin phone: $phone")
                return@withContext Result.success(true)
            }
            
            Log.d(TAG, "No hospital found with email: $email or phone: $phone")
            Result.success(false)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking hospital existence: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * A failed match returns Result.failure("Invalid email or password"), never
     * Result.success(null).
     */
    override suspend fun loginHospital(email: String, password: String): Result<HospitalRegistration?> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Attempting hospital login with email: $email")
            
            // Query for hospitals with this email, then take the one whose stored hash matches the password
            val querySnapshot = firestore.collection(HOSPITALS_COLLECTION)
                .whereEqualTo("email", email)
                .get()
                .await()
            // Several documents may share an email, and the first one whose stored hash matches
            // the password wins. A missing password field is compared against an empty string.
            val document = querySnapshot.documents.firstOrNull { PasswordHasher.matches(password, it.getString("password") ?: "") }
            
            if (document != null) {
                // toObject can return null, which is handled below as a parse failure.
                val hospital = document.toObject(HospitalRegistration::class.java)
                hospital?.let { 
                    // The id is taken from the document key rather than from any stored id field.
                    it.id = document.id
                    Log.d(TAG, "Hospital login successful with email: $email, ID: ${it.id}, Status: ${it.status}")
                    Result.success(it)
                } ?: run {
                    Log.e(TAG, "Failed to parse hospital data from document")
                    Result.failure(Exception("Failed to parse hospital data"))
                }
            } else {
                Log.d(TAG, "Hospital login failed - no matching documents found")
                Result.failure(Exception("Invalid email or password"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during hospital login: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * Unlike loginHospital, this returns the id field stored in the document and does not
     * overwrite it with the key.
     */
    override suspend fun getHospitalById(hospitalId: String): Result<HospitalRegistration?> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Getting hospital by ID: $hospitalId")
            
            val document = firestore.collection(HOSPITALS_COLLECTION)
                .document(hospitalId)
                .get()
                .await()
            
            if (document.exists()) {
                val hospital = document.toObject(HospitalRegistration::class.java)
                if (hospital != null) {
                    Log.d(TAG, "Hospital found: ${hospital.name}")
                    return@withContext Result.success(hospital)
                }
            }
            // A missing document and one that cannot be parsed both end in the same "Hospital not
            // found" failure.
            Log.d(TAG, "Hospital not found with ID: $hospitalId")
            Result.failure(Exception("Hospital not found"))
        } catch (e: Exception) {
            Log.e(TAG, "Error getting hospital by ID: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * The approval check runs once, when collection starts. A status change afterwards does not
     * stop a listener that is already running.
     */
    override suspend fun getEmergencyRequestsForHospital(hospitalId: String): Flow<List<EmergencyRequest>> = callbackFlow {
        Log.d(TAG, "Starting to observe emergency requests for hospital: $hospitalId")
        
        // First, check if the hospital is approved before allowing access to emergency requests
        try {
            val hospitalDoc = firestore.collection(HOSPITALS_COLLECTION)
                .document(hospitalId)
                .get()
                .await()
            
            if (!hospitalDoc.exists()) {
                Log.d(TAG, "Hospital document not found with ID: $hospitalId")
                // Emits a single empty list, then suspends until the collector cancels.
                // callbackFlow fails with an IllegalStateException if its block ends without
                // awaitClose.
                trySend(emptyList())
                awaitClose { }
                return@callbackFlow
            }
            
            val hospital = hospitalDoc.toObject(HospitalRegistration::class.java)
            if (hospital == null) {
                Log.d(TAG, "Hospital data not found for ID: $hospitalId")
                trySend(emptyList())
                awaitClose { }
                return@callbackFlow
            }
            
            // Check if hospital is approved - only approved hospitals can see emergency requests
            if (hospital.status != "True") {
                // Any status other than exactly "True" counts as not approved, including "False",
                // "Rejected" and "Pending".
                Log.d(TAG, "Hospital status is ${hospital.status}, not showing emergency requests")
                trySend(emptyList())
                awaitClose { }
                return@callbackFlow
            }
        } catch (e: CancellationException) {
            // Leaving the dashboard cancels the awaitClose above; it must not be caught below.
            throw e
        } catch (e: Exception) {
            // Any failure during the status check is turned into one empty emission, and the flow
            // stays open until it is cancelled.
            Log.e(TAG, "Error checking hospital status: ${e.message}", e)
            trySend(emptyList())
            awaitClose { }
            return@callbackFlow
        }
        
        // The listener is attached only after the approval check passes. Each snapshot replaces
        // the whole list that is emitted.
        val listenerRegistration = firestore.collection(EMERGENCY_REQUESTS_COLLECTION)
            .document(REQUESTS_DOCUMENT)
            .collection(hospitalId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e(TAG, "Error observing emergency requests: ${error.message}", error)
                    // A listener error emits an empty list but does not close the flow, so the
                    // collector sees "no requests" rather than an exception.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                
                // A document that fails to parse is dropped by itself. The others are still
                // emitted, and a null snapshot gives an empty list.
                val requests = snapshot?.documents?.mapNotNull { doc ->
                    try {
                        doc.toObject(EmergencyRequest::class.java)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing emergency request: ${e.message}", e)
                        null
                    }
                } ?: emptyList()
                
                Log.d(TAG, "Found ${requests.size} emergency requests for hospital: $hospitalId")
                // trySend does not suspend, which lets it be called from the listener callback.
                trySend(requests)
            }
        
        awaitClose {
            Log.d(TAG, "Closing emergency requests listener for hospital: $hospitalId")
            // Removing the registration when the collector cancels stops Firestore from sending
            // further snapshots.
            listenerRegistration.remove()
        }
    }
    
    /**
     * The update under the hospital's subcollection must succeed, since update() fails when the
     * document does not exist. Copying the status to the user's own record is best-effort.
     */
    override suspend fun updateEmergencyRequestStatus(requestId: String, hospitalId: String, status: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Updating emergency request status: $requestId to $status for hospital: $hospitalId")
            
            // Update in hospital collection
            firestore.collection(EMERGENCY_REQUESTS_COLLECTION)
                .document(REQUESTS_DOCUMENT)
                .collection(hospitalId)
                .document(requestId)
                .update("status", status)
                .await()
            
            // Also update in user's collection if possible
            // We need to find the user ID from the request
            try {
                // The request is read back after the update, so the parsed object already carries
                // the new status.
                val requestDoc = firestore.collection(EMERGENCY_REQUESTS_COLLECTION)
                    .document(REQUESTS_DOCUMENT)
                    .collection(hospitalId)
                    .document(requestId)
                    .get()
                    .await()
                
                if (requestDoc.exists()) {
                    val request = requestDoc.toObject(EmergencyRequest::class.java)
                    if (request != null) {
                        // Find the user by phone number and update their request
                        val userQuery = firestore.collection("users")
                            .whereEqualTo("number", request.phoneNumber)
                            .get()
                            .await()
                        
                        if (!userQuery.isEmpty) {
                            // If several users share that number, only the first returned document
                            // is updated.
                            val userDoc = userQuery.documents.first()
                            val userId = userDoc.id
                            
                            firestore.collection("users")
                                .document(userId)
                                .collection("emergencyRequests")
                                .document(requestId)
                                .update("status", status)
                                .await()
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures here are only logged as warnings, and the method still returns success
                // because the hospital-side update went through.
                Log.w(TAG, "Could not update user's emergency request: ${e.message}")
            }
            
            Log.d(TAG, "Emergency request status updated successfully")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating emergency request status: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * For example, "Approved" writes status "True", isActive true and an approvalDate. "Rejected"
     * writes status "Rejected", isActive false and the reason. Any other value writes itself as
     * the status with isActive false.
     */
    override suspend fun updateHospitalApprovalStatus(hospitalId: String, status: String, rejectionReason: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Updating hospital approval status: $hospitalId to $status")
            
            val updateData = mutableMapOf<String, Any>(
                // Readers treat a hospital as approved only when its status is "True".
                "status" to (if (status == "Approved") "True" else status),
                "isActive" to (status == "Approved")
            )
            
            if (status == "Approved") {
                updateData["approvalDate"] = System.currentTimeMillis()
            } else if (status == "Rejected") {
                updateData["rejectionReason"] = rejectionReason
            }
            
            // update() changes only these fields and fails when no hospital document has this id.
            firestore.collection(HOSPITALS_COLLECTION)
                .document(hospitalId)
                .update(updateData)
                .await()
            
            Log.d(TAG, "Hospital approval status updated successfully")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating hospital approval status: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * set() replaces the whole document with the object's fields and creates it if missing. The
     * password field is written exactly as the object holds it, without hashing.
     */
    override suspend fun updateHospitalProfile(hospital: HospitalRegistration): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Updating hospital profile: ${hospital.id}")
            
            firestore.collection(HOSPITALS_COLLECTION)
                .document(hospital.id)
                .set(hospital)
                .await()
            
            Log.d(TAG, "Hospital profile updated successfully")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating hospital profile: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    override suspend fun updateHospitalPassword(hospitalId: String, newPassword: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Updating hospital password: $hospitalId")
            
            firestore.collection(HOSPITALS_COLLECTION)
                .document(hospitalId)
                .update("password", PasswordHasher.hash(newPassword))
                .await()
            
            Log.d(TAG, "Hospital password updated successfully")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating hospital password: ${e.message}", e)
            Result.failure(e)
        }
    }
}
