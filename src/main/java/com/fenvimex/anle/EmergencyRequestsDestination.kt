package com.fenvimex.anle

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.presentation.emergency.EmergencyRequestsScreen

class EmergencyRequestsDestination(
    private val navController: NavHostController,
    private val emergencyRepository: EmergencyRepository,
    private val currentUserState: MutableState<User?>
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Log any preserved request and clear the return flag
        LaunchedEffect(Unit) {
            // Effects run after the first composition, so the flag removal here comes after the
            // read below. This block only logs the stored request and never removes it.
            val savedStateRequest = navController.currentBackStackEntry?.savedStateHandle
                ?.get<EmergencyRequest>("selected_request")

            if (savedStateRequest != null) {
                Log.d("NAVIGATION", "Preserving request during refresh: ${savedStateRequest.requestId}")
            }

            // Clear the return flag
            navController.currentBackStackEntry?.savedStateHandle?.remove<Boolean>("returned_from_detail")
        }

        // Check if we're just returning from detail
        val justReturnedFromDetail = navController.currentBackStackEntry?.savedStateHandle
            ?.get<Boolean>("returned_from_detail") ?: false

        // Clear the return flag once it has been read
        if (justReturnedFromDetail) {
            // The flag is removed during composition, so only the first composition after
            // returning passes true. Later recompositions read false.
            navController.currentBackStackEntry?.savedStateHandle?.remove<Boolean>("returned_from_detail")
        }

        // With no current user, the screen gets an empty number.
        val userNumber = currentUserState.value?.number ?: ""

        // The request is written to both entries before navigating. After navigate, this entry
        // becomes the detail screen's previous entry, which holds it under "selected_request".
        EmergencyRequestsScreen(
            userNumber = userNumber,
            repository = emergencyRepository,
            onBack = { navController.popBackStack() },
            onRequestSelected = { request ->
                // Store the selected request in both current and previous back stack entries
                Log.d("NAVIGATION", "Storing request in savedStateHandle: ${request.requestId}")

                // Store in current back stack entry
                navController.currentBackStackEntry?.savedStateHandle?.set("selected_request", request)

                // Also store in the previous back stack entry
                navController.previousBackStackEntry?.savedStateHandle?.set("selected_request", request)

                // Navigate to details
                navController.navigate("emergency_request_detail")
            },
            returnedFromDetail = justReturnedFromDetail
        )
    }
}
