/*
 * Shows the current user's profile with back and logout actions. Logout clears the stored userId,
 * empties the shared user state and sends the app to login.
 */
package com.fenvimex.anle

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.presentation.profile.ProfileScreen

class ProfileDestination(
    private val navController: NavHostController,
    private val sharedPreferences: SharedPreferences,
    private val currentUser: MutableState<User?>
) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val user = currentUser.value
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // currentUser is not a key because the lambda reads and writes it through the same
        // MutableState each time it runs.
        val onLogout = remember(sharedPreferences, navController) {
            {
                // apply() persists in the background, but the in-memory preferences change
                // immediately, so a read of userId right after this already finds it gone.
                sharedPreferences.edit().remove("userId").apply()
                // Cleared before navigating, so any composable still reading currentUser sees
                // null, matching the removed stored id.
                currentUser.value = null
                // Pops home and everything above it, so Back from login cannot return into the
                // signed-out session.
                navController.navigate("login") { popUpTo("home") { inclusive = true } }
            }
        }

        ProfileScreen(
            user = user,
            onBack = onBack,
            onLogout = onLogout
        )
    }
}
