package com.fenvimex.anle.data.repository

import com.fenvimex.anle.domain.model.Hospital
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

/**
 * Each cache key keeps its own timestamp, so storing results for one disease and district leaves
 * the timeout of the other keys running.
 */
internal suspend fun EmergencyRepositoryImpl.findHospitalsInCollection(disease: String, district: String): List<Hospital> {
    try {
        val startTime = System.currentTimeMillis()
        android.util.Log.d("EmergencyRepo", "Finding hospitals for disease: $disease, district: $district - started at $startTime")
        
        // Check cache first to avoid redundant queries
        val cacheKey = "$disease:$district"
        val currentTime = System.currentTimeMillis()
        // A cached empty list still counts as a hit, so a lookup that found nothing is not retried
        // until CACHE_TIMEOUT passes.
        if (hospitalCache.containsKey(cacheKey) && (currentTime - (hospitalCacheTimes[cacheKey] ?: 0L)) < CACHE_TIMEOUT) {
            android.util.Log.d("EmergencyRepo", "Using cached hospital results for $cacheKey")
            // The value can still be absent after containsKey, so fall back to an empty list
            // instead of failing.
            return hospitalCache[cacheKey] ?: emptyList()
        }
        
        android.util.Log.d("EmergencyRepo", "Cache invalidated or refresh forced. Fetching fresh results.")
        
        val hospitals = mutableListOf<Hospital>()
        
        // Search in top-level "Hospitals" collection
        try {
            // Log the top-level collection being checked
            android.util.Log.d("EmergencyRepo", "Searching in top-level Hospitals collection")
            
            // Load all hospital docs
            val mainHospQuerySnapshot = firestore.collection("Hospitals")
                .get(Source.DEFAULT)
                .await()
                
            val loopStartTime = System.currentTimeMillis()
            android.util.Log.d("EmergencyRepo", "Found ${mainHospQuerySnapshot.documents.size} hospitals in main collection. Processing started at $loopStartTime")
            
            for (doc in mainHospQuerySnapshot.documents) {
                try {
                    // Get data as a Map instead of using toObject
                    val docData = doc.data
                    if (docData == null) {
                        continue
                    }
                    
                    // Extract fields using mix of field names from both data structures
                    val docCategory = docData["Category"] as? String ?: docData["category"] as? String
                    val docDistrict = docData["District"] as? String ?: docData["district"] as? String
                    val status = docData["Status"] as? String ?: docData["status"] as? String
                    
                    // Filter by status - only process hospitals with Status == "True"
                    val isActive = status == "True"
                    // Only the exact string "True" passes, so "true" or a boolean true is skipped.
                    if (!isActive) {
                        continue
                    }
                    
                    // Additional check for district - must match exactly (case-insensitive)
                    val districtMatch = docDistrict != null && docDistrict.equals(district, ignoreCase = true)
                    // Documents with no district never match.
                    if (!districtMatch) {
                        continue
                    }
                    
                    // Skip hospitals with null or empty category
                    if (docCategory.isNullOrEmpty()) {
                        continue
                    }
                    
                    // Extract other fields
                    val docName = docData["Name"] as? String ?: docData["name"] as? String ?: doc.id
                    val docId = docData["Id"] as? String ?: docData["id"] as? String ?: doc.id
                    // Coordinates stay strings, and missing ones become "0.0" rather than null.
                    val docLat = docData["Latitude"] as? String ?: docData["latitude"] as? String ?: "0.0"
                    val docLong = docData["Longitude"] as? String ?: docData["longitude"] as? String ?: "0.0"
                    val docMapLink = docData["maplink"] as? String ?: docData["mapLink"] as? String ?: ""
                    
                    // Check if the condition matches - handle comma-separated list of categories
                    val categories = docCategory.split(",").map { it.trim() }
                    // Each entry must match whole, so "Cardiac, Stroke" matches "stroke" but not
                    // "Card".
                    val categoryMatch = categories.any { it.equals(disease, ignoreCase = true) }
                    
                    if (categoryMatch) {
                        val hospital = Hospital(
                            id = docId,
                            name = docName,
                            category = docCategory,
                            district = docDistrict,
                            latitude = docLat,
                            longitude = docLong,
                            mapLink = docMapLink
                        )
                        
                        android.util.Log.d("EmergencyRepo", "Hospital MATCH FOUND: ${hospital.name}")
                        hospitals.add(hospital)
                    }
                } catch (e: Exception) {
                    // One bad document is skipped without dropping matches already collected.
                    android.util.Log.e("EmergencyRepo", "Error processing hospital doc: ${e.message}")
                    // Continue with next hospital
                }
            }
            
            val loopEndTime = System.currentTimeMillis()
            android.util.Log.d("EmergencyRepo", "Hospital processing loop took ${loopEndTime - loopStartTime}ms")
            
        } catch (e: Exception) {
            // A failed query returns an empty list without caching it, so the next call queries
            // again.
            android.util.Log.e("EmergencyRepo", "Error querying main Hospitals collection: ${e.message}")
            return emptyList()
        }
        
        // Cache the results
        hospitalCache[cacheKey] = hospitals
        // currentTime was read before the query, so the timeout counts from the start of the
        // fetch.
        hospitalCacheTimes[cacheKey] = currentTime
        
        val endTime = System.currentTimeMillis()
        android.util.Log.d("EmergencyRepo", "Found ${hospitals.size} matching hospitals in ${endTime - startTime}ms")
        return hospitals
    } catch (e: Exception) {
        android.util.Log.e("EmergencyRepo", "Error in findHospitals: ${e.message}")
        return emptyList()
    }
}
