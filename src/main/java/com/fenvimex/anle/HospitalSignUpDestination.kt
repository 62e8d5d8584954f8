/*
 * Renders the hospital signup screen as a navigation destination and runs the registration work
 * outside composition. Tapping sign up raises the shared loading flag at once, then launches
 * submitHospitalSignup on the injected scope, passing it every shared dependency. The screen reads
 * that same flag to show progress. The login link only navigates to the login route.
 */
package com.fenvimex.anle

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.domain.repository.HospitalRepository
import com.fenvimex.anle.presentation.auth.HospitalSignUpScreen
import com.fenvimex.anle.util.CrashReporter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HospitalSignUpDestination(
    private val coroutineScope: CoroutineScope,
    private val exceptionHandler: CoroutineExceptionHandler,
    private val hospitalRepository: HospitalRepository,
    private val sharedPreferences: SharedPreferences,
    private val navController: NavHostController,
    private val crashReporter: CrashReporter,
    private val isLoading: MutableState<Boolean>,
    private val currentHospital: MutableState<HospitalRegistration?>
) {

    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val loading = isLoading.value
        HospitalSignUpScreen(
            onSignUpClick = { hospitalData ->
                isLoading.value = true
                coroutineScope.launch(exceptionHandler) {
                    submitHospitalSignup(
                        hospitalRepository,
                        hospitalData,
                        crashReporter,
                        isLoading,
                        sharedPreferences,
                        navController,
                        currentHospital
                    )
                }
            },
            onNavigateToLogin = {
                navController.navigate("hospital_login")
            },
            isLoading = loading
        )
    }
}
