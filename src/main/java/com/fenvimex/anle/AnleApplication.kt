/*
 * An Application subclass whose startup sets up Firebase with a persistent Firestore cache,
 * installs or updates the security provider through Google Play services, and chains a logging
 * uncaught-exception handler in front of the existing one. onCreate runs these three steps in that
 * fixed order. The companion object keeps a process-wide flag, so ensureSecurityProvider skips the
 * install once it has succeeded. Setup errors are caught so that startup continues; they are
 * logged only in debug builds, except when setting up the crash handler fails.
 */
package com.fenvimex.anle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class AnleApplication : Hilt_AnleApplication() {
    
    companion object {
        private const val TAG = "AnleApplication"
        /**
         * Set only after installIfNeeded returns without throwing, so any failure leaves it false
         * and the next ensureSecurityProvider call tries again.
         */
        private var securityProviderUpdated = false
        /**
         * Multiplied by 1024 * 1024 when applied, so 100 becomes 104,857,600 bytes of Firestore
         * cache.
         */
        private const val FIRESTORE_CACHE_SIZE_MB = 100L
        
        /**
         * Update the security provider if it hasn't been updated yet
         */
        @JvmStatic
        fun ensureSecurityProvider(context: Context) {
            if (!securityProviderUpdated) {
                updateSecurityProvider(context)
            }
        }
        
        /**
         * Update security provider using Google Play Services
         */
        @JvmStatic
        fun updateSecurityProvider(context: Context) {
            try {
                ProviderInstaller.installIfNeeded(context.applicationContext)
                securityProviderUpdated = true
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Security Provider updated successfully")
                }
            } catch (e: GooglePlayServicesRepairableException) {
                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Google Play Services needs to be updated", e)
                }
                
                // Prompt user to update Play Services
                val apiAvailability = GoogleApiAvailability.getInstance()
                // Availability is queried again so that a prompt appears only when Play services
                // reports a non-success code the user can resolve.
                val resultCode = apiAvailability.isGooglePlayServicesAvailable(context)
                
                if (resultCode != ConnectionResult.SUCCESS && apiAvailability.isUserResolvableError(resultCode)) {
                    // An error dialog needs an Activity; for an application or service context, a
                    // system notification is posted instead.
                    if (context is Activity) {
                        apiAvailability.getErrorDialog(
                            context,
                            resultCode,
                            9000
                        )?.show()
                    } else {
                        apiAvailability.showErrorNotification(context, resultCode)
                    }
                }
            } catch (e: GooglePlayServicesNotAvailableException) {
                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Google Play Services not available", e)
                }
            } catch (e: Exception) {
                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Error updating security provider", e)
                }
            }
        }
    }
    
    /**
     * The application itself is not an Activity, so a repairable Play services error found at
     * startup is shown as a notification rather than a dialog.
     */
    override fun onCreate() {
        super.onCreate()
        
        // Initialize Firebase with performance optimizations
        initializeFirebaseWithOptimizations()
        
        // Update the security provider at application startup
        updateSecurityProvider(this)
        
        // Set up global uncaught exception handler
        setupCrashReporting()
    }
    
    /**
     * Initialize Firebase with optimized settings
     */
    private fun initializeFirebaseWithOptimizations() {
        try {
            // Initialize Firebase App
            FirebaseApp.initializeApp(this)
            
            // Configure Firestore with optimized cache settings
            val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .setCacheSizeBytes(FIRESTORE_CACHE_SIZE_MB * 1024 * 1024) // Convert MB to bytes
                .build()
            
            // Firestore accepts settings only before the instance is first used, so this runs
            // early in onCreate; if anything here throws, the catch below leaves Firestore on its
            // defaults.
            FirebaseFirestore.getInstance().firestoreSettings = settings
            
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Firebase initialized successfully with optimized settings")
            }
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "Error initializing Firebase", e)
            }
        }
    }
    
    /**
     * Set up crash reporting
     */
    private fun setupCrashReporting() {
        try {
            // The previous handler is captured before it is replaced so the new one can forward to
            // it; if there was none, the exception is only logged.
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                // Log to system
                Log.e(TAG, "Uncaught exception in thread: ${thread.name}", throwable)
                
                // Call the default handler
                defaultHandler?.uncaughtException(thread, throwable)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up crash reporting", e)
        }
    }
}
