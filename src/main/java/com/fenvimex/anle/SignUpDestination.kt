/*
 * Shows SignUpScreen as a destination and runs registration in the supplied coroutine scope when
 * the form is submitted. The shared isLoading flag is set on submit, cleared on every outcome and
 * read back into the screen. If registration succeeds, the user becomes currentUser, its id is
 * saved under "userId" and home replaces signup. A false result is thrown as an exception, so it
 * takes the same log-and-reset path as a real error.
 */
package com.fenvimex.anle

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.data.repository.UserRepository
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.presentation.auth.SignUpScreen
import com.fenvimex.anle.util.CrashReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class SignUpDestination(
    private val coroutineScope: CoroutineScope,
    private val exceptionHandler: CoroutineExceptionHandler,
    private val userRepository: UserRepository,
    private val sharedPreferences: SharedPreferences,
    private val navController: NavHostController,
    private val crashReporter: CrashReporter,
    private val isLoading: MutableState<Boolean>,
    private val currentUser: MutableState<User?>,
    ) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {

        // Reading the state during composition subscribes this destination, so changes made from
        // the coroutine recompose the screen with the new flag.
        val loading = isLoading.value

        SignUpScreen(
            onSignUp = { user ->
                isLoading.value = true
                coroutineScope.launch(exceptionHandler) {
                    try {
                        // registerUser reports failure as false, and throwing here sends that case
                        // into the catch below.
                        if (!userRepository.registerUser(user)) throw IllegalStateException("Registration failed")
                        currentUser.value = user
                        sharedPreferences.edit().putString("userId", user.id).apply()
                        isLoading.value = false
                        navController.navigate("home") {
                            // Removing signup inclusively means Back from home does not return to
                            // the completed form.
                            popUpTo("signup") { inclusive = true }
                        }
                    } catch (e: Exception) {
                        // Every Exception is handled here. Only other Throwables reach
                        // exceptionHandler.
                        crashReporter.logCrash("Error creating user", e)
                        isLoading.value = false
                    }
                }
            },
            onBack = { navController.popBackStack() },
            isLoading = loading,
        )
    }
}
