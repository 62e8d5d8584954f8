/*
 * Builds the phone-and-password login screen and the validation and Firestore lookup behind it.
 * LoginScreen owns every form value, error text and loading flag as remembered MutableState
 * holders and passes them, with the snackbar host and a coroutine scope, to LoginForm.
 * performLogin clears the previous outcome and validates both fields. It then queries the users
 * collection by number and compares the password through PasswordHasher.matches. It ends by
 * calling onLoginSuccess with a User or writing a failure message into those same holders. A
 * network failure also shows a snackbar through the shared SnackbarHostState.
 */
package com.fenvimex.anle.presentation.auth

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.fenvimex.anle.R
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.ui.theme.Spacing
import com.fenvimex.anle.ui.theme.Typography
import com.fenvimex.anle.ui.theme.backgroundGrey
import com.fenvimex.anle.ui.theme.lighterTurquoise
import com.fenvimex.anle.ui.theme.primaryTurquoise
import com.fenvimex.anle.ui.theme.textPrimary
import com.fenvimex.anle.util.PasswordHasher
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Login Screen
 *
 * Login screen that checks a phone number and password against the Firestore users collection.
 * Features: animated entrance, password visibility toggle and snackbar error handling.
 */
@Composable
fun LoginScreen(
    onForgotPasswordClick: () -> Unit = {},
    onLoginSuccess: (User) -> Unit = {},
    onSignUpClick: () -> Unit = {}
) {
    // The status-bar block casts the view's context to Activity to reach its window, so it only
    // runs outside edit mode.
    val view = LocalView.current
    if (!view.isInEditMode) {
        // Keyed on Unit, so the color is set once when the screen enters composition, and
        // onDispose puts the saved color back when it leaves.
        DisposableEffect(Unit) {
            val window = (view.context as Activity).window
            // Read before it is overwritten on the next line, so onDispose can restore the exact
            // previous color.
            val originalColor = window.statusBarColor
            window.statusBarColor = primaryTurquoise.toArgb()
            // False asks for light status-bar icons, which stay readable on the turquoise bar.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            onDispose {
                window.statusBarColor = originalColor
            }
        }
    }

    // State management
    val phoneNumber = remember { mutableStateOf("") }
    // The holders are kept as MutableState objects rather than delegated values, so the same
    // instances can be handed down and written in place by performLogin and the validators.
    // animateElements uses `by` instead because only this function reads and writes it.
    val password = remember { mutableStateOf("") }
    val phoneNumberErrorText = remember { mutableStateOf<String?>(null) }
    val passwordErrorText = remember { mutableStateOf<String?>(null) }
    val generalLoginErrorText = remember { mutableStateOf<String?>(null) }
    var animateElements by remember { mutableStateOf(false) }
    val passwordVisibility = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val loginFailed = remember { mutableStateOf(false) }
    val loginFailedMessage = remember { mutableStateOf("") }
    val showDialog = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Remembered so the Scaffold's SnackbarHost and performLogin's failure path act on the same
    // host across recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    // Scoped to this composition, so a snackbar job launched from performLogin is cancelled if the
    // screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current

    // Animation
    val infiniteTransition = rememberInfiniteTransition(label = "infinite")
    val logoScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo pulse"
    )
    // Animates from 0 to 8 over 1000 ms once animateElements flips to true, and is handed to
    // LoginForm as the card elevation.
    val cardElevation by animateFloatAsState(
        targetValue = if (animateElements) 8f else 0f,
        animationSpec = tween(1000),
        label = "card elevation"
    )

    // Trigger animations on launch
    LaunchedEffect(Unit) {
        // The first frames render with every AnimatedVisibility hidden, so flipping the flag after
        // 300 ms plays the enter transitions. With the per-section delays, the logo starts at
        // about 300 ms, the title at 600 ms, the form at 800 ms and the sign-up prompt at 1100 ms
        // after launch.
        delay(300)
        animateElements = true
    }

    // Remembered so the scroll position survives recomposition, for example while error texts
    // appear under the fields.
    val scrollState = rememberScrollState()

    // imePadding shrinks the Scaffold by the keyboard's height, and together with verticalScroll
    // this lets the lower fields be scrolled into view while typing.
    Scaffold(
        modifier = Modifier.imePadding(),
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { contentPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            backgroundGrey,
                            backgroundGrey.copy(alpha = 0.7f)
                        )
                    )
                )
        ) {
            // Decorative background elements
            Box(
                modifier = Modifier.fillMaxSize()
            ) {
                // A 300 dp blurred circle anchored top-end and shifted 80 dp right and 100 dp up,
                // so only part of it shows inside the screen.
                Box(
                    modifier = Modifier
                        .size(300.dp)
                        .align(Alignment.TopEnd)
                        .offset(x = 80.dp, y = (-100).dp)
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    primaryTurquoise.copy(alpha = 0.3f),
                                    Color.Transparent
                                )
                            ),
                            shape = CircleShape
                        )
                        .blur(50.dp)
                )
                // The matching 250 dp circle sits bottom-start and is pushed 80 dp left and 100 dp
                // down, so it also shows only partly.
                Box(
                    modifier = Modifier
                        .size(250.dp)
                        .align(Alignment.BottomStart)
                        .offset(x = (-80).dp, y = 100.dp)
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    lighterTurquoise.copy(alpha = 0.2f),
                                    Color.Transparent
                                )
                            ),
                            shape = CircleShape
                        )
                        .blur(40.dp)
                )
            }

            // Main content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(24.dp)
                    .padding(contentPadding),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Top gap above the logo, inside the 24 dp padding and the Scaffold's content
                // padding.
                Spacer(modifier = Modifier.height(40.dp))

                // Logo section
                AnimatedVisibility(
                    visible = animateElements,
                    enter = fadeIn(initialAlpha = 0f) + slideInVertically(
                        initialOffsetY = { -50 }
                    )
                ) {
                    // The 100 dp box centers the 90 dp card, leaving 5 dp on each side.
                    Box(
                        modifier = Modifier
                            .size(100.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row() {
                            Card(
                                modifier = Modifier
                                    .size(90.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = primaryTurquoise.copy(alpha = 0.15f)
                                ),
                                shape = RoundedCornerShape(Spacing.lg)
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Sized to the full 90 dp card, so the logo fills the tinted
                                    // card edge to edge.
                                    Icon(
                                        painter = painterResource(id = R.drawable.logo),
                                        contentDescription = "Logo",
                                        modifier = Modifier.size(90.dp),

                                        )
                                }
                            }
                        }
                    }
                }

                // Gap between the logo and the title.
                Spacer(modifier = Modifier.height(24.dp))

                // Title Animation
                AnimatedVisibility(
                    visible = animateElements,
                    enter = fadeIn(
                        animationSpec = tween(delayMillis = 300),
                        initialAlpha = 0f
                    ) + slideInVertically(
                        animationSpec = tween(delayMillis = 300),
                        initialOffsetY = { 50 }
                    )
                ) {
                    Text(
                        text = "Login to Continue",
                        style = Typography.headlineLarge,
                        color = textPrimary
                    )
                }

                // Gap between the title and the form card.
                Spacer(modifier = Modifier.height(40.dp))

                // Login Form Card
                AnimatedVisibility(
                    visible = animateElements,
                    enter = fadeIn(
                        animationSpec = tween(delayMillis = 500),
                        initialAlpha = 0f
                    ) + slideInVertically(
                        animationSpec = tween(delayMillis = 500),
                        initialOffsetY = { 100 }
                    )
                ) {
                    // Every state holder and callback is passed by reference, and the names line
                    // up with performLogin's parameters, so anything written there shows up in
                    // this screen's state.
                    LoginForm(
                        cardElevation = cardElevation,
                        keyboardController = keyboardController,
                        onLoginSuccess = onLoginSuccess,
                        coroutineScope = coroutineScope,
                        onForgotPasswordClick = onForgotPasswordClick,
                        phoneNumber = phoneNumber,
                        phoneNumberErrorText = phoneNumberErrorText,
                        password = password,
                        passwordVisibility = passwordVisibility,
                        passwordErrorText = passwordErrorText,
                        loginFailed = loginFailed,
                        loginFailedMessage = loginFailedMessage,
                        isLoading = isLoading,
                        generalLoginErrorText = generalLoginErrorText,
                        showDialog = showDialog,
                        errorState = errorState,
                        errorMessage = errorMessage,
                        snackbarHostState = snackbarHostState
                    )
                }

                // Gap between the form card and the sign-up prompt.
                Spacer(modifier = Modifier.height(16.dp))

                // Sign Up Link
                AnimatedVisibility(
                    visible = animateElements,
                    enter = fadeIn(
                        animationSpec = tween(delayMillis = 800),
                        initialAlpha = 0f
                    )
                ) {
                    // SignUpPrompt returns a function, which is invoked here with this
                    // AnimatedVisibilityScope as its argument.
                    SignUpPrompt(onSignUpClick = onSignUpClick)(this)
                }

                // Bottom gap so the prompt is not flush with the scroll end.
                Spacer(modifier = Modifier.height(40.dp))
            }
        }
    }
}

