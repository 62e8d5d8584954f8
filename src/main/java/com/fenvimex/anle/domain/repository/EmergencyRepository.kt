/*
 * Declares the data operations for emergency requests: saving them, fetching one or all of a
 * user's requests, changing their status, and looking up doctors or hospitals by district.
 */
package com.fenvimex.anle.domain.repository

import com.fenvimex.anle.domain.model.Doctor
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.Hospital
import kotlinx.coroutines.flow.Flow

interface EmergencyRepository {
    suspend fun saveEmergencyRequest(request: EmergencyRequest): Result<String>
    suspend fun getEmergencyRequestById(requestId: String): Result<EmergencyRequest>
    /**
     * Unlike the one-shot calls, this returns a Flow, so callers collect it to receive updated
     * request lists over time.
     */
    suspend fun getUserEmergencyRequests(userId: String): Flow<List<EmergencyRequest>>
    suspend fun updateEmergencyRequestStatus(requestId: String, status: String): Result<Unit>
    suspend fun findDoctors(category: String, district: String): List<Doctor>
    suspend fun findHospitals(disease: String, district: String): List<Hospital>
}
