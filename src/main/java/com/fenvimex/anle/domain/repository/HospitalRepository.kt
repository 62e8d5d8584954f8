/*
 * Declares hospital account and dashboard operations: registering and logging in, checking for
 * duplicates, approval changes, streaming a hospital's emergency requests, updating their status,
 * and editing the profile or password.
 */
package com.fenvimex.anle.domain.repository

import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.HospitalRegistration
import kotlinx.coroutines.flow.Flow

interface HospitalRepository {
    suspend fun registerHospital(hospital: HospitalRegistration): Result<String>
    /**
     * The Result wraps a nullable registration, so a successful call may still carry no hospital
     * and callers must check both.
     */
    suspend fun loginHospital(email: String, password: String): Result<HospitalRegistration?>
    suspend fun checkHospitalExists(email: String, phone: String): Result<Boolean>
    /**
     * rejectionReason defaults to empty, so callers can pass only a status when no reason applies.
     */
    suspend fun updateHospitalApprovalStatus(hospitalId: String, status: String, rejectionReason: String = ""): Result<Unit>
    suspend fun getHospitalById(hospitalId: String): Result<HospitalRegistration?>
    
    // Dashboard Features
    suspend fun getEmergencyRequestsForHospital(hospitalId: String): Flow<List<EmergencyRequest>>
    /**
     * Unlike the emergency repository's version, this one also takes the id of the hospital making
     * the change.
     */
    suspend fun updateEmergencyRequestStatus(requestId: String, hospitalId: String, status: String): Result<Unit>

    // Profile Features
    suspend fun updateHospitalProfile(hospital: HospitalRegistration): Result<Unit>
    suspend fun updateHospitalPassword(hospitalId: String, newPassword: String): Result<Unit>
}
