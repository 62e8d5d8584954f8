/*
 * Starts the app and holds its session and navigation state. On creation the activity installs the
 * security provider, opens the "app_prefs" preferences, reads the route saved by the previous run
 * and asks only for the location and camera permissions not yet granted. It then composes AnleApp.
 * AnleApp keeps the signed-in user or hospital, a shared loading flag and a session-checking flag
 * in remembered state. It restores a stored session once, saves every destination's filled-in
 * route back through the activity, and passes this shared state into each NavHost destination.
 */
package com.fenvimex.anle

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import com.fenvimex.anle.ui.theme.AnleTheme
import com.fenvimex.anle.util.CrashReporter
import com.fenvimex.anle.util.LocationHelper
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.delay

/**
 * The one activity: it owns the repositories, the preferences that hold the session and the last
 * route, and asks for the permissions that location and the QR scanner check.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Hilt fills these during super.onCreate, so they can only be read after that call returns.
     */
    @Inject lateinit var emergencyRepository: EmergencyRepository
    @Inject lateinit var hospitalRepository: HospitalRepository
    /**
     * Assigned in onCreate; calling saveNavigationState before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnleApplication.ensureSecurityProvider(this)
        sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // Read before setContent on purpose: once composition starts, the destination listener
        // saves "splash" over this key. Reading here keeps the previous run's route for the splash
        // screen.
        val lastNavigationState = sharedPreferences.getString("last_route", null)
        // Only ungranted permissions are kept, so when all three are already granted no request is
        // made at all.
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (permissions.isNotEmpty()) requestPermissions(permissions.toTypedArray(), 1)
        setContent {
            AnleTheme {
                // The user repository, location helper and crash reporter are built fresh each
                // time onCreate runs, while the two injected repositories come from Hilt.
                AnleApp(UserRepository(), emergencyRepository, hospitalRepository, LocationHelper(this), CrashReporter(this), sharedPreferences, lastNavigationState)
            }
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * later getString in the same process therefore sees the new route.
     */
    fun saveNavigationState(route: String) {
        sharedPreferences.edit().putString("last_route", route).apply()
    }
}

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
    // Jobs launched in this scope by the signup and forgot-password destinations are cancelled
    // when AnleApp leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Passed to the destinations that launch coroutines, so their uncaught failures are logged
    // through the crash reporter instead of being lost.
    val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        crashReporter.logCrash("Error in app coroutine", exception)
    }

    // Both start null, meaning nobody is signed in. The session check below sets at most one of
    // them.
    val currentUser = remember { mutableStateOf<User?>(null) }
    val currentHospital = remember { mutableStateOf<HospitalRegistration?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    // Starts true, so the first frame already sees a check in progress, before the effect runs.
    val isCheckingSession = remember { mutableStateOf(true) }

    // Check for stored session on app start with proper error handling
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time AnleApp enters the composition.
        isCheckingSession.value = true
        val storedUserId = sharedPreferences.getString("userId", null)
        val storedHospitalId = sharedPreferences.getString("hospitalId", null)

        // A stored user id wins: if both ids are stored, only the user is restored and the
        // hospital id is left untouched.
        if (!storedUserId.isNullOrEmpty()) {
            try {
                val user = userRepository.getUserById(storedUserId)
                // A null user means the id no longer resolves, so it is removed and the next start
                // does not look it up again.
                if (user != null) {
                    currentUser.value = user
                    Log.d("SESSION", "User session restored: ${user.name}")
                } else {
                    Log.d("SESSION", "Invalid user ID in preferences, clearing")
                    sharedPreferences.edit().remove("userId").apply()
                }
            } catch (e: CancellationException) {
                // Leaving before the lookup ends (a rotation, say) keeps the stored session.
                throw e
            } catch (e: Exception) {
                // Any other failure, including a network error, also removes the stored id, so a
                // failed lookup ends the saved session.
                Log.e("SESSION", "Error fetching stored user: ${e.message}", e)
                // Clear potentially corrupted session
                sharedPreferences.edit().remove("userId").apply()
                crashReporter.logCrash("Error fetching stored user", e)
            }
        } else if (!storedHospitalId.isNullOrEmpty()) {
            try {
                // Failures can arrive either inside the returned Result or as a thrown exception.
                // The fold handles the first and the catch below handles the second, and both
                // clear the id.
                val result = hospitalRepository.getHospitalById(storedHospitalId)
                // A success carrying a null hospital leaves currentHospital null but keeps the
                // stored id, so the lookup is tried again on the next start.
                result.fold(
                    onSuccess = { hospital ->
                        currentHospital.value = hospital
                        Log.d("SESSION", "Hospital session restored: ${hospital?.name}")
                    },
                    onFailure = { error ->
                        Log.d("SESSION", "Invalid hospital ID in preferences, clearing")
                        sharedPreferences.edit().remove("hospitalId").apply()
                        crashReporter.logCrash("Error fetching stored hospital", error)
                    }
                )
            } catch (e: CancellationException) {
                // Leaving before the lookup ends (a rotation, say) keeps the stored session.
                throw e
            } catch (e: Exception) {
                Log.e("SESSION", "Error fetching stored hospital: ${e.message}", e)
                sharedPreferences.edit().remove("hospitalId").apply()
                crashReporter.logCrash("Error fetching stored hospital", e)
            }
        } else {
            // Also reached when the keys exist but hold empty strings.
            Log.d("SESSION", "No stored user or hospital ID found")
        }

        // Short delay before ending the session check
        delay(300)
        // Reached on every path except cancellation, which is rethrown above and leaves the flag
        // true.
        isCheckingSession.value = false
        // Signed in means either the user or the hospital state is non-null.
        Log.d("SESSION", "Session check completed, isLoggedIn: ${currentUser.value != null || currentHospital.value != null}")
    }

    // Save navigation state when it changes
    LaunchedEffect(navController) {
        // The listener is added once per navController because this effect is keyed on it.
        // Each placeholder of the route pattern is filled with the entry's argument, so the saved
        // route is e.g. "hospital_emergency_detail/r1" and can be navigated to again.
        navController.addOnDestinationChangedListener { _, destination, arguments ->
            destination.route?.replace(Regex("\\{(\\w+)\\}")) { Uri.encode(arguments?.getString(it.groupValues[1]).orEmpty()) }?.let { route ->
                if (context is MainActivity) {
                    // Nothing is saved when LocalContext is a wrapper rather than the activity
                    // itself. A missing argument becomes an empty segment, for example
                    // "otp_verification/". Uri.encode escapes reserved characters, so a phone
                    // number "+233 20" is saved as "otp_verification/%2B233%2020".
                    context.saveNavigationState(route)
                }
            }
        }
    }

    // The start destination is always splash. The saved route is only handed to the splash
    // destination, not used as the start.
    NavHost(
        navController = navController,
        startDestination = "splash"
    ) {
        // Splash gets the previous run's route, both session states and the checking flag, and is
        // the only destination given isCheckingSession.
        composable("splash") {
            SplashDestination(
                navController = navController,
                lastNavigationState = lastNavigationState,
                currentUser = currentUser,
                currentHospital = currentHospital,
                isCheckingSession = isCheckingSession
            ).Content(this, it)
        }

        composable("onboard") {
            OnboardRoute(navController = navController)(this, it)
        }

        // Login receives preferences and the user state but no repository.
        composable("login") {
            LoginDestination(
                navController = navController,
                sharedPreferences = sharedPreferences,
                currentUser = currentUser
            )(this, it)
        }

        // The isLoading flag is shared with the hospital signup and login destinations, so a
        // loading state set by one is visible to the others.
        composable("signup") {
            SignUpDestination(
                coroutineScope = coroutineScope,
                exceptionHandler = exceptionHandler,
                userRepository = userRepository,
                sharedPreferences = sharedPreferences,
                navController = navController,
                crashReporter = crashReporter,
                isLoading = isLoading,
                currentUser = currentUser
            )(this, it)
        }

        composable("hospital_signup") {
            HospitalSignUpDestination(
                coroutineScope = coroutineScope,
                exceptionHandler = exceptionHandler,
                hospitalRepository = hospitalRepository,
                sharedPreferences = sharedPreferences,
                navController = navController,
                crashReporter = crashReporter,
                isLoading = isLoading,
                currentHospital = currentHospital
            )(this, it)
        }

        // Hospital login gets the shared loading flag but no hospital repository.
        composable("hospital_login") {
            HospitalLoginDestination(
                sharedPreferences = sharedPreferences,
                navController = navController,
                isLoading = isLoading,
                currentHospital = currentHospital
            )(this, it)
        }

        composable("hospital_dashboard") {
            // Unlike the other destinations, Content here is called with the destination object as
            // receiver and only the back-stack entry as argument.
            with(HospitalDashboardDestination(
                hospitalRepository = hospitalRepository,
                navController = navController,
                sharedPreferences = sharedPreferences,
                currentHospital = currentHospital
            )) { Content(it) }
        }

        composable("hospital_profile") {
            HospitalProfileDestination(
                hospitalRepository = hospitalRepository,
                navController = navController,
                currentHospital = currentHospital
            )(this, it)
        }

        // The listener fills {requestId}, so a saved route such as "hospital_emergency_detail/r1"
        // reopens the same request.
        composable("hospital_emergency_detail/{requestId}") {
            HospitalEmergencyDetailDestination(
                emergencyRepository = emergencyRepository,
                hospitalRepository = hospitalRepository,
                navController = navController,
                currentHospital = currentHospital
            )(this, it)
        }

        composable("forgot_password") {
            ForgotPasswordNavContent(
                navController = navController,
                coroutineScope = coroutineScope,
                exceptionHandler = exceptionHandler,
                userRepository = userRepository,
                crashReporter = crashReporter
            )(this, it)
        }

        // The phone number travels as a path segment, encoded by the listener when the route is
        // saved.
        composable("otp_verification/{phoneNumber}") {
            OtpDestination(
                navController = navController
            ).Content(this, it)
        }

        composable("reset_password/{phoneNumber}") {
            ResetPasswordDestination(
                navController = navController
            ).Content(this, it)
        }

        composable("home") {
            HomeDestination(
                navController = navController,
                currentUser = currentUser
            ).Content(this, it)
        }

        composable("profile") {
            ProfileDestination(
                navController = navController,
                sharedPreferences = sharedPreferences,
                currentUser = currentUser
            ).Content(this, it)
        }

        // The user state is passed under the parameter name currentUserState here and for
        // emergency_requests.
        composable("emergency_assistance") {
            AnleAppEmergencyDestination(
                emergencyRepository = emergencyRepository,
                navController = navController,
                currentUserState = currentUser
            )(this, it)
        }

        // Both lists are empty, which matches the defaults of composable.
        composable("hospital_listings",
            arguments = listOf(
                // No required arguments for this screen directly from navigation
            ),
            deepLinks = listOf(
                // No direct deep links for this screen
            )
        ) {
            // The only destination whose back-stack entry is passed as a named argument instead of
            // through an invocation with the scope.
            HospitalListingsRoute(
                entry = it,
                navController = navController,
                locationHelper = locationHelper,
                emergencyRepository = emergencyRepository,
                currentUser = currentUser
            )
        }

        composable("emergency_requests") {
            EmergencyRequestsDestination(
                navController = navController,
                emergencyRepository = emergencyRepository,
                currentUserState = currentUser
            )(this, it)
        }


        // The route has no argument, so the saved route is just "emergency_request_detail".
        composable("emergency_request_detail") {
            EmergencyDetailContent(
                navController = navController,
                emergencyRepository = emergencyRepository,
                context = context,
                isLoading = isLoading
            )(this, it)
        }

        composable("micro_insurance") {
            MicroInsuranceContent(
                navController = navController,
                currentUser = currentUser
            )(this, it)
        }

        // This scanner uses the camera permission requested in onCreate.
        composable("micro_insurance_scan") {
            QrScanRoute(
                navController = navController,
                currentUser = currentUser
            )(this, it)
        }

        // Each query argument defaults to "", so the route still matches when one is left out. The
        // listener saves it filled in, for example "qr_scan_result?qrId=q1&userId=&userMobile=".
        composable(
            route = "qr_scan_result?qrId={qrId}&userId={userId}&userMobile={userMobile}",
            arguments = listOf(
                navArgument("qrId") { defaultValue = ""; type = NavType.StringType },
                navArgument("userId") { defaultValue = ""; type = NavType.StringType },
                navArgument("userMobile") { defaultValue = ""; type = NavType.StringType }
            )
        ) {
            // Only the nav controller is passed; the three query arguments are read from the
            // back-stack entry handed in with the invocation.
            QrScanResultRoute(
                navController = navController
            )(this, it)
        }

    }
}
