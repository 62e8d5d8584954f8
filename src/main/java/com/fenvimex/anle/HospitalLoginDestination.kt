/*
 * Renders the hospital login screen as a navigation destination and wires its callbacks to shared
 * app state. A successful login stores the hospital in currentHospital, saves its id under the
 * "hospitalId" preference key, then opens the dashboard. The loading flag is only read here, never
 * changed.
 */
package com.fenvimex.anle

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.presentation.auth.HospitalLoginScreen

class HospitalLoginDestination(
    private val sharedPreferences: SharedPreferences,
    private val navController: NavHostController,
    private val isLoading: MutableState<Boolean>,
    private val currentHospital: MutableState<HospitalRegistration?>
) {

    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Reading the state during composition makes this destination recompose whenever the flag
        // changes.
        val loading = isLoading.value
        HospitalLoginScreen(
            onLoginClick = { hospital ->
                currentHospital.value = hospital
                sharedPreferences.edit().putString("hospitalId", hospital.id).apply()
                navController.navigate("hospital_dashboard") {
                    // Removes the login entry itself from the back stack, so pressing Back on the
                    // dashboard does not return here.
                    popUpTo("hospital_login") { inclusive = true }
                }
            },
            onNavigateToSignup = {
                navController.navigate("hospital_signup")
            },
            isLoading = loading
        )
    }
}
