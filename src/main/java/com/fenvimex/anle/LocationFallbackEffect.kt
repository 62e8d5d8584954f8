package com.fenvimex.anle

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Provides a fallback location (New Delhi coordinates) if the location isn't ready in time
 */
class LocationFallbackEffect(
    private val isLocationReadyState: MutableState<Boolean>,
    private val userLatitudeState: MutableState<Double>,
    private val userLongitudeState: MutableState<Double>
){
    /**
     * Suspends for 10,000 ms, then writes the defaults only if the ready flag is still false.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Wait 10 seconds for the location to arrive
        delay(10000)

        // If location isn't ready yet, use default values
        if (!isLocationReadyState.value) {

            userLatitudeState.value = 28.6139
            userLongitudeState.value = 77.2090
            // The flag is set last, so anything waiting on it reads the fallback coordinates.
            isLocationReadyState.value = true
        }
    }
}
