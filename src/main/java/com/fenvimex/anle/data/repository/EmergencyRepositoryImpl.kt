/*
 * Finds active doctors for a category, passes hospital search, request saving and request
 * observation to helpers, and updates or fetches stored emergency requests in Firestore. Doctor
 * searches read the whole Doctors collection from the server and filter it on the device. Results
 * are kept per category in a map that a single shared timestamp expires. Each emergency request
 * has two copies, one under EmergencyRequest/Requests/<hospital id> and one under users/<user doc
 * id>/emergencyRequests, so updates and lookups try hospital and user locations in a fixed order
 * and stop at the first hit. Failures are logged or swallowed at each step, and callers get an
 * empty list or a Result failure rather than an exception.
 */
package com.fenvimex.anle.data.repository

import com.fenvimex.anle.domain.model.Doctor
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.Hospital
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await
import android.util.Log
import com.google.firebase.firestore.Source

/**
 * With singleton scope the injector hands out one instance, so every caller of that component
 * shares the caches below.
 */
@Singleton
class EmergencyRepositoryImpl @Inject constructor(
    internal val firestore: FirebaseFirestore
) : EmergencyRepository {

    // Cache for hospitals (by disease and district) and doctors (by category)
    internal val hospitalCache = ConcurrentHashMap<String, List<Hospital>>()
    /**
     * Keyed by the category string exactly as passed in, so "cardiology" and "Cardiology" get
     * separate entries even though matching ignores case.
     */
    private val doctorCache = ConcurrentHashMap<String, List<Doctor>>()
    /**
     * Holds one timestamp per hospital cache key, unlike the doctor cache, which shares a single
     * timestamp.
     */
    internal val hospitalCacheTimes = ConcurrentHashMap<String, Long>()
    /**
     * Stays zero until the first successful fetch; doctorCache is empty until then, so the
     * containsKey test alone forces a query.
     */
    private var lastDoctorCacheTime = 0L
    internal val CACHE_TIMEOUT = 600000L // 10 minutes in milliseconds

    /**
     * This one-argument method is not an override. The two-argument override calls it on the IO
     * dispatcher, while a direct call runs on the caller's dispatcher.
     */
    suspend fun findDoctors(category: String): List<Doctor> {
        try {
            val startTime = System.currentTimeMillis()
            Log.d("EmergencyRepo", "Finding doctors for category: $category - started at $startTime")

            // Check cache first
            val cacheKey = category
            val currentTime = System.currentTimeMillis()
            // A hit needs both an entry and a fresh shared timestamp. For example, Cardiology
            // fetched at 0 min and Neurology at 9 min moves the timestamp to 9 min, so Cardiology
            // is served from cache until 19 min. Expired entries are not removed; the next fetch
            // overwrites them.
            if (doctorCache.containsKey(cacheKey) &&
                (currentTime - lastDoctorCacheTime) < CACHE_TIMEOUT
            ) {
                Log.d("EmergencyRepo", "Using cached doctor results for $cacheKey")
                // The elvis yields an empty list if the entry is gone by the time it is read.
                return doctorCache[cacheKey] ?: emptyList()
            }

            // Cache invalidated or expired, fetching fresh data
            Log.d("EmergencyRepo", "Doctor cache invalidated or refresh forced. Fetching fresh results.")

            // Collects matches from the fetch below; only this list, never a partial result from a
            // failed query, is written to the cache.
            val results = mutableListOf<Doctor>()

            // Query the root 'Doctors' collection
            try {
                Log.d("EmergencyRepo", "Searching in Doctors collection")
                // Source.SERVER bypasses Firestore's local cache, so an offline device gets an
                // error here, which the catch below turns into an empty list.
                val doctorsSnapshot = firestore.collection("Doctors")
                    .get(Source.SERVER)
                    .await()

                // Filter client-side: Check both 'Category' and 'Status'/'status'
                val loopStartTime = System.currentTimeMillis()
                Log.d("EmergencyRepo", "Found ${doctorsSnapshot.documents.size} doctors total. Processing started at $loopStartTime")

                doctorsSnapshot.documents.forEach { doc ->
                    try {
                        // Documents without data are skipped through the labelled return, which
                        // acts like continue inside forEach.
                        val data = doc.data ?: return@forEach

                        // Handle both 'Category' and 'category' keys
                        val docCategory = data["Category"] as? String ?: data["category"] as? String
                        val docStatus = data["Status"] as? String ?: data["status"] as? String

                        // ACCEPT both "True" and "Active" status
                        val isActive = docStatus.equals("True", ignoreCase = true) || docStatus.equals("Active", ignoreCase = true)

                        // A null status fails both equals checks, because Kotlin's nullable String
                        // equals returns false for null. The isNullOrEmpty test also smart-casts
                        // docCategory to a non-null String for the split.
                        if (isActive && !docCategory.isNullOrEmpty()) {
                            // Categories could be comma-separated
                            val docCategories = docCategory.split(",").map { it.trim() }

                            // Exact match (case insensitive)
                            val hasMatchingCategory = docCategories.any { docCat ->
                                docCat.equals(category, ignoreCase = true)
                            }

                            if (hasMatchingCategory) {
                                // category keeps the full comma-separated string, and
                                // specialization falls back to it. Missing fields get fixed
                                // defaults, and available is set to true for every match.
                                val doctor = Doctor(
                                    id = doc.id,
                                    name = data["Name"] as? String ?: data["name"] as? String ?: "Dr. Unknown",
                                    category = docCategory,
                                    district = data["District"] as? String ?: data["district"] as? String ?: "",
                                    status = docStatus ?: "",
                                    phoneNumber = data["PhoneNumber"] as? String ?: data["phoneNumber"] as? String ?: "+91 9876543210",
                                    specialization = data["Specialization"] as? String
                                        ?: data["specialization"] as? String
                                        ?: docCategory,
                                    experience = data["Experience"] as? String ?: data["experience"] as? String ?: "2+ Years",
                                    rating = when {
                                        // A numeric 4 becomes 4.0f. An unparseable String under
                                        // Rating yields 4.5f right away, without looking at the
                                        // lowercase rating key.
                                        data["Rating"] is Number -> (data["Rating"] as Number).toFloat()
                                        data["Rating"] is String -> (data["Rating"] as String).toFloatOrNull() ?: 4.5f
                                        data["rating"] is Number -> (data["rating"] as Number).toFloat()
                                        data["rating"] is String -> (data["rating"] as String).toFloatOrNull() ?: 4.5f
                                        else -> 4.5f
                                    },
                                    imageUrl = data["ImageUrl"] as? String ?: data["imageUrl"] as? String ?: "",
                                    available = true
                                )
                                Log.d("EmergencyRepo", "Doctor MATCH FOUND: ${doctor.name}")
                                results.add(doctor)
                            }
                        }
                    } catch (e: Exception) {
                        // Only the failing document is dropped; the loop goes on with the rest.
                        Log.e("EmergencyRepo", "Error processing doctor doc: ${e.message}")
                    }
                }
                val loopEndTime = System.currentTimeMillis()
                Log.d("EmergencyRepo", "Doctor processing loop took ${loopEndTime - loopStartTime}ms")
            } catch (e: Exception) {
                Log.e("EmergencyRepo", "Error querying Doctors collection: ${e.message}")
                return emptyList()
            }

            // Cache the results
            doctorCache[cacheKey] = results
            // One timestamp covers every category, so fetching any category restarts the timeout
            // for all cached entries. A failed query returned above without caching, so the next
            // call queries again.
            lastDoctorCacheTime = currentTime

            val endTime = System.currentTimeMillis()
            Log.d("EmergencyRepo", "Found ${results.size} matching doctors in ${endTime - startTime}ms")
            return results

        } catch (e: Exception) {
            // Catches anything thrown outside the inner query block and returns an empty list.
            Log.e("EmergencyRepo", "Error in findDoctors: ${e.message}")
            return emptyList()
        }
    }

    /**
     * Runs the hospital search on the IO dispatcher; findHospitalsInCollection does the actual
     * lookup.
     */
    override suspend fun findHospitals(disease: String, district: String): List<Hospital> = withContext(Dispatchers.IO) {
        findHospitalsInCollection(disease, district)
    }


    /**
     * This call resolves to the one-argument overload, so it does not recurse. The district
     * argument plays no part in matching or in the cache key.
     */
    override suspend fun findDoctors(category: String, district: String): List<Doctor> = withContext(Dispatchers.IO) {
        findDoctors(category)
    }

    override suspend fun saveEmergencyRequest(request: EmergencyRequest): Result<String> = withContext(Dispatchers.IO) {
        // Builds a saver around this repository and the request, then calls it through its invoke
        // operator, returning its Result unchanged.
        EmergencyRequestSaver(this@EmergencyRepositoryImpl, request)()
    }

    /**
     * Returns the flow from observeUserEmergencyRequests directly, without switching dispatchers.
     */
    override suspend fun getUserEmergencyRequests(userId: String): Flow<List<EmergencyRequest>> = observeUserEmergencyRequests(userId)

    override suspend fun updateEmergencyRequestStatus(requestId: String, status: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Searches in three stages: the ABC Hospital collection, then every collection named after
        // a Hospitals document id, then every user's emergencyRequests. The first stage that finds
        // and writes the request returns success.
        try {
            // First try to find the request in ABC Hospital collection
            try {
                val abcHospitalRef = firestore.collection("EmergencyRequest")
                    .document("Requests")
                    .collection("ABC Hospital")
                    .document(requestId)

                // If the read fails or the document is missing, control falls through to the
                // hospital scan.
                val abcRequestDoc = abcHospitalRef.get().await()
                if (abcRequestDoc.exists()) {
                    // If deserialisation yields null, the request counts as not found here and the
                    // next stage runs.
                    val request = abcRequestDoc.toObject(EmergencyRequest::class.java)
                    if (request != null) {
                        // The batch writes the hospital copy and the user copy together, so the
                        // commit changes both or neither.
                        val batch = firestore.batch()
                        // Only the exact, case-sensitive string "Cancelled" deletes; any other
                        // value is written into the status field.
                        if (status == "Cancelled") {
                            // Delete from hospital's collection
                            batch.delete(abcHospitalRef)
                            // Also delete from user's collection
                            val userRef = firestore.collection("users")
                                .document(userDocumentId(request.phoneNumber))
                                .collection("emergencyRequests")
                                .document(requestId)
                            // The user document is located through userDocumentId, a query on the
                            // phone number, which runs before the commit.
                            batch.delete(userRef)
                        } else {
                            // Update status in hospital's collection
                            batch.update(abcHospitalRef, "status", status)
                            // Update status in user's collection
                            val userRef = firestore.collection("users")
                                .document(userDocumentId(request.phoneNumber))
                                .collection("emergencyRequests")
                                .document(requestId)
                            // Firestore's batch update fails if the user copy does not exist. The
                            // whole commit is then rejected, the hospital copy stays unchanged,
                            // and the catch moves on to the next stage.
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
                // Reads every hospital document and probes that hospital's request collection by
                // id, one read at a time.
                val hospitals = firestore.collection("Hospitals").get().await()
                // The try wraps the whole loop, so a failed read or commit for one hospital ends
                // the scan of every remaining hospital and moves on to the user scan.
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
                                    .document(userDocumentId(request.phoneNumber))
                                    .collection("emergencyRequests")
                                    .document(requestId)
                                batch.delete(userRef)
                            } else {
                                // Update status in hospital's collection
                                batch.update(requestRef, "status", status)
                                // Update status in user's collection
                                val userRef = firestore.collection("users")
                                    .document(userDocumentId(request.phoneNumber))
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
                // Last resort: fetches every user document and reads each user's copy in turn.
                val users = firestore.collection("users").get().await()
                for (userDoc in users.documents) {
                    // The try sits inside the loop, so one user's failure only skips that user.
                    try {
                        val userRequestRef = firestore.collection("users")
                            .document(userDoc.id)
                            .collection("emergencyRequests")
                            .document(requestId)
                            
                        val userRequestDoc = userRequestRef.get().await()
                        if (userRequestDoc.exists()) {
                            // Only the user copy is changed here; any hospital copy is left as it
                            // was.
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

            // Reached when no stage found a request or every stage failed; errors from the earlier
            // stages are not passed on.
            return@withContext Result.failure(Exception("Request not found. Try again later."))
        } catch (e: Exception) {
            // Catches anything thrown outside the per-stage try blocks.
            return@withContext Result.failure(e)
        }
    }

    // EmergencyRequestSaver stores the user's copy under the document id found by phone number.
    private suspend fun userDocumentId(phoneNumber: String): String =
        firestore.collection("users").whereEqualTo("number", phoneNumber).get().await()
            .documents.firstOrNull()?.id ?: phoneNumber

    /**
     * Lookup order differs from the status update: ABC Hospital first, then user copies, then the
     * other hospital collections, returning the first copy that deserialises.
     */
    override suspend fun getEmergencyRequestById(requestId: String): Result<EmergencyRequest> = withContext(Dispatchers.IO) {
        try {
            // First try to find the request in ABC Hospital collection
            try {
                // Uses the default source, so Firestore may answer from its local cache, unlike
                // the doctor search.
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
                // A match under any user returns that user's copy before the hospital collections
                // are checked.
                val users = firestore.collection("users").get().await()
                for (userDoc in users.documents) {
                    try {
                        val userRequestDoc = firestore.collection("users")
                            .document(userDoc.id)
                            .collection("emergencyRequests")
                            .document(requestId)
                            .get()
                            .await()
                        
                        // A copy that exists but deserialises to null is passed over, and the scan
                        // continues.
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
                // Each hospital read has its own try, so one failure does not stop the scan.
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

            // Every stage either missed or failed; the underlying errors are dropped and only this
            // message is reported.
            return@withContext Result.failure(Exception("Request not found"))
        } catch (e: Exception) {
            // Catches anything thrown outside the per-stage try blocks.
            return@withContext Result.failure(e)
        }
    }
}
