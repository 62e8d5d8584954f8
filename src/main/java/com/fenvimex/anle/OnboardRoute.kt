/*
 * Renders the onboarding screen for a navigation destination and wires its two callbacks to push
 * the login or hospital_signup route onto navController.
 */
package com.fenvimex.anle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.presentation.auth.OnboardScreen

class OnboardRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Neither callback pops anything, so pressing back returns here.
        OnboardScreen(
            onNavigateToLogin = {
                navController.navigate("login")
            },
            onNavigateToHospitalSignup = {
                navController.navigate("hospital_signup")
            }
        )
    }
}
