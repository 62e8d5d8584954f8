/*
 * Decides where the app goes once the splash screen finishes, using the user or hospital session
 * held in shared state, a session-check flag and the last recorded route. With no session it opens
 * onboarding. With a session, a raised flag also leads to onboarding. Otherwise the app restores
 * the last route above the session's first screen, or falls back to that first screen alone. Every
 * branch pops splash off the back stack.
 */
package com.fenvimex.anle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.presentation.splash.SplashScreen

class SplashDestination(
    private val navController: NavHostController,
    private val lastNavigationState: String?,
    private val currentUser: MutableState<User?>,
    private val currentHospital: MutableState<HospitalRegistration?>,
    private val isCheckingSession: MutableState<Boolean>
) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The three MutableState fields are not keys; the lambda reads their .value when it runs,
        // so it sees the state at the moment splash finishes rather than at first composition.
        val onSplashFinished: () -> Unit = remember(lastNavigationState, navController) {
            {
                if (currentUser.value != null || currentHospital.value != null) {
                    // While the flag is set, even a signed-in session goes to onboarding instead
                    // of being restored.
                    if (isCheckingSession.value) {
                        navController.navigate("onboard") {
                            popUpTo("splash") { inclusive = true }
                        }
                    } else {
                        when {
                            // Restore the last screen unless it was part of the splash/auth/onboarding flow
                            lastNavigationState != null && lastNavigationState != "splash" &&
                                    lastNavigationState != "login" &&
                                    lastNavigationState != "signup" &&
                                    lastNavigationState != "hospital_login" &&
                                    lastNavigationState != "hospital_signup" &&
                                    lastNavigationState != "onboard" -> {
                                // Must name a route registered in the nav graph. The session's own
                                // first screen stays beneath it, so Back and a "not found" pop land there.
                                navController.navigate(if (currentUser.value != null) "home" else "hospital_dashboard") {
                                    popUpTo("splash") { inclusive = true }
                                }
                                // launchSingleTop avoids a duplicate when the last route equals
                                // the one just pushed. For example, with a user and last state
                                // "home", the previous call pushes home and this call reuses it.
                                navController.navigate(lastNavigationState) { launchSingleTop = true }
                            }
                            // Reached when there is no restorable route. For example, a user with
                            // lastNavigationState "login" lands on home.
                            currentUser.value != null -> {
                                navController.navigate("home") { popUpTo("splash") { inclusive = true } }
                            }
                            // Only a hospital session can reach this branch, since the outer check
                            // guarantees that at least one of the two is set.
                            currentHospital.value != null -> {
                                navController.navigate("hospital_dashboard") { popUpTo("splash") { inclusive = true } }
                            }
                        }
                    }
                } else {
                    navController.navigate("onboard") { popUpTo("splash") { inclusive = true } }
                }
            }
        }

        SplashScreen(onFinished = onSplashFinished)
    }
}
