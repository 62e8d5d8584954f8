/*
 * Shows the hospital list for an emergency once a user location is ready, and a waiting screen
 * until then. Hospitals and patient details come from the previous back-stack entry's
 * savedStateHandle. Each field falls back on its own to a cached_* value on the current entry when
 * the previous value is empty. Location is held in MutableState objects that are created here and
 * handed to updateLocation and LocationFallbackEffect. The screen switches to
 * HospitalListingsScreen when isLocationReadyState becomes true.
 */
package com.fenvimex.anle

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.Hospital
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.presentation.emergency.HospitalListingsScreen
import com.fenvimex.anle.ui.theme.EmergencyRed
import com.fenvimex.anle.util.LocationHelper

/**
 * The AnimatedContentScope receiver lets this be called from an animated navigation destination.
 * currentUser is read only for the patient id, and a null user gives an empty id.
 */
@Composable
fun AnimatedContentScope.HospitalListingsRoute(
    entry: NavBackStackEntry,
    navController: NavHostController,
    locationHelper: LocationHelper,
    emergencyRepository: EmergencyRepository,
    currentUser: MutableState<User?>
) {
    val previousEntry = navController.previousBackStackEntry
    // The list is typed List<*>, so its elements are unchecked here. A missing previous entry or
    // key gives an empty list. Non-Hospital elements are dropped later by filterIsInstance.
    val hospitals = previousEntry?.savedStateHandle?.get<List<*>>("hospitals") ?: emptyList<Any>()
    val patientName = previousEntry?.savedStateHandle?.get<String>("patient_name") ?: ""
    val patientPhone = previousEntry?.savedStateHandle?.get<String>("patient_phone") ?: ""
    val disease = previousEntry?.savedStateHandle?.get<String>("disease") ?: ""
    val address = previousEntry?.savedStateHandle?.get<String>("address") ?: ""

    // Keyed on the hospitals list, so the effect restarts only when that list changes by equality.
    // Only Hospital elements and the raw, not cached, patient strings are passed.
    LaunchedEffect(hospitals) {
        cacheHospitals(hospitals.filterIsInstance<Hospital>(), navController, patientName, patientPhone, disease, address)
    }

    val currentEntry = navController.currentBackStackEntry
    // The cache is used only when the previous list is empty and the key exists. An empty previous
    // list with three cached items shows three. A non-empty previous list always wins, even over a
    // larger cache.
    val finalHospitals = if (hospitals.isEmpty() && currentEntry?.savedStateHandle?.get<List<*>>("cached_hospitals") != null) {
        currentEntry.savedStateHandle.get<List<*>>("cached_hospitals")!!
    } else {
        hospitals
    }

    // An empty string counts as absent. If the previous name is empty and cached_name is set, the
    // cached name is shown, otherwise the previous value, possibly empty, is kept.
    val finalPatientName = if (patientName.isEmpty() && currentEntry?.savedStateHandle?.get<String>("cached_name") != null) {
        currentEntry.savedStateHandle.get<String>("cached_name")!!
    } else {
        patientName
    }

    val finalPatientPhone = if (patientPhone.isEmpty() && currentEntry?.savedStateHandle?.get<String>("cached_phone") != null) {
        currentEntry.savedStateHandle.get<String>("cached_phone")!!
    } else {
        patientPhone
    }

    val finalDisease = if (disease.isEmpty() && currentEntry?.savedStateHandle?.get<String>("cached_disease") != null) {
        currentEntry.savedStateHandle.get<String>("cached_disease")!!
    } else {
        disease
    }

    val finalAddress = if (address.isEmpty() && currentEntry?.savedStateHandle?.get<String>("cached_address") != null) {
        currentEntry.savedStateHandle.get<String>("cached_address")!!
    } else {
        address
    }

    // The 0.0 coordinates reach HospitalListingsScreen only after isLocationReady is true. Loading
    // starts true, so the first frame shows the location message.
    val userLatitudeState = remember { mutableStateOf(0.0) }
    val userLongitudeState = remember { mutableStateOf(0.0) }
    val isLocationReadyState = remember { mutableStateOf(false) }
    val isLocationLoadingState = remember { mutableStateOf(true) }
    val locationErrorState = remember { mutableStateOf<String?>(null) }
    // The delegated reads make recomposition track these values. The underlying State objects, not
    // these values, are passed to the effects so they can write.
    val userLatitude by userLatitudeState
    val userLongitude by userLongitudeState
    val isLocationReady by isLocationReadyState
    val isLocationLoading by isLocationLoadingState
    val locationError by locationErrorState
    // Holds the most recent coordinate pair across recompositions and is handed to
    // updateLocation.
    val lastLatLng = remember { mutableStateOf<Pair<Double, Double>?>(null) }

    // The Unit key runs updateLocation once while this route stays composed. Recomposition does
    // not restart it.
    LaunchedEffect(Unit) {
        updateLocation(
            locationHelper = locationHelper,
            lastLatLng = lastLatLng,
            isLocationLoading = isLocationLoadingState,
            locationError = locationErrorState,
            userLatitude = userLatitudeState,
            userLongitude = userLongitudeState,
            isLocationReady = isLocationReadyState
        )
    }

    if (isLocationReady) {
        // The count logged includes any non-Hospital elements, before filtering.
        Log.d("HospitalListing", "Showing HospitalListingsScreen - hospitals count: ${finalHospitals.size}")
        HospitalListingsScreen(
            hospitals = finalHospitals.filterIsInstance<Hospital>(),
            userLatitude = userLatitude,
            userLongitude = userLongitude,
            patientName = finalPatientName,
            patientPhone = finalPatientPhone,
            disease = finalDisease,
            address = finalAddress,
            emergencyRepository = emergencyRepository,
            onBack = { navController.popBackStack() },
            patientId = currentUser.value?.id ?: ""
        )
    } else {
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = EmergencyRed)
                Spacer(Modifier.height(16.dp))
                // Loading takes priority over an error. For example, loading false with an error
                // set shows "Using approximate location", and neither set shows "Preparing nearby
                // hospitals...".
                Text(
                    text = if (isLocationLoading) "Getting your precise location..." else if (locationError != null) "Using approximate location" else "Preparing nearby hospitals...",
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center
                )
                // The error text appears under the main message only while the screen is still
                // waiting.
                if (locationError != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = locationError!!,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // This effect sits inside the waiting branch. It is cancelled once isLocationReady
                // becomes true and the branch leaves composition. It holds the state objects, so
                // it always sees current values.
                LaunchedEffect(Unit) {
                    // The value returned by LocationFallbackEffect is invoked with this effect's
                    // CoroutineScope, so its work is cancelled with the effect.
                    LocationFallbackEffect(isLocationReadyState, userLatitudeState, userLongitudeState)(this)
                }
            }
        }
    }
}