/**
 * Validates phone number field
 */
internal fun validatePhoneNumber(
    phoneNumber: MutableState<String>,
    phoneNumberErrorText: MutableState<String?>
): Boolean {
    // The branches are checked in order and the first match wins. For example, "12345" gets the
    // length message, and "12345abcde" passes the length check but gets the digits message. A
    // number with a country code such as "+911234567890" fails on length.
    phoneNumberErrorText.value = when {
        phoneNumber.value.isEmpty() -> "Phone number is required"
        phoneNumber.value.length != 10 -> "Phone number must be 10 digits"
        !phoneNumber.value.all { it.isDigit() } -> "Phone number must contain only digits"
        else -> null
    }
    // The result is derived from the error just written, so the returned flag and the visible
    // error text always agree.
    return phoneNumberErrorText.value == null
}

/**
 * Validates password field
 */
internal fun validatePassword(
    password: MutableState<String>,
    passwordErrorText: MutableState<String?>
): Boolean {
    // Only emptiness and a minimum of 6 characters are checked. For example, "abc" gets the length
    // message and "abcdef" passes.
    passwordErrorText.value = when {
        password.value.isEmpty() -> "Password is required"
        password.value.length < 6 -> "Password must be at least 6 characters"
        else -> null
    }
    return passwordErrorText.value == null
}

