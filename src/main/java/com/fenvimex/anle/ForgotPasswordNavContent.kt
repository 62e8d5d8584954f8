/*
 * Wraps the forgot-password screen as a navigation destination: back pops the stack, and submit
 * checks the number in a coroutine, then opens the OTP route. The callbacks are remembered so the
 * screen gets the same lambdas until a dependency changes.
 */
package com.fenvimex.anle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.data.repository.UserRepository
import com.fenvimex.anle.presentation.auth.ForgotPasswordScreen
import com.fenvimex.anle.util.CrashReporter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ForgotPasswordNavContent(
    private val navController: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val exceptionHandler: CoroutineExceptionHandler,
    private val userRepository: UserRepository,
    private val crashReporter: CrashReporter
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Keyed on navController, so recomposition reuses this lambda unless the controller
        // instance changes.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        // Every injected dependency is a key, so a new repository, scope or handler rebuilds the
        // callback and it never captures a stale one.
        val onSubmit: (String) -> Unit = remember(
            coroutineScope,
            exceptionHandler,
            userRepository,
            navController,
            crashReporter
        ) {
            { phoneNumber ->
                coroutineScope.launch(exceptionHandler) {
                    try {
                        val phoneExists = userRepository.phoneNumberExists(phoneNumber)
                        // When the number is not found, nothing happens here: no navigation and no
                        // result goes back to the screen.
                        if (phoneExists) {
                            // Navigate to OTP verification screen with the phone number
                            navController.navigate("otp_verification/$phoneNumber") {
                                // The forgot_password entry stays on the stack and only entries
                                // above it are removed, so going back from OTP returns to this
                                // screen.
                                popUpTo("forgot_password") { inclusive = false }
                            }
                        }
                    } catch (e: Exception) {
                        // Exceptions from the lookup or navigation are logged and swallowed here,
                        // so they never reach exceptionHandler.
                        crashReporter.logCrash("Error checking phone number", e)
                    }
                }
            }
        }

        ForgotPasswordScreen(
            onBack = onBack,
            onSubmit = onSubmit
        )
    }
}
