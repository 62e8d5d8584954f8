package com.fenvimex.anle

import android.content.Context
import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.presentation.emergency.EmergencyRequestDetailScreen
import com.fenvimex.anle.ui.theme.EmergencyRed

/**
 * Navigation destination body for the request detail screen. The same isLoading state is passed to
 * LoadRequestDetails and read by the loading view below.
 */
class EmergencyDetailContent(
    private val navController: NavHostController,
    private val emergencyRepository: EmergencyRepository,
    private val context: Context,
    private val isLoading: MutableState<Boolean>
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Try to get the request from the current backstack entry first
        var selectedRequest = navController.currentBackStackEntry?.savedStateHandle?.get<EmergencyRequest>("selected_request")

        // If not found in current entry, try to get from the previous backstack entry
        if (selectedRequest == null) {
            // Fall back to the entry below this one when the current entry has no request stored.
            selectedRequest = navController.previousBackStackEntry?.savedStateHandle?.get<EmergencyRequest>("selected_request")
            if (selectedRequest != null) {
                Log.d("NAVIGATION", "Copying request from previous to current backstack: ${selectedRequest.requestId}")
                // Copying into the current entry makes the first lookup succeed on later
                // recompositions, so the screen stops depending on the entry below.
                navController.currentBackStackEntry?.savedStateHandle?.set("selected_request", selectedRequest)
            }
        }

        Log.d("NAVIGATION", "Retrieved request from savedStateHandle: ${selectedRequest?.requestId ?: "null"}")

        // onBack writes both the returned flag and the request into the entry below before
        // popping, so they are in place when that entry becomes current.
        if (selectedRequest != null) {
            // We have the request, show the detail screen
            EmergencyRequestDetailScreen(
                request = selectedRequest,
                emergencyRepository = emergencyRepository,
                onBackClick = {
                    Log.d("NAVIGATION", "Setting returned_from_detail flag to true")
                    navController.previousBackStackEntry?.savedStateHandle?.set("returned_from_detail", true)

                    // Ensure the request is still available in the previous backstack entry
                    navController.previousBackStackEntry?.savedStateHandle?.set("selected_request", selectedRequest)

                    // Go back to previous screen
                    navController.popBackStack()
                },
                onNavigateToHome = {
                    Log.d("NAVIGATION", "Navigating directly to home screen after cancel")

                    // Navigate directly to home screen, popping everything up to and including emergency_requests
                    navController.navigate("home") {
                        // Inclusive removes emergency_requests and every entry above it, this
                        // detail screen included, so Back from home cannot return to them.
                        popUpTo("emergency_requests") { inclusive = true }
                    }
                }
            )
        } else {
            // First try to get the ID from the previous backstack
            val requestId = navController.previousBackStackEntry?.savedStateHandle?.get<String>("request_id")
                ?: navController.currentBackStackEntry?.savedStateHandle?.get<String>("request_id")

            // This lookup checks the previous entry first, the reverse of the request lookup
            // above.
            if (requestId != null) {
                // We have the ID but not the request, fetch it
                LaunchedEffect(requestId) {
                    // Keyed on requestId, so recomposition does not refetch. A new ID cancels and
                    // restarts the load, and leaving this branch cancels it.
                    LoadRequestDetails(
                        requestId,
                        emergencyRepository,
                        context,
                        navController,
                        isLoading
                    )(this)
                }

                // Show loading until fetch completes
                if (isLoading.value) {
                    // Drawn only while isLoading is true. Once it turns false this branch draws
                    // nothing until a recomposition finds the request.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(
                                color = EmergencyRed
                            )
                            Spacer(Modifier.height(16.dp))
                            Text(
                                "Loading request details...",
                                color = MaterialTheme.colorScheme.onBackground,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            } else {
                // Nothing found, try to recover
                LaunchedEffect(Unit) {
                    // Keyed on Unit, so recovery runs once each time this branch enters
                    // composition, not on every recomposition.
                    RequestNotFoundHandler(context, navController)(this)
                }
            }
        }
    }

}
