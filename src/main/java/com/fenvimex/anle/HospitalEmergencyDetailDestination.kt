/*
 * Turns one navigation entry into the hospital's request-detail screen. The requestId argument
 * keys a LaunchedEffect that hands the remembered request, loading and error states to
 * LoadEmergencyRequest. HospitalEmergencyDetailScreen only reads those states and reports clicks
 * back. A status change goes through HospitalRepository and, on success, is patched into the local
 * copy rather than reloaded.
 */
package com.fenvimex.anle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.domain.repository.HospitalRepository
import com.fenvimex.anle.presentation.hospital.HospitalEmergencyDetailScreen
import kotlinx.coroutines.launch

/**
 * Loads the request named by the "requestId" argument and lets the hospital accept or reject it.
 * The status is written to the hospital's and the user's copies; the dashboard's listener shows it.
 */
class HospitalEmergencyDetailDestination(
    private val emergencyRepository: EmergencyRepository,
    private val hospitalRepository: HospitalRepository,
    private val navController: NavHostController,
    private val currentHospital: MutableState<HospitalRegistration?>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument becomes an empty id, which is still passed to the loader.
        val requestId = entry.arguments?.getString("requestId") ?: ""
        val emergencyRequest = remember { mutableStateOf<EmergencyRequest?>(null) }
        // Starts true so the first frame shows loading before the effect has run.
        val isLoading = remember { mutableStateOf(true) }
        val errorMessage = remember { mutableStateOf<String?>(null) }
        val isUpdating = remember { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()

        // Keyed on requestId: a new id cancels the running load and starts another, while
        // recomposition alone does not reload.
        LaunchedEffect(requestId) {
            LoadEmergencyRequest(emergencyRepository, requestId, emergencyRequest, isLoading, errorMessage).load()
        }

        HospitalEmergencyDetailScreen(
            request = emergencyRequest.value,
            isLoading = isLoading.value,
            errorMessage = errorMessage.value,
            isUpdating = isUpdating.value,
            onUpdateStatus = { status ->
                val request = emergencyRequest.value ?: return@HospitalEmergencyDetailScreen
                isUpdating.value = true
                coroutineScope.launch {
                    // The signed-in hospital's id wins; the request's own hospitalId is used only
                    // when no hospital is held.
                    val hospitalId = currentHospital.value?.id ?: request.hospitalId
                    // On success the shown request takes the new status and any old error is
                    // cleared; on failure the request keeps its old status and the message gives
                    // the cause.
                    hospitalRepository.updateEmergencyRequestStatus(requestId, hospitalId, status).fold(
                        onSuccess = {
                            errorMessage.value = null
                            emergencyRequest.value = request.copy(status = status)
                        },
                        onFailure = { errorMessage.value = "Could not update request: ${it.message}" }
                    )
                    // Reached after either outcome, so the screen stops showing an update in
                    // progress.
                    isUpdating.value = false
                }
            },
            onBack = { navController.popBackStack() }
        )
    }
}
