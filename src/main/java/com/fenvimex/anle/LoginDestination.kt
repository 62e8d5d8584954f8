/*
 * Shows LoginScreen as a navigation destination, and its invoke ignores the scope and back stack
 * entry. A successful login saves the user id under "userId" and sets currentUser. It then
 * navigates home, while the other two callbacks only push their routes.
 */
package com.fenvimex.anle

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.presentation.auth.LoginScreen

class LoginDestination(
    private val navController: NavHostController,
    private val sharedPreferences: SharedPreferences,
    private val currentUser: MutableState<User?>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {

        LoginScreen(
            onForgotPasswordClick = { navController.navigate("forgot_password") },
            onLoginSuccess = { user ->
                sharedPreferences.edit().putString("userId", user.id).apply()
                currentUser.value = user
                navController.navigate("home") {
                    // The inclusive pop drops login from the back stack, so Back from home leaves
                    // rather than showing the login form again.
                    popUpTo("login") { inclusive = true }
                }
            },
            onSignUpClick = { navController.navigate("signup") },
        )
    }
}
