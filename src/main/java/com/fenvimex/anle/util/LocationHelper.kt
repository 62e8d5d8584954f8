/*
 * Supplies the device position to coroutine callers through the fused location provider, keeping
 * two caches: the newest fix of any quality and the newest fix under 100 m accuracy.
 * startLocationUpdates registers one long-lived callback on the main looper that refreshes both
 * caches about every 500 ms, and stopLocationUpdates removes it. getAccurateLocation returns the
 * accurate cache if set; otherwise it starts updates and waits up to 15 s for a one-shot fix, then
 * falls back to the any-quality cache. getLastLocation tries a current fix, then the provider's
 * last fix, then the cache. startLocationUpdates and both getters check fine or coarse permission
 * before touching the client.
 */
package com.fenvimex.anle.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

/**
 * Both caches are written from callbacks posted to the main looper and from the suspend getters,
 * so they can change between a caller's reads.
 */
class LocationHelper(private val context: Context) {
    /**
     * Fallback returned when fresh requests fail, time out or find nothing; it may be null or of
     * poor accuracy.
     */
    private var lastKnownLocation: Location? = null
    /**
     * Set only when accuracy is under REQUIRED_ACCURACY_METERS and never cleared in this class, so
     * once set, getAccurateLocation keeps returning it whatever its age.
     */
    private var lastAccurateLocation: Location? = null
    /**
     * Assigned inside the init try block; if that assignment throws, any later access raises
     * UninitializedPropertyAccessException, which start and stop catch as Exception and log.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Stops the shared callback from being registered twice; it becomes true only after
     * requestLocationUpdates returns without throwing.
     */
    private var isLocationUpdateStarted = false
    private lateinit var locationCallback: LocationCallback
    
    companion object {
        private const val LOCATION_TIMEOUT_MS = 15000L // 15 seconds timeout
        /**
         * The comparison is strict, so a fix of 99.5 m counts as accurate and one of exactly 100.0
         * m does not.
         */
        private const val REQUIRED_ACCURACY_METERS = 100f // acceptable accuracy in meters
    }

    init {
        // Initialize with error handling
        try {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // lastLocation is the newest fix in the batch; a result without one leaves
                    // both caches unchanged.
                    locationResult.lastLocation?.let { location ->
                        lastKnownLocation = location
                        
                        Log.d("LOCATION", "Location updated: ${location.latitude}, ${location.longitude}, accuracy: ${location.accuracy}m")
                        
                        // Only store locations with high accuracy
                        if (location.accuracy < REQUIRED_ACCURACY_METERS) {
                            lastAccurateLocation = location
                            Log.d("LOCATION", "Accurate location stored: ${location.latitude}, ${location.longitude}, accuracy: ${location.accuracy}m")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LOCATION", "Error initializing location services: ${e.message}", e)
        }
    }

    /**
     * Returns early without setting the flag when updates are already running, permission is
     * missing or both providers are off, so a later call can try again.
     */
    fun startLocationUpdates() {
        if (isLocationUpdateStarted) {
            return
        }
        if (!hasLocationPermission()) {
            Log.e("LOCATION", "Cannot start location updates without permission")
            return
        }

        try {
            // Check if location services are enabled on the device
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            val isGpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
            val isNetworkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
            
            // Updates are requested only if at least one of the GPS or network providers is on.
            if (!isGpsEnabled && !isNetworkEnabled) {
                Log.e("LOCATION", "Location is disabled on device")
                return
            }
            
            // Optimize for high accuracy
            val locationRequest = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, // Prioritize GPS accuracy over battery
                500L // Update interval (500ms)
            )
                .setWaitForAccurateLocation(true) // Wait for accurate location
                .setMinUpdateIntervalMillis(500L)
                .setMaxUpdateDelayMillis(1000L)
                .build()

            // Callbacks arrive on the main thread's looper whatever thread calls this method.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )

            isLocationUpdateStarted = true
            Log.d("LOCATION", "Location updates started with high accuracy settings")
        } catch (e: Exception) {
            Log.e("LOCATION", "Error starting location updates: ${e.message}", e)
        }
    }

    fun stopLocationUpdates() {
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
            // Clearing the flag lets the next startLocationUpdates register the callback again.
            isLocationUpdateStarted = false
            Log.d("LOCATION", "Location updates stopped")
        } catch (e: Exception) {
            Log.e("LOCATION", "Error stopping location updates: ${e.message}", e)
        }
    }
    
