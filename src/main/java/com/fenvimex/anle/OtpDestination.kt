/*
 * Shows OTP verification for the phone number carried in the route arguments. Once the code is
 * verified, it moves on to password reset and pops the OTP entry off the back stack.
 */
package com.fenvimex.anle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.presentation.auth.OtpVerificationScreen

class OtpDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing bundle or key falls back to an empty string, so the screen always receives a
        // non-null String.
        val phoneNumber = backStackEntry.arguments?.getString("phoneNumber") ?: ""
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Also keyed on phoneNumber because the popUpTo route embeds it, and a stale lambda would
        // target the previous number's route.
        val onVerified = remember(navController, phoneNumber) {
            { verifiedPhone: String ->
                navController.navigate("reset_password/$verifiedPhone") {
                    // Inclusive, so the OTP entry itself is removed and Back from reset password
                    // does not return to it.
                    popUpTo("otp_verification/$phoneNumber") { inclusive = true }
                }
            }
        }

        OtpVerificationScreen(
            phoneNumber = phoneNumber,
            onBackClick = onBack,
            onOtpVerified = onVerified
        )
    }
}
