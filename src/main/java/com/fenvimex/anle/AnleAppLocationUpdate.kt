/*
 * Resolves the user's coordinates into caller-owned Compose states in three tiers: a fresh fix
 * from the location helper, then the pair kept in lastLatLng, then fixed fallback coordinates.
 * lastLatLng carries the chosen position from one call to the next.
 */
package com.fenvimex.anle

import android.util.Log

import androidx.compose.runtime.MutableState

import com.fenvimex.anle.util.LocationHelper
import kotlinx.coroutines.CancellationException

suspend fun updateLocation(
    locationHelper: LocationHelper,
    lastLatLng: MutableState<Pair<Double, Double>?>,
    isLocationLoading: MutableState<Boolean>,
    locationError: MutableState<String?>,
    userLatitude: MutableState<Double>,
    userLongitude: MutableState<Double>,
    isLocationReady: MutableState<Boolean>
) {
    // Every path but cancellation, including the catch, ends with isLocationReady true, and finally
    // always clears the loading flag.
    try {
        isLocationLoading.value = true
        // Clearing the error first keeps a message from an earlier failure from outliving a later
        // success.
        locationError.value = null

        // Updates start before the fix is requested; an exception from either call reaches the
        // generic catch.
        locationHelper.startLocationUpdates()
        val location = locationHelper.getAccurateLocation()

        if (location != null) {
            userLatitude.value = location.latitude
            userLongitude.value = location.longitude
            // Remembering the fix lets a later call whose lookup returns null reuse it below.
            lastLatLng.value = Pair(location.latitude, location.longitude)
            Log.d("LOCATION", "Using accurate location: ${location.latitude}, ${location.longitude}, accuracy: ${location.accuracy}m")
            isLocationReady.value = true
        } else {
            lastLatLng.value?.let { (lat, lng) ->
                userLatitude.value = lat
                userLongitude.value = lng
                isLocationReady.value = true
                Log.d("LOCATION", "Using saved location: ${userLatitude.value}, ${userLongitude.value}")
            } ?: run {
                // Fallback to Delhi coordinates if no location available
                userLatitude.value = 28.6139
                userLongitude.value = 77.2090
                lastLatLng.value = Pair(28.6139, 77.2090)
                isLocationReady.value = true
                Log.d("LOCATION", "Using fallback location: ${userLatitude.value}, ${userLongitude.value}")
            }
        }
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so without this rethrow the generic catch would
        // swallow cancellation and mark the location ready.
        throw e
    } catch (e: Exception) {
        // On error, the last remembered position, else the Delhi coordinates
        userLatitude.value = lastLatLng.value?.first ?: 28.6139
        userLongitude.value = lastLatLng.value?.second ?: 77.2090
        // Writing the chosen pair back means the next call finds a saved position even after this
        // failure.
        lastLatLng.value = Pair(userLatitude.value, userLongitude.value)
        isLocationReady.value = true // Set ready even on error
        locationError.value = "Could not determine your location: ${e.message}"
        Log.e("LOCATION", "Error getting location: ${e.message}", e)
    } finally {
        isLocationLoading.value = false
    }
}
