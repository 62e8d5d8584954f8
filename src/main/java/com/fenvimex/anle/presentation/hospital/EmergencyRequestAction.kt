/*
 * Wraps a click callback and one request into a no-argument action that hands that request back
 * when invoked.
 */
package com.fenvimex.anle.presentation.hospital

import com.fenvimex.anle.domain.model.EmergencyRequest

internal class EmergencyRequestAction(
    private val onEmergencyRequestClick: (EmergencyRequest) -> Unit,
    private val request: EmergencyRequest
) : () -> Unit {
    override fun invoke() {
        onEmergencyRequestClick(request)
    }
}
