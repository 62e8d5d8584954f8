/*
 * Renders the emergency assistance screen for one navigation destination, filling it from the
 * shared current user state and wiring its callbacks to the nav controller. Confirming a request
 * stores the hospitals and patient details in the current entry's saved state handle, then
 * navigates to hospital_listings. A successful request goes to emergency_requests, and back pops
 * the stack.
 */
package com.fenvimex.anle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.presentation.emergency.EmergencyAssistanceScreen

/**
 * Holds the repository, controller and user state so the destination can be called like a
 * composable.
 */
class AnleAppEmergencyDestination(
    private val emergencyRepository: EmergencyRepository,
    private val navController: NavHostController,
    private val currentUserState: MutableState<User?>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Reading through the delegate subscribes this composition to the state, so a user change
        // recomposes with new values.
        val currentUser by currentUserState
        // With no user, name, number and address become empty strings rather than null.
        val name = currentUser?.name ?: ""
        val number = currentUser?.number ?: ""
        // The address is joined from four fields, e.g. address "12 Main St", city "Pune", state
        // "MH", pincode "411001" gives "12 Main St, Pune, MH 411001".
        val address = currentUser?.let { "${it.address}, ${it.city}, ${it.state} ${it.pincode}" } ?: ""

        // In onConfirmRequest the handle writes come before navigate, so the values land on this
        // screen's entry and not on the hospital_listings entry.
        EmergencyAssistanceScreen(
            name = name,
            number = number,
            address = address,
            api = emergencyRepository,
            onConfirmRequest = { hospitals, name, number, disease, address ->
                navController.currentBackStackEntry?.savedStateHandle?.set("hospitals", hospitals)
                navController.currentBackStackEntry?.savedStateHandle?.set("patient_name", name)
                navController.currentBackStackEntry?.savedStateHandle?.set("patient_phone", number)
                navController.currentBackStackEntry?.savedStateHandle?.set("disease", disease)
                navController.currentBackStackEntry?.savedStateHandle?.set("address", address)
                navController.navigate("hospital_listings")
            },
            onRequestSuccess = {
                navController.navigate("emergency_requests")
            },
            onBack = { navController.popBackStack() }
        )
    }
}
