/*
 * Streams the emergency requests for the currently selected hospital into shared Compose state,
 * routing every emission through EmergencyRequestsCollector.
 */
package com.fenvimex.anle

import androidx.compose.runtime.MutableState
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.domain.repository.HospitalRepository

class EmergencyRequestsLoader(
    private val hospitalRepository: HospitalRepository,
    private val currentHospital: MutableState<HospitalRegistration?>,
    private val emergencyRequests: MutableState<List<EmergencyRequest>>
) {

    suspend fun load() {
        // Throws NullPointerException if no hospital has been set, so call this only after login
        // or signup has filled currentHospital.
        val hospitalId = currentHospital.value!!.id
        hospitalRepository.getEmergencyRequestsForHospital(hospitalId)
            .collect(EmergencyRequestsCollector(emergencyRequests))
    }
}