    /**
     * Permission is checked at run time through hasLocationPermission, so the lint warning is
     * suppressed.
     */
    @SuppressLint("MissingPermission")
    suspend fun getAccurateLocation(): Location? {
        // Always check permission first
        if (!hasLocationPermission()) {
            Log.e("LOCATION", "Cannot get location without permission")
            return null
        }
        
        try {
            // Try to use stored accurate location first
            if (lastAccurateLocation != null) {
                Log.d("LOCATION", "Using stored accurate location: ${lastAccurateLocation!!.latitude}, ${lastAccurateLocation!!.longitude}, accuracy: ${lastAccurateLocation!!.accuracy}m")
                // The cached accurate fix wins even when an older one than the live updates could
                // give.
                return lastAccurateLocation
            }
            
            // Ensure we have active location updates
            if (!isLocationUpdateStarted) {
                // This may return quietly, for example when both providers are off; the wait below
                // then depends only on the one-shot request.
                startLocationUpdates()
            }
            
            // Wait for a new accurate location with timeout
            val location = withTimeoutOrNull(LOCATION_TIMEOUT_MS) {
                // After 15000 ms withTimeoutOrNull cancels the inner suspension, which fires its
                // invokeOnCancellation cleanup, and yields null.
                getAccurateLocationWithTimeout()
            }
            
            if (location != null) {
                lastKnownLocation = location
                if (location.accuracy < REQUIRED_ACCURACY_METERS) {
                    lastAccurateLocation = location
                }
                Log.d("LOCATION", "Fresh location obtained: ${location.latitude}, ${location.longitude}, accuracy: ${location.accuracy}m")
            }
            
            // On timeout this yields the any-quality cache, which may be a coarse fix or null.
            return location ?: lastKnownLocation
        } catch (e: CancellationException) {
            // Rethrown so that cancellation by the caller propagates instead of being turned into
            // a cached-location return.
            throw e
        } catch (e: Exception) {
            Log.e("LOCATION", "Error getting accurate location: ${e.message}", e)
            return lastKnownLocation
        }
    }
    
    @SuppressLint("MissingPermission")
    private suspend fun getAccurateLocationWithTimeout(): Location? = suspendCancellableCoroutine { continuation ->
        try {
            // An interval of 0 together with setMaxUpdates(1) asks for a single fix as soon as one
            // is available.
            val locationRequest = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                0L // Get the most up-to-date location
            )
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(0L)
                .setMaxUpdates(1) // Just get one update
                .build()
            
            val listener = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    val location = result.lastLocation
                    if (location != null) {
                        // The listener removes itself on its first non-null fix; the isCompleted
                        // check avoids resuming a second time, which would throw
                        // IllegalStateException.
                        fusedLocationClient.removeLocationUpdates(this)
                        if (!continuation.isCompleted) {
                            continuation.resume(location)
                        }
                    }
                }
            }
            
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                listener,
                Looper.getMainLooper()
            )
            
            // Removes the one-shot listener when the timeout or the caller cancels the wait.
            continuation.invokeOnCancellation {
                fusedLocationClient.removeLocationUpdates(listener)
            }
        } catch (e: Exception) {
            Log.e("LOCATION", "Error in getAccurateLocationWithTimeout: ${e.message}", e)
            // On error it resumes with the cached fix; if that cache is null the continuation
            // stays suspended until the caller's timeout cancels it.
            if (!continuation.isCompleted) {
                lastKnownLocation?.let { continuation.resume(it) }
            }
        }
    }

    @SuppressLint("MissingPermission")
    suspend fun getLastLocation(): Location? {
        // Check permission before making location calls
        if (!hasLocationPermission()) {
            Log.e("LOCATION", "Cannot get location without permission")
            return null
        }
        
        return try {
            // Try multiple location sources
            val currentLocation = try {
                // A null cancellation token means the request cannot be cancelled from here; await
                // suspends until the Task finishes and rethrows its failure, which is caught
                // below.
                fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
            } catch (e: Exception) {
                Log.e("LOCATION", "Error getting current location: ${e.message}", e)
                null
            }
            
            if (currentLocation != null) {
                // Only lastKnownLocation is updated on this path, even for a fix under 100 m, so
                // getAccurateLocation cannot reuse it as accurate.
                lastKnownLocation = currentLocation
                Log.d("LOCATION", "Fresh location obtained: ${currentLocation.latitude}, ${currentLocation.longitude}")
                return currentLocation
            }

            // Fall back to last location if current location fails
            val lastLocation = try {
                // The provider's own cached fix can be null, for example when no fix has been
                // obtained yet.
                fusedLocationClient.lastLocation.await()
            } catch (e: Exception) {
                Log.e("LOCATION", "Error getting last location: ${e.message}", e)
                null
            }
            
            if (lastLocation != null) {
                lastKnownLocation = lastLocation
                Log.d("LOCATION", "Last location obtained: ${lastLocation.latitude}, ${lastLocation.longitude}")
                return lastLocation
            }
            
            // Return cached location as a last resort
            lastKnownLocation
        } catch (e: Exception) {
            Log.e("LOCATION", "Error getting location: ${e.message}", e)
            // Any unexpected error falls back to the cache rather than propagating.
            lastKnownLocation
        }
    }

    /**
     * Either permission is enough, so with coarse-only access fixes may never beat 100 m and
     * lastAccurateLocation can stay null.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
}
