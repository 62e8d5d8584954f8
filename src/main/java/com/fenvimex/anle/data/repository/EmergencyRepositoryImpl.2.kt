package com.fenvimex.anle.data.repository

import com.fenvimex.anle.domain.model.Doctor
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.Hospital
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

@Singleton
class EmergencyRepositoryImpl @Inject constructor(
    private val firestore: FirebaseFirestore
) : EmergencyRepository {

    // Cache for hospitals (by disease and district) and doctors (by category)
    private val hospitalCache = ConcurrentHashMap<String, List<Hospital>>()
    private val doctorCache = ConcurrentHashMap<String, List<Doctor>>()
    private var lastHospitalCacheTime = 0L
    private var lastDoctorCacheTime = 0L
    private val CACHE_TIMEOUT = 600000L // 10 minutes in milliseconds
    override suspend fun findHospitals(disease: String, district: String): List<Hospital> = withContext(Dispatchers.IO) {
        val cacheKey = "$disease-$district"
        // Check cache for recent results
        val cachedHospitals = hospitalCache[cacheKey]
        val currentTime = System.currentTimeMillis()
        if (cachedHospitals != null && (currentTime - lastHospitalCacheTime) < CACHE_TIMEOUT) {
            return@withContext cachedHospitals
        }

        val hospitals = if (disease.isEmpty()) {
            firestore.collection("Hospitals")
                .whereArrayContains("district", district)
                .get()
                .await()
        } else {
            firestore.collection("Hospitals")
                .whereArrayContains("specializations", disease)
                .whereArrayContains("district", district)
                .get()
                .await()
        }.documents.mapNotNull { it.toObject(Hospital::class.java) }

        // Update cache
        hospitalCache[cacheKey] = hospitals
        lastHospitalCacheTime = currentTime

        return@withContext hospitals
    }


    override suspend fun findDoctors(category: String, district: String): List<Doctor> = withContext(Dispatchers.IO) {
        val cacheKey = category
        val cachedDoctors = doctorCache[cacheKey]
        val currentTime = System.currentTimeMillis()

        if (cachedDoctors != null && (currentTime - lastDoctorCacheTime) < CACHE_TIMEOUT) {
            return@withContext cachedDoctors
        }

        // Get doctors by category
        val doctors = firestore.collection("Doctors")
            .whereEqualTo("category", category)
            .get()
            .await()
            .documents
            .mapNotNull { it.toObject(Doctor::class.java) }

        // Update cache
        doctorCache[cacheKey] = doctors
        lastDoctorCacheTime = currentTime

        return@withContext doctors
    }

    override suspend fun saveEmergencyRequest(request: EmergencyRequest): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Validate request data
            if (request.category.isEmpty() || request.hospitalId.isEmpty() || request.disease.isEmpty()) {
                return@withContext Result.failure(IllegalArgumentException("Missing required request data"))
            }

            // Save to hospital's emergency request collection under Requests document with hospital name as collection
            val requestRef = firestore.collection("EmergencyRequest")
                .document("Requests")
                .collection(request.hospitalName)
                .document(request.requestId)

            // Also save to the user's emergency request collection
            val userRef = firestore.collection("users")
                .document(request.phoneNumber)
                .collection("emergencyRequests")
                .document(request.requestId)

            firestore.runTransaction { transaction ->
                transaction.set(requestRef, request)
                transaction.set(userRef, request)
            }.await()

            return@withContext Result.success(request.requestId)
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    override suspend fun getUserEmergencyRequests(userId: String): Flow<List<EmergencyRequest>> = callbackFlow {
        val subscription = firestore.collection("users")
            .document(userId)
            .collection("emergencyRequests")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    close(e)
                    return@addSnapshotListener
                }

                if (snapshot != null) {
                    val requests = snapshot.documents.mapNotNull { doc ->
                        doc.toObject(EmergencyRequest::class.java)
                    }
                    trySend(requests)
                }
            }

        awaitClose { subscription.remove() }
    }

    override suspend fun updateEmergencyRequestStatus(requestId: String, status: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // First try to find the request in ABC Hospital collection
            try {
                val abcHospitalRef = firestore.collection("EmergencyRequest")
                    .document("Requests")
                    .collection("ABC Hospital")
                    .document(requestId)

                val abcRequestDoc = abcHospitalRef.get().await()
                if (abcRequestDoc.exists()) {
                    val request = abcRequestDoc.toObject(EmergencyRequest::class.java)
                    if (request != null) {
                        val batch = firestore.batch()
                        if (status == "Cancelled") {
                            // Delete from hospital's collection
                            batch.delete(abcHospitalRef)
                            // Also delete from user's collection
                            val userRef = firestore.collection("users")
                                .document(request.phoneNumber)
                                .collection("emergencyRequests")
                                .document(requestId)
                            batch.delete(userRef)
                        } else {
                            // Update status in hospital's collection
                            batch.update(abcHospitalRef, "status", status)
                            // Update status in user's collection
                            val userRef = firestore.collection("users")
                                .document(request.phoneNumber)
                                .collection("emergencyRequests")
                                .document(requestId)
                            batch.update(userRef, "status", status)
                        }
                        batch.commit().await()
                        return@withContext Result.success(Unit)
                    }
                }
            } catch (e: Exception) {
                // Fall back to searching the other hospitals
            }

            // If not found in ABC Hospital collection, try to find in other hospitals
            try {
                val hospitals = firestore.collection("Hospitals").get().await()
                for (hospital in hospitals.documents) {
                    val hospitalId = hospital.id
                    val requestRef = firestore.collection("EmergencyRequest")
                        .document("Requests")
                        .collection(hospitalId)
                        .document(requestId)

                    val requestDoc = requestRef.get().await()
                    if (requestDoc.exists()) {
                        val request = requestDoc.toObject(EmergencyRequest::class.java)
                        if (request != null) {
                            val batch = firestore.batch()
                            if (status == "Cancelled") {
                                // Delete from hospital's collection
                                batch.delete(requestRef)
                                // Also delete from user's collection
                                val userRef = firestore.collection("users")
                                    .document(request.phoneNumber)
                                    .collection("emergencyRequests")
                                    .document(requestId)
                                batch.delete(userRef)
                            } else {
                                // Update status in hospital's collection
                                batch.update(requestRef, "status", status)
                                // Update status in user's collection
                                val userRef = firestore.collection("users")
                                    .document(request.phoneNumber)
                                    .collection("emergencyRequests")
                                    .document(requestId)
                                batch.update(userRef, "status", status)
                            }
                            batch.commit().await()
                            return@withContext Result.success(Unit)
                        }
                    }
                }
            } catch (e: Exception) {
                // Fall back to searching the user collections
            }
            
            // If we still can't find it in hospital collections, try just the user collection directly
            try {
                val users = firestore.collection("users").get().await()
                for (userDoc in users.documents) {
                    try {
                        val userRequestRef = firestore.collection("users")
                            .document(userDoc.id)
                            .collection("emergencyRequests")
                            .document(requestId)
                            
                        val userRequestDoc = userRequestRef.get().await()
                        if (userRequestDoc.exists()) {
                            if (status == "Cancelled") {
                                userRequestRef.delete().await()
                            } else {
                                userRequestRef.update("status", status).await()
                            }
                            return@withContext Result.success(Unit)
                        }
                    } catch (e: Exception) {
                        // Continue to next user
                    }
                }
            } catch (e: Exception) {
                // Report the request as not found
            }

            return@withContext Result.failure(Exception("Request not found. Try again later."))
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    override suspend fun getEmergencyRequestById(requestId: String): Result<EmergencyRequest> = withContext(Dispatchers.IO) {
        try {
            // First try to find the request in ABC Hospital collection
            try {
                val requestDoc = firestore.collection("EmergencyRequest")
                    .document("Requests")
                    .collection("ABC Hospital")
                    .document(requestId)
                    .get()
                    .await()

                if (requestDoc.exists()) {
                    val request = requestDoc.toObject(EmergencyRequest::class.java)
                    if (request != null) {
                        return@withContext Result.success(request)
                    }
                }
            } catch (e: Exception) {
                // Fall back to searching the user collections
            }

            // If not found in ABC Hospital collection, search in all user collections
            try {
                val users = firestore.collection("users").get().await()
                for (userDoc in users.documents) {
                    try {
                        val userRequestDoc = firestore.collection("users")
                            .document(userDoc.id)
                            .collection("emergencyRequests")
                            .document(requestId)
                            .get()
                            .await()
                        
                        if (userRequestDoc.exists()) {
                            val request = userRequestDoc.toObject(EmergencyRequest::class.java)
                            if (request != null) {
                                return@withContext Result.success(request)
                            }
                        }
                    } catch (e: Exception) {
                        // Continue to next user
                    }
                }
            } catch (e: Exception) {
                // Fall back to searching the hospital collections
            }

            // If still not found, search in all hospital collections
            try {
                val hospitals = firestore.collection("Hospitals").get().await()
                for (hospital in hospitals.documents) {
                    try {
                        val requestDoc = firestore.collection("EmergencyRequest")
                            .document("Requests")
                            .collection(hospital.id)
                            .document(requestId)
                            .get()
                            .await()
                        
                        if (requestDoc.exists()) {
                            val request = requestDoc.toObject(EmergencyRequest::class.java)
                            if (request != null) {
                                return@withContext Result.success(request)
                            }
                        }
                    } catch (e: Exception) {
                        // Continue to next hospital
                    }
                }
            } catch (e: Exception) {
                // Report the request as not found
            }

            return@withContext Result.failure(Exception("Request not found"))
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }
}
