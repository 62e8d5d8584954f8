/*
 * Fetches one emergency request by its id from the repository and hands it to navigation state, or
 * reports the failure and leaves the screen. On success the request is written under
 * "selected_request" into both the current and previous back stack entries, the same key the
 * requests list writes before navigating. A failed Result and a thrown exception both take the
 * same path: a toast, a pause and a pop.
 */
package com.fenvimex.anle

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.repository.EmergencyRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

 class LoadRequestDetails (
private val requestId:String,
private val emergencyRepository: EmergencyRepository,
private val context: Context,
private val navController:NavHostController,
private val isLoadingState: MutableState<Boolean>
){
    /**
     * Loading is set true first. Every path resets it: success and cancellation at once, failure
     * only after the 2000 ms pause and the pop.
     */
    suspend operator fun invoke (scope: CoroutineScope) {
        isLoadingState.value = true

        Log.d("NAVIGATION", "Attempting to load request by ID: $requestId")
        try {
            // Failure can arrive as a failed Result, which is handled in onFailure, or as a thrown
            // exception, which is handled by the catch blocks below.
            val result = emergencyRepository.getEmergencyRequestById(requestId)
            // fold is inline, so the suspending delay can be called inside onFailure.
            result.fold(
                onSuccess = { request ->
                    Log.d("NAVIGATION", "Successfully loaded request: ${request.requestId}")
                    // Store the request in the previous and current back stack entries
                    navController.previousBackStackEntry?.savedStateHandle?.set("selected_request", request)
                    navController.currentBackStackEntry?.savedStateHandle?.set("selected_request", request)
                    isLoadingState.value = false
                },
                onFailure = { error ->
                    Log.e("NAVIGATION", "Failed to load request with ID: $requestId", error)
                    Toast.makeText(
                        context,
                        "Error loading request details: ${error.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    delay(2000) // Give user time to see the error
                    navController.popBackStack()
                    isLoadingState.value = false
                }
            )
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Exception catch, because CancellationException is
            // an Exception. Rethrowing it lets the cancellation go on instead of falling through
            // to the toast and pop.
            isLoadingState.value = false
            throw e
        } catch (e: Exception) {
            Log.e("NAVIGATION", "Exception loading request details", e)
            Toast.makeText(
                context,
                "Error loading request details: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
            delay(2000) // Give user time to see the error
            navController.popBackStack()
            isLoadingState.value = false
        }
    }
}
