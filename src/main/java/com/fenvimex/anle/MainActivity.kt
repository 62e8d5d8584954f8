package com.fenvimex.anle

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fenvimex.anle.data.repository.UserRepository
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.domain.repository.HospitalRepository
import com.fenvimex.anle.util.CrashReporter
import com.fenvimex.anle.util.LocationHelper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.delay

@Composable
fun AnleApp(
    userRepository: UserRepository,
    emergencyRepository: EmergencyRepository,
    hospitalRepository: HospitalRepository,
    locationHelper: LocationHelper,
    crashReporter: CrashReporter,
    sharedPreferences: SharedPreferences,
    lastNavigationState: String?
) {
    val navController: NavHostController = rememberNavController()
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Screens that launch work in coroutineScope get this handler so uncaught coroutine failures
    // are sent to crashReporter.
    val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        crashReporter.logCrash("Error in app coroutine", exception)
    }

    // These state holders live here so every screen reads and writes the same instance. remember
    // keeps them across recompositions but not across a configuration change.
    val currentUser = remember { mutableStateOf<User?>(null) }
    val currentHospital = remember { mutableStateOf<HospitalRegistration?>(null) }
    // A single loading flag is shared by several screens, so a value set on one screen is still
    // visible after navigating to another.
    val isLoading = remember { mutableStateOf(false) }
    // This starts as true so the splash screen treats the session as unresolved until the effect
    // below finishes.
    val isCheckingSession = remember { mutableStateOf(true) }

    // Check for stored session on app start with proper error handling
    LaunchedEffect(Unit) {
        isCheckingSession.value = true
        val storedUserId = sharedPreferences.getString("userId", null)
        val storedHospitalId = sharedPreferences.getString("hospitalId", null)

        // Only one session is restored per launch. If "userId" holds a non-empty value,
        // "hospitalId" is not read here, so a user session takes precedence over a hospital
        // session.
        if (!storedUserId.isNullOrEmpty()) {
            try {
                val user = userRepository.getUserById(storedUserId)
                if (user != null) {
                    currentUser.value = user
                    Log.d("SESSION", "User session restored: ${user.name}")
                } else {
                    Log.d("SESSION", "Invalid user ID in preferences, clearing")
                    // The key is removed so that an ID with no matching user is not looked up
                    // again on the next launch. apply() writes to disk asynchronously.
                    sharedPreferences.edit().remove("userId").apply()
                }
            } catch (e: Exception) {
                Log.e("SESSION", "Error fetching stored user: ${e.message}", e)
                // Clear potentially corrupted session
                sharedPreferences.edit().remove("userId").apply()
                crashReporter.logCrash("Error fetching stored user", e)
            }
        } else if (!storedHospitalId.isNullOrEmpty()) {
            try {
                val result = hospitalRepository.getHospitalById(storedHospitalId)
                // A failed Result and a thrown exception are handled the same way: the stored
                // "hospitalId" is removed and the error is reported.
                result.fold(
                    onSuccess = { hospital ->
                        currentHospital.value = hospital
                        Log.d("SESSION", "Hospital session restored: ${hospital.name}")
                    },
                    onFailure = { error ->
                        Log.d("SESSION", "Invalid hospital ID in preferences, clearing")
                        sharedPreferences.edit().remove("hospitalId").apply()
                        crashReporter.logCrash("Error fetching stored hospital", error)
                    }
                )
            } catch (e: Exception) {
                Log.e("SESSION", "Error fetching stored hospital: ${e.message}", e)
                sharedPreferences.edit().remove("hospitalId").apply()
                crashReporter.logCrash("Error fetching stored hospital", e)
            }
        } else {
            Log.d("SESSION", "No stored user or hospital ID found")
        }

        // Short delay before ending the session check
        delay(300)
        isCheckingSession.value = false
        // isCheckingSession starts as true and is cleared only here, after both lookups and the
        // delay, so SplashScreen can wait for this point before deciding where to go.
        Log.d("SESSION", "Session check completed, isLoggedIn: ${currentUser.value != null || currentHospital.value != null}")
    }

    // Save navigation state when it changes
    LaunchedEffect(navController) {
        // The listener is added once per navController because this effect is keyed on it.
        // destination.route is the route pattern with its placeholders, such as
        // "hospital_emergency_detail/{requestId}", not the filled-in argument values.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            destination.route?.let { route ->
                if (context is MainActivity) {
                    // The state is saved only when LocalContext is the activity itself. A wrapped
                    // context skips the save.
                    context.saveNavigationState(route)
                }
            }
        }
    }

    // Every launch starts at "splash". That screen uses lastNavigationState and the restored
    // session to choose the next route.
    NavHost(
        navController = navController,
        startDestination = "splash"
    ) {
        composable("splash") {
            SplashScreen(
                navController = navController,
                lastNavigationState = lastNavigationState,
                currentUser = currentUser,
                currentHospital = currentHospital,
                isCheckingSession = isCheckingSession
            )
        }

        composable("onboard") {
            OnboardScreen(navController = navController)
        }

        composable("login") {
            LoginScreen(
                navController = navController,
                sharedPreferences = sharedPreferences,
                currentUser = currentUser
            )
        }

        composable("signup") {
            SignUpScreen(
                coroutineScope = coroutineScope,
                exceptionHandler = exceptionHandler,
                userRepository = userRepository,
                sharedPreferences = sharedPreferences,
                navController = navController,
                crashReporter = crashReporter,
                isLoading = isLoading,
                currentUser = currentUser
            )
        }

        composable("hospital_signup") {
            HospitalSignUpScreen(
                coroutineScope = coroutineScope,
                exceptionHandler = exceptionHandler,
                hospitalRepository = hospitalRepository,
                sharedPreferences = sharedPreferences,
                navController = navController,
                crashReporter = crashReporter,
                isLoading = isLoading,
                currentHospital = currentHospital
            )
        }

        composable("hospital_login") {
            HospitalLoginScreen(
                sharedPreferences = sharedPreferences,
                navController = navController,
                isLoading = isLoading,
                currentHospital = currentHospital
            )
        }

        composable("hospital_dashboard") {
            HospitalDashboardScreen(
                hospitalRepository = hospitalRepository,
                navController = navController,
                sharedPreferences = sharedPreferences,
                currentHospital = currentHospital
            )
        }

        // requestId is a required path segment, so this route matches only when an ID follows the
        // slash.
        composable("hospital_emergency_detail/{requestId}") {
            HospitalEmergencyDetailScreen(
                emergencyRepository = emergencyRepository,
                hospitalRepository = hospitalRepository,
                navController = navController,
                currentHospital = currentHospital
            )
        }

        composable("forgot_password") {
            ForgotPasswordScreen(
                navController = navController,
                coroutineScope = coroutineScope,
                exceptionHandler = exceptionHandler,
                userRepository = userRepository,
                crashReporter = crashReporter
            )
        }

        // phoneNumber is a required path segment here and in "reset_password".
        composable("otp_verification/{phoneNumber}") {
            OtpVerificationScreen(
                navController = navController
            )
        }

        composable("reset_password/{phoneNumber}") {
            ResetPasswordScreen(
                navController = navController
            )
        }

        composable("home") {
            HomeScreen(
                navController = navController,
                currentUser = currentUser
            )
        }

        composable("profile") {
            ProfileScreen(
                navController = navController,
                sharedPreferences = sharedPreferences,
                currentUser = currentUser
            )
        }

        composable("emergency_assistance") {
            EmergencyAssistanceScreen(
                emergencyRepository = emergencyRepository,
                navController = navController,
                currentUser = currentUser
            )
        }

        composable("hospital_listings",
            arguments = listOf(
                // No required arguments for this screen directly from navigation
            ),
            deepLinks = listOf(
                // No direct deep links for this screen
            )
        ) {
            HospitalListingsScreen(
                navController = navController,
                locationHelper = locationHelper,
                emergencyRepository = emergencyRepository,
                currentUser = currentUser
            )
        }

        composable("emergency_requests") {
            EmergencyRequestsScreen(
                navController = navController,
                emergencyRepository = emergencyRepository,
                currentUser = currentUser
            )
        }


        composable("emergency_request_detail") {
            EmergencyRequestDetailScreen(
                navController = navController,
                emergencyRepository = emergencyRepository,
                context = context,
                isLoading = isLoading
            )
        }

        composable("micro_insurance") {
            MicroInsuranceScreen(
                navController = navController,
                currentUser = currentUser
            )
        }

        composable("micro_insurance_scan") {
            MicroInsuranceScanScreen(
                navController = navController,
                currentUser = currentUser
            )
        }

        // All three arguments are optional query parameters that default to "", so a bare
        // "qr_scan_result" route still matches. An empty string means the value was not supplied.
        composable(
            route = "qr_scan_result?qrId={qrId}&userId={userId}&userMobile={userMobile}",
            arguments = listOf(
                navArgument("qrId") { defaultValue = ""; type = NavType.StringType },
                navArgument("userId") { defaultValue = ""; type = NavType.StringType },
                navArgument("userMobile") { defaultValue = ""; type = NavType.StringType }
            )
        ) {
            QrScanResultScreen(
                navController = navController
            )
        }

    }
}
