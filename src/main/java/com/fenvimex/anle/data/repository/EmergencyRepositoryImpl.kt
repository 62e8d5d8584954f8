package com.fenvimex.anle.data.repository

import android.util.Log
import com.fenvimex.anle.domain.model.Doctor
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

class EmergencyRepositoryImpl {
    suspend fun findDoctors(category: String): List<Doctor> {
        try {
            val startTime = System.currentTimeMillis()
            Log.d("EmergencyRepo", "Finding doctors for category: $category - started at $startTime")

            // Check cache first
            val cacheKey = category
            // Taken before the fetch, so an entry's age counts from when the request started, not
            // from when it finished.
            val currentTime = System.currentTimeMillis()
            // The key is the raw argument, so "Cardio" and "cardio" are cached separately even
            // though matching ignores case.
            if (doctorCache.containsKey(cacheKey) &&
                (currentTime - lastDoctorCacheTime) < CACHE_TIMEOUT
            ) {
                Log.d("EmergencyRepo", "Using cached doctor results for $cacheKey")
                return doctorCache[cacheKey] ?: emptyList()
            }

            // Cache invalidated or expired, fetching fresh data
            Log.d("EmergencyRepo", "Doctor cache invalidated or refresh forced. Fetching fresh results.")

            val results = mutableListOf<Doctor>()

            // Query the root 'Doctors' collection
            try {
                Log.d("EmergencyRepo", "Searching in Doctors collection")
                // SERVER skips Firestore's local cache; offline, this throws and is caught below,
                // giving an empty result.
                val doctorsSnapshot = firestore.collection("Doctors")
                    .get(Source.SERVER)
                    .await()

                // Filter client-side: Check both 'Category' and 'Status'/'status'
                val loopStartTime = System.currentTimeMillis()
                Log.d("EmergencyRepo", "Found ${doctorsSnapshot.documents.size} doctors total. Processing started at $loopStartTime")

                // A malformed document is skipped by the inner catch and does not abort the rest.
                doctorsSnapshot.documents.forEach { doc ->
                    try {
                        val data = doc.data ?: return@forEach

                        // Handle both 'Category' and 'category' keys
                        val docCategory = data["Category"] as? String ?: data["category"] as? String
                        val docStatus = data["Status"] as? String ?: data["status"] as? String

                        // ACCEPT both "True" and "Active" status
                        val isActive = docStatus.equals("True", ignoreCase = true) || docStatus.equals("Active", ignoreCase = true)

                        // A null status fails both equals checks, so documents without one are
                        // skipped. A category of "Cardiology, General" splits to ["Cardiology",
                        // "General"] and matches "general".
                        if (isActive && !docCategory.isNullOrEmpty()) {
                            // Categories could be comma-separated
                            val docCategories = docCategory.split(",").map { it.trim() }

                            // Exact match (case insensitive)
                            val hasMatchingCategory = docCategories.any { docCat ->
                                docCat.equals(category, ignoreCase = true)
                            }

                            if (hasMatchingCategory) {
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
                                        // A Number may be a Long or a Double. An unparseable
                                        // "Rating" string gives 4.5 without trying "rating".
                                        data["Rating"] is Number -> (data["Rating"] as Number).toFloat()
                                        data["Rating"] is String -> (data["Rating"] as String).toFloatOrNull() ?: 4.5f
                                        data["rating"] is Number -> (data["rating"] as Number).toFloat()
                                        data["rating"] is String -> (data["rating"] as String).toFloatOrNull() ?: 4.5f
                                        else -> 4.5f
                                    },
                                    imageUrl = data["ImageUrl"] as? String ?: data["imageUrl"] as? String ?: "",
                                    isAvailable = true
                                )
                                Log.d("EmergencyRepo", "Doctor MATCH FOUND: ${doctor.name}")
                                results.add(doctor)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("EmergencyRepo", "Error processing doctor doc: ${e.message}")
                    }
                }
                val loopEndTime = System.currentTimeMillis()
                Log.d("EmergencyRepo", "Doctor processing loop took ${loopEndTime - loopStartTime}ms")
            } catch (e: Exception) {
                Log.e("EmergencyRepo", "Error querying Doctors collection: ${e.message}")
            }

            // Cache the results
            doctorCache[cacheKey] = results
            // One timestamp covers every category, so fetching any category restarts the timeout
            // for all cached entries. The list from a failed query is cached too, so a failed
            // query yields an empty result until the timeout passes.
            lastDoctorCacheTime = currentTime

            val endTime = System.currentTimeMillis()
            Log.d("EmergencyRepo", "Found ${results.size} matching doctors in ${endTime - startTime}ms")
            return results

        } catch (e: Exception) {
            Log.e("EmergencyRepo", "Error in findDoctors: ${e.message}")
            return emptyList()
        }
    }

}