/**
 * Performs login validation and checks the credentials against the Firestore users collection
 */
internal fun performLogin(
    keyboardController: SoftwareKeyboardController?,
    generalLoginErrorText: MutableState<String?>,
    loginFailed: MutableState<Boolean>,
    loginFailedMessage: MutableState<String>,
    phoneNumber: MutableState<String>,
    phoneNumberErrorText: MutableState<String?>,
    password: MutableState<String>,
    passwordErrorText: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    onLoginSuccess: (User) -> Unit,
    showDialog: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // Clears the previous attempt's outcome first, so a stale failure message never stays beside a
    // new attempt.
    generalLoginErrorText.value = null
    loginFailed.value = false
    loginFailedMessage.value = ""

    // Both validators are called before the combined check rather than short-circuited, so both
    // fields get their error text in a single tap.
    val isPhoneValid = validatePhoneNumber(phoneNumber, phoneNumberErrorText)
    val isPasswordValid = validatePassword(password, passwordErrorText)

    if (isPhoneValid && isPasswordValid) {
        // Set before the asynchronous query starts, and reset as the first step of both the
        // success and failure listeners.
        isLoading.value = true
        keyboardController?.hide()

        val db = FirebaseFirestore.getInstance()
        // Firestore task listeners run on the main thread by default, so they can write the
        // Compose state holders directly. The number is matched as an exact string, so it must be
        // stored in the same 10-digit form.
        db.collection("users")
            .whereEqualTo("number", phoneNumber.value)
            .get()
            .addOnSuccessListener { snapshot ->
                isLoading.value = false

                // An empty result means no user has this number. If several documents share it,
                // only the first one is checked.
                if (!snapshot.isEmpty) {
                    val doc = snapshot.documents.first()
                    // A document with no password field yields an empty string, which is what
                    // matches then receives.
                    val storedPassword = doc.getString("password") ?: ""

                    // The entered text is compared against the stored value through
                    // PasswordHasher.matches rather than by plain equality.
                    if (PasswordHasher.matches(password.value, storedPassword)) {
                        // Missing fields fall back to defaults. Strings become empty, latitude and
                        // longitude become "0.0", and status becomes "Active", so a partial
                        // document still produces a User.
                        val user = User(
                            id = doc.id,
                            name = doc.getString("name") ?: "",
                            number = doc.getString("number") ?: "",
                            email = doc.getString("email") ?: "",
                            password = doc.getString("password") ?: "",
                            address = doc.getString("address") ?: "",
                            city = doc.getString("city") ?: "",
                            state = doc.getString("state") ?: "",
                            pincode = doc.getString("pincode") ?: "",
                            latitude = doc.getString("latitude") ?: "0.0",
                            longitude = doc.getString("longitude") ?: "0.0",
                            status = doc.getString("status") ?: "Active"
                        )
                        // onLoginSuccess runs before the dialog and error holders are reset, so
                        // any navigation it starts happens first.
                        onLoginSuccess(user)
                        showDialog.value = false
                        errorState.value = false
                        errorMessage.value = ""
                    } else {
                        // The wrong-password message is kept distinct from the unregistered-number
                        // one below, so the user knows which field to fix.
                        loginFailed.value = true
                        loginFailedMessage.value = "Incorrect password. Please try again."
                    }
                } else {
                    // Reached when no user document has this number.
                    loginFailed.value = true
                    loginFailedMessage.value = "Phone number not registered. Please sign up."
                }
            }
            .addOnFailureListener { e ->
                isLoading.value = false
                // loginFailedMessage carries the exception text, while generalLoginErrorText holds
                // the fixed text used for the snackbar.
                loginFailed.value = true
                loginFailedMessage.value = "Login failed: ${e.message}"
                generalLoginErrorText.value = "Network error. Please try again."
                // Launched on the composition's scope, because the Firestore listener is not a
                // coroutine.
                coroutineScope.launch {
                    showGeneralLoginError(snackbarHostState, generalLoginErrorText)
                }
            }
    } else {
        // Builds the message from whichever validators failed, using the field texts they just
        // wrote.
        val errorMessages = mutableListOf<String>()
        if (!isPhoneValid) errorMessages.add("Phone: ${phoneNumberErrorText.value}")
        if (!isPasswordValid) errorMessages.add("Password: ${passwordErrorText.value}")
        loginFailed.value = true
        // Only the first message is shown, so the phone error wins when both fail. For example,
        // empty fields give "Phone: Phone number is required".
        loginFailedMessage.value = errorMessages.firstOrNull() ?: "Please fix the errors above"
    }
}
