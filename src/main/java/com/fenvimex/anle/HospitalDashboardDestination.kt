/*
 * Shows the hospital dashboard through Compose navigation, but only while the shared
 * currentHospital state holds a hospital. A remembered list of emergency requests is filled by a
 * LaunchedEffect keyed on the hospital id and passed to HospitalDashboardScreen. The screen's
 * callbacks navigate to the detail or profile routes, or log out by removing the saved id,
 * clearing currentHospital and returning to onboard.
 */
package com.fenvimex.anle

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.domain.repository.HospitalRepository
import com.fenvimex.anle.presentation.hospital.HospitalDashboardScreen

class HospitalDashboardDestination(
    private val hospitalRepository: HospitalRepository,
    private val navController: NavHostController,
    private val sharedPreferences: SharedPreferences,
    private val currentHospital: MutableState<HospitalRegistration?>
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // When this is null nothing is drawn, and the later !! calls depend on this check.
        if (currentHospital.value != null) {
            // The list starts empty and survives recompositions, so the first frame shows no
            // requests.
            val emergencyRequests = remember {
                mutableStateOf<List<EmergencyRequest>>(emptyList())
            }
            // Changing the key id cancels the running effect and starts a new load for the new
            // hospital.
            LaunchedEffect(currentHospital.value!!.id) {
                // Load emergency requests for this hospital
                EmergencyRequestsLoader(hospitalRepository, currentHospital, emergencyRequests).load()
            }
            HospitalDashboardScreen(
                hospital = currentHospital.value!!,
                emergencyRequests = emergencyRequests.value,
                onViewEmergencyRequest = { request ->
                    navController.navigate("hospital_emergency_detail/${request.requestId}")
                },
                onNavigateToProfile = {
                    navController.navigate("hospital_profile")
                },
                onLogout = {
                    // Clear saved hospital credentials
                    sharedPreferences.edit()
                        .remove("hospitalId")
                        .apply()
                    currentHospital.value = null
                    navController.navigate("onboard") {
                        // Setting inclusive also removes the dashboard itself, so Back from
                        // onboard cannot return to it.
                        popUpTo("hospital_dashboard") { inclusive = true }
                    }
                }
            )
        }
    }
}
