/*
 * Signs up a hospital in two repository steps: first a check for an existing hospital by email and
 * admin phone, then registration. Each step returns a Result, and a failure is logged and ends the
 * call. On success the returned id is copied into the hospital and published to currentHospital.
 * The id is also stored under "hospitalId", and the dashboard replaces the signup route. Every
 * exit path sets isLoading to false.
 */
package com.fenvimex.anle

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.domain.repository.HospitalRepository
import com.fenvimex.anle.util.CrashReporter

suspend fun submitHospitalSignup(
    hospitalRepository: HospitalRepository,
    hospital: HospitalRegistration,
    crashReporter: CrashReporter,
    isLoading: MutableState<Boolean>,
    sharedPreferences: SharedPreferences,
    navController: NavHostController,
    currentHospital: MutableState<HospitalRegistration?>
) {
    try {
        // Check if hospital already exists
        val existsResult = hospitalRepository.checkHospitalExists(hospital.email, hospital.adminPhone)
        // Returning here keeps getOrThrow from rethrowing into the outer catch, which would log
        // the error under a different message.
        existsResult.exceptionOrNull()?.let { e ->
            crashReporter.logCrash("Error checking hospital existence", e)
            isLoading.value = false
            return
        }

        // A duplicate ends silently, with no log and no navigation.
        if (existsResult.getOrThrow()) {
            // Hospital already exists
            isLoading.value = false
            return
        }

        // Register the hospital
        val registrationResult = hospitalRepository.registerHospital(hospital)
        registrationResult.exceptionOrNull()?.let { e ->
            crashReporter.logCrash("Error registering hospital", e)
            isLoading.value = false
            return
        }

        val hospitalId = registrationResult.getOrThrow()
        // copy keeps every other field and only fills in the id returned by registration.
        val registeredHospital = hospital.copy(id = hospitalId)

        currentHospital.value = registeredHospital
        sharedPreferences.edit().putString("hospitalId", hospitalId).apply()

        isLoading.value = false

        navController.navigate("hospital_dashboard") {
            // The inclusive pop removes signup from the back stack, so Back from the dashboard
            // cannot return to the form.
            popUpTo("hospital_signup") { inclusive = true }
        }
    } catch (e: Exception) {
        // Catches anything thrown by the repository calls, the preferences edit or navigate.
        crashReporter.logCrash("Error in hospital signup", e)
        isLoading.value = false
    }
}
