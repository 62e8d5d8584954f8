/*
 * Shows the password reset screen for the phone number passed in the route. It offers two exits:
 * one step back, or on to login with the forgot-password flow cleared.
 */
package com.fenvimex.anle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.presentation.auth.ResetPasswordScreen

class ResetPasswordDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument yields an empty string rather than null.
        val phoneNumber = backStackEntry.arguments?.getString("phoneNumber") ?: ""
        val onNavigateToLogin = remember(navController) {
            {
                navController.navigate("login") {
                    // Removes forgot_password and every entry above it, including this screen, so
                    // Back from login does not re-enter the reset flow.
                    popUpTo("forgot_password") { inclusive = true }
                }
            }
        }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        ResetPasswordScreen(
            phoneNumber = phoneNumber,
            onNavigateToLogin = onNavigateToLogin,
            onBack = onBack
        )
    }
}
