/*
 * Pushes each list a flow emits into a Compose state holder, so any reader of that state
 * recomposes with the newest requests.
 */
package com.fenvimex.anle

import androidx.compose.runtime.MutableState
import com.fenvimex.anle.domain.model.EmergencyRequest
import kotlinx.coroutines.flow.FlowCollector

internal class EmergencyRequestsCollector(
    private val emergencyRequests: MutableState<List<EmergencyRequest>>
) : FlowCollector<List<EmergencyRequest>> {

    override suspend fun emit(value: List<EmergencyRequest>) {
        emergencyRequests.value = value
    }
}
