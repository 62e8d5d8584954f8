/*
 * Renders the home screen for this navigation destination. It reads the signed-in user from shared
 * Compose state and passes the screen three callbacks, each of which pushes a fixed route onto the
 * nav controller. The scope and back-stack entry parameters are accepted but never read.
 */
package com.fenvimex.anle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.presentation.home.HomeScreen

class HomeDestination(
    private val navController: NavHostController,
    private val currentUser: MutableState<User?>
) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading .value inside the composable subscribes to it, so a change to currentUser, such
        // as logout setting it to null, recomposes this screen.
        val user = currentUser.value
        // Keyed on navController, so each callback keeps its identity across recompositions and
        // HomeScreen is not handed fresh lambdas on every pass.
        val onEmergencyAssistance = remember(navController) { { navController.navigate("emergency_assistance") } }
        val onMicroInsurance = remember(navController) { { navController.navigate("micro_insurance") } }
        val onProfile = remember(navController) { { navController.navigate("profile") } }

        HomeScreen(
            user = user,
            onEmergencyAssistance = onEmergencyAssistance,
            onMicroInsurance = onMicroInsurance,
            onProfile = onProfile
        )
    }
}
