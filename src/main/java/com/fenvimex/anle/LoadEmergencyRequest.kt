/*
 * Fetches one emergency request by id and writes the outcome into three caller-owned Compose
 * states. A successful Result sets the request, a failed Result sets an error from its exception,
 * and a thrown exception sets a second error; each path sets isLoading to false.
 */
package com.fenvimex.anle

import androidx.compose.runtime.MutableState
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.repository.EmergencyRepository

class LoadEmergencyRequest(
    private val repository: EmergencyRepository,
    private val requestId: String,
    private val emergencyRequest: MutableState<EmergencyRequest?>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) {
    suspend fun load() {
        try {
            val result = repository.getEmergencyRequestById(requestId)
            if (result.isSuccess) {
                // getOrThrow cannot throw here because isSuccess was checked first.
                emergencyRequest.value = result.getOrThrow()
                isLoading.value = false
            } else {
                // If the failure has no exception or message, the text ends in "null".
                errorMessage.value = "Failed to load request: ${result.exceptionOrNull()?.message}"
                isLoading.value = false
            }
        } catch (e: Exception) {
            errorMessage.value = "Error loading request: ${e.message}"
            isLoading.value = false
        }
    }
}
