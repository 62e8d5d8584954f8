/*
 * Shows the outcome of processing a scanned QR value. QrScanResultScreen sets up the view model
 * with the user's id and mobile, then hands the value to processScannedValue under a 15-second
 * limit. It then settles a local status of processing, success or error from the view model's
 * result, error and processing flows. Several launched effects write that status: the setup
 * effect, a one-time processing run, and a monitor that picks a status once the flows have been
 * still for 2 s. Only the status chooses the centre card, and success also lays ConfettiAnimation
 * over it.
 */
package com.fenvimex.anle.presentation.microinsurance

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.fenvimex.anle.domain.model.MicroInsuranceScan
import com.fenvimex.anle.ui.theme.AccentOrange
import com.fenvimex.anle.ui.theme.DarkerTurquoise
import com.fenvimex.anle.ui.theme.PrimaryTurquoise
import com.fenvimex.anle.ui.theme.SuccessGreen
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Screen that displays the result of a QR code scan and automatically processes it
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QrScanResultScreen(
    viewModel: MicroInsuranceViewModel = hiltViewModel(),
    scannedValue: String,
    userId: String,
    userMobile: String,
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit,
    onScanAgain: () -> Unit
) {
    // Local status that decides the title and the centre card. It starts at PROCESSING and is
    // written only by the effects below. The raw flows never pick the card directly, so what is
    // shown lags the view model by the monitor's delay.
    var resultStatus by remember { mutableStateOf(ScanResultStatus.PROCESSING) }
    // collectAsState is called here without an initial value, which the library offers only on
    // StateFlow. These three values therefore always hold a current value, and any change
    // recomposes the screen and restarts the monitoring effect keyed on them.
    val scanResult by viewModel.scanResult.collectAsState()
    val error by viewModel.error.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val systemUiController = rememberSystemUiController()
    // SideEffect runs after every successful recomposition, so the status bar colour is set again
    // each time, not only once.
    SideEffect {
        systemUiController.setStatusBarColor(
            color = PrimaryTurquoise,
            darkIcons = false
        )
    }

    // This effect and the processing effect below are both launched in the first composition and
    // run side by side. The processing effect waits 300 ms on its own before reading user data,
    // which gives this call to initialize a head start; the 200 ms delay here only suspends this
    // coroutine.
    LaunchedEffect(Unit) {
        // Make sure we have valid user data before proceeding
        if (userId.isNotEmpty() && userMobile.isNotEmpty()) {
            Log.d("QrScanResultScreen", "Initializing with user data: userId=$userId, mobile=$userMobile")
            viewModel.initialize(userId, userMobile)

            // Allow time for initialization to complete
            delay(200)
        } else {
            // With no user data, the error is set and the status forced to ERROR at once. The
            // monitor will also see the error after its 2 s wait and keep ERROR.
            Log.e("QrScanResultScreen", "Missing user data from navigation parameters: userId=$userId, mobile=$userMobile")
            viewModel.setError("User data is missing. Please restart the app.")
            resultStatus = ScanResultStatus.ERROR
        }
    }
    // Remembered with this composition, so it lives exactly as long as the LaunchedEffect(Unit)
    // below does.
    var hasProcessed by remember { mutableStateOf(false) }
    // Process the scanned value when the screen is launched
    LaunchedEffect(Unit) {
        // Initial delay to let UI appear first
        delay(300)
        // Prevent double processing
        if (hasProcessed) return@LaunchedEffect
        // Set right after the only suspension before it, so any later run within the same
        // composition returns at the check above.
        hasProcessed = true

        // Only the first 30 characters go to the log here, even though the full value is logged
        // again just before processing.
        Log.d("QrScanResultScreen", "Starting to process scanned QR code: ${scannedValue.take(30)}...")

        // Clear any previous state to start fresh
        viewModel.clearScanResult()
        // Both are cleared before processing starts, so the monitor cannot settle on a result or
        // error left over from an earlier scan.
        viewModel.clearError()

        // Ensure user data availability
        if (!viewModel.isUserDataAvailable()) {
            // The screen tries once to recover: it re-runs initialize with the navigation
            // arguments, waits 300 ms, and checks again. It gives up with an error if either the
            // arguments are empty or the data is still missing.
            Log.e("QrScanResultScreen", "Missing user data before QR processing - reinitializing")
            if (userId.isNotEmpty() && userMobile.isNotEmpty()) {
                viewModel.initialize(userId, userMobile)
                // Wait additional time for the first reinitialization
                delay(300)
            } else {
                Log.e("QrScanResultScreen", "Missing user data parameters for reinitialization")
                viewModel.setError("User data parameters are missing. Please return to the home screen and try again.")
                resultStatus = ScanResultStatus.ERROR
                // Returning here skips processing entirely; the status is already ERROR and the
                // error text set.
                return@LaunchedEffect // Exit if we still don't have valid user data
            }

            // Final check for user data availability after reinitialization
            if (!viewModel.isUserDataAvailable()) {
                Log.e("QrScanResultScreen", "User data still missing after reinitialization")
                viewModel.setError("User data is missing after multiple attempts. Please return to the home screen and try again.")
                resultStatus = ScanResultStatus.ERROR
                return@LaunchedEffect
            }
        }

        // After 15000 ms, withTimeout throws TimeoutCancellationException, which is an Exception
        // and is caught here. Its message then becomes the shown error text. If the effect itself
        // was cancelled (the user left the screen), ensureActive rethrows instead.
        try {
            // Process the QR code
            Log.d("QrScanResultScreen", "Processing QR code with value: $scannedValue")
            withTimeout(15000) { // 15-second timeout for the entire processing operation
                // This call suspends until the view model reports it is no longer processing, so
                // the 15 s limit covers the whole round trip, not just the hand-off.
                processScannedValue(scannedValue, viewModel)
            }
        } catch (e: Exception) {
            ensureActive()
            Log.e("QrScanResultScreen", "Error processing QR code: ${e.message}", e)
            viewModel.setError("Error processing QR code: ${e.message ?: "Unknown error"}")
            // Setting ERROR here is immediate. The monitor would reach the same status only after
            // its 2 s delay, once the new error value has come through.
            resultStatus = ScanResultStatus.ERROR
        }
    }

    // Additional LaunchedEffect to monitor viewModel state changes
    LaunchedEffect(scanResult, error, isProcessing) {
        // Move status update with a slight delay to allow UI transitions
        Log.d("QrScanResultScreen", "State update - result: ${scanResult != null}, error: ${error != null}, processing: $isProcessing")
        // Because the effect is keyed on all three values, any change cancels this delay and
        // starts it again. The status is therefore chosen 2 s after the last change: if processing
        // ends at 1.0 s and the result lands at 1.1 s, the status is set at 3.1 s.
        delay(2000)

        // Order matters: an error wins over a result, and a result wins over the empty case. If
        // both are present, the screen shows ERROR.
        resultStatus = when {
            error != null -> {
                Log.e("QrScanResultScreen", "Error encountered: $error")
                ScanResultStatus.ERROR
            }
            scanResult != null -> {
                Log.d("QrScanResultScreen", "Scan successful")
                ScanResultStatus.SUCCESS
            }
            // This branch also fires on the very first run if none of the three values changes for
            // 2 s, because nothing is processing and nothing is stored yet. The setError call
            // changes error, which restarts this effect, and 2 s later the first branch keeps
            // ERROR.
            !isProcessing && scanResult == null && error == null -> {
                // Edge case - processing is done, but no result and no error
                Log.e("QrScanResultScreen", "Processing completed with no result and no error")
                viewModel.setError("Processing completed but no result was found. Please try again.")
                ScanResultStatus.ERROR
            }
            else -> resultStatus
        }
    }

    // Trigger confetti animation on success with a delay
    var showConfetti by remember { mutableStateOf(false) }
    // Keyed on the status, so confetti is scheduled each time the status becomes SUCCESS. Nothing
    // here sets showConfetti back to false, so once on, it stays on for this screen.
    LaunchedEffect(resultStatus) {
        if (resultStatus == ScanResultStatus.SUCCESS) {
            delay(300) // Small delay for better animation timing
            showConfetti = true
        }
    }

    // Scaffold with TopBar
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = when (resultStatus) {
                            // The title follows the same local status as the content, so both
                            // switch together.
                            ScanResultStatus.PROCESSING -> "Processing Scan"
                            ScanResultStatus.SUCCESS -> "Scan Successful"
                            ScanResultStatus.ERROR -> "Scan Failed"
                        },
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // No tint is given here; the white comes from navigationIconContentColor
                        // in the bar colours below.
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onHomeClick) {
                        // Tinted directly, because the bar colours set a content colour only for
                        // the navigation icon.
                        Icon(
                            imageVector = Icons.Default.Home,
                            contentDescription = "Home",
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PrimaryTurquoise,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        // Main content box
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Background
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
            )

            // Content based on state
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The card is picked from resultStatus alone, so the flows only show up here after
                // the monitor or an effect has written a status.
                when (resultStatus) {
                    ScanResultStatus.PROCESSING -> {
                        ProcessingContent()
                    }
                    ScanResultStatus.SUCCESS -> {
                        // If the status is SUCCESS but scanResult has since become null, this
                        // branch draws nothing and the column is left empty.
                        scanResult?.let { scan ->
                            SuccessContent(scan, onScanAgain)
                        }
                    }
                    ScanResultStatus.ERROR -> {
                        // The view model's error text is shown as is; the fallback covers ERROR
                        // being set with no error value present.
                        ErrorContent(error ?: "Unknown error occurred", onScanAgain)
                    }
                }
            }

            // Show confetti animation on top if success
            if (showConfetti) {
                // Declared after the column inside the same Box, so it is drawn on top of the
                // content card.
                ConfettiAnimation(
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }

    // Clear previous scan result when screen is first displayed
    LaunchedEffect(Unit) {
        // This effect has no delay, so its clear runs well before the processing effect's 300 ms
        // wait ends and its own clears run.
        viewModel.clearScanResult()
    }
}

/**
 * Content shown while processing the scanned QR code
 */
@Composable
fun ProcessingContent() {
    // A fixed waiting card at 90% of the column's width, shown for as long as the status stays
    // PROCESSING.
    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(24.dp),
                spotColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
            ),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Indeterminate spinner: the view model reports no progress amount to show.
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = "Processing QR code...",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Content shown when the scan is successful
 */
@Composable
fun SuccessContent(
    scan: MicroInsuranceScan,
    onScanAgain: () -> Unit
) {
    // Format currency value
    val formattedAmount = formatCurrencyDisplay(scan.amount)

    // Format percentage value
    // For example, 2.5 becomes "2.50000%". String.format without a locale uses the device default,
    // so some locales show "2,50000%".
    val formattedPercentage = String.format("%.5f", scan.percentage) + "%"

    // Format date
    val dateFormat = SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.getDefault())
    // Formatted with a 24-hour clock including seconds, with the month name in the device's
    // default locale. The formatter is built again on every recomposition.
    val formattedDate = dateFormat.format(scan.timestamp)

    // Use an infinite transition for subtle pulsing effect to draw attention to success
    val infiniteTransition = rememberInfiniteTransition(label = "successHighlight")
    // Alpha goes from 0.6 to 1 over 1500 ms and back again, so one full pulse takes 3 s. Only the
    // amount text reads this value.
    val highlightAlpha by infiniteTransition.animateFloat(
        initialValue = 0.6f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "highlightAlphaAnimation"
    )

    // Success card with micro-interactions for engagement
    AnimatedVisibility(
        visible = true,
        enter = fadeIn(initialAlpha = 0.3f) +
                slideInVertically(initialOffsetY = { it / 2 })
    ) {
        // AnimatedVisibility with a constant true value plays its enter animation once, when first
        // composed. The card fades in from 30% opacity while sliding up from half its own height
        // below.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .shadow(
                    elevation = 12.dp,
                    shape = RoundedCornerShape(24.dp),
                    spotColor = SuccessGreen.copy(alpha = 0.3f)
                ),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.Transparent
            )
        ) {
            // The card itself is transparent; the green tint is the Column's background, so the
            // tint covers only the padded content area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SuccessGreen.copy(alpha = 0.1f))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Scan Successful",
                    color = SuccessGreen,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Highlighted amount
                Text(
                    text = formattedAmount,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = highlightAlpha),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(16.dp))

                // ScanDetailRow gives label and value one row each, under the highlighted amount.
                ScanDetailRow(label = "Percentage", value = formattedPercentage)
                ScanDetailRow(label = "Date", value = formattedDate)
            }
        }
    }

    // SuccessContent emits several top-level children, so this spacer and the button stack in the
    // caller's Column beneath the card rather than inside it.
    Spacer(modifier = Modifier.height(32.dp))

    // Scan again button with enhanced styling
    Button(
        onClick = onScanAgain,
        modifier = Modifier
            .fillMaxWidth(0.8f)
            .height(56.dp)
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(28.dp)
            ),
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = AccentOrange
        )
    ) {
        Text(
            text = "Scan Again",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Content shown when there's an error
 */
@Composable
fun ErrorContent(
    errorMessage: String,
    onTryAgain: () -> Unit
) {
    // Error card. The message text comes from the caller, and the button runs onTryAgain, which
    // the screen wires to onScanAgain.
    Card(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(24.dp),
                spotColor = DarkerTurquoise.copy(alpha = 0.2f)
            ),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.9f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Error icon
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                // A 60 dp icon centred in a 100 dp circle of faint error colour.
                Icon(
                    imageVector = Icons.Default.Error,
                    contentDescription = "Error",
                    modifier = Modifier.size(60.dp),
                    tint = MaterialTheme.colorScheme.error
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Error title
            Text(
                text = "Scan Failed",
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Error message
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.9f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )

            // The extra space separates the message from the full-width retry button.
            Spacer(modifier = Modifier.height(32.dp))

            // Try again button
            Button(
                onClick = onTryAgain,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            ) {
                Text(
                    text = "Try Again",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Confetti animation for success state
 */
@Composable
fun ConfettiAnimation(
    modifier: Modifier = Modifier
) {
    // Simple confetti animation implementation
    BoxWithConstraints(modifier = modifier) {
        // Create confetti pieces with animated positions and cycling colors
        repeat(30) { index ->
            val infiniteTransition = rememberInfiniteTransition(label = "confetti$index")

            // Animate horizontal position
            val xAnim by infiniteTransition.animateFloat(
                initialValue = -0.1f,
                targetValue = 1.1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 2000 + (index * 50),
                        easing = LinearEasing
                    ),
                    repeatMode = RepeatMode.Restart
                ),
                label = "confettiX$index"
            )

            // Animate vertical position with different duration
            val yAnim by infiniteTransition.animateFloat(
                initialValue = -0.1f,
                targetValue = 1.1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 1500 + (index * 50),
                        easing = LinearEasing
                    ),
                    repeatMode = RepeatMode.Restart
                ),
                label = "confettiY$index"
            )

            // Animate rotation angle
            val rotationAnim by infiniteTransition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 2000 + (index * 30),
                        easing = LinearEasing
                    ),
                    repeatMode = RepeatMode.Restart
                ),
                label = "confettiRotation$index"
            )

            // Create a colorful confetti piece
            val colors = listOf(
                AccentOrange,
                SuccessGreen,
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.secondary,
                MaterialTheme.colorScheme.tertiary
            )

            // Colours repeat every five pieces, so each of the 30 pieces gets one of five colours,
            // six pieces per colour. Piece 7 takes colors[7 % 5] = colors[2], the theme's primary.
            // Positions run from -0.1 to 1.1 of the box size, so each piece starts just off the
            // top-left and ends past the far edges.
            val color = colors[index % colors.size]

            // Each piece gets a longer period from its index. Piece 29 takes 2000 + 29 × 50 = 3450
            // ms for its horizontal cycle, so the pieces drift out of step. The animated fractions
            // place each piece across the overlay's width and height, turning as it falls.
            Box(
                modifier = Modifier
                    .offset(x = maxWidth * xAnim, y = maxHeight * yAnim)
                    .rotate(rotationAnim)
                    .size(12.dp)
                    .background(
                        color = color.copy(alpha = 0.7f),
                        shape = RoundedCornerShape(2.dp)
                    )
                    .align(Alignment.TopStart)
            )
        }
    }
}

/**
 * Row showing a labelled detail value
 */
@Composable
fun ScanDetailRow(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is dimmed to 70% opacity so the value stands out.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            fontSize = 14.sp
        )

        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// Utility function for currency formatting
private fun formatCurrencyDisplay(amount: Double): String {
    // Always formats in the en-IN locale's currency style, whatever the device locale. A new
    // formatter is made on every call.
    return NumberFormat.getCurrencyInstance(Locale("en", "IN")).apply {
        maximumFractionDigits = 2
        // With a minimum of 0 and a maximum of 2 fraction digits, 1500.0 shows as "₹1,500" and
        // 1500.5 as "₹1,500.5". Extra digits are rounded to two places.
        minimumFractionDigits = 0
    }.format(amount)
}

/**
 * Hands the scanned value to the view model and suspends until it has finished processing.
 */
internal suspend fun processScannedValue(scannedValue: String, viewModel: MicroInsuranceViewModel) {
    // processScannedQrCode is called without suspending here, so its result arrives only through
    // the view model's flows.
    viewModel.processScannedQrCode(scannedValue)
    // isProcessing is a StateFlow, so first checks its current value at once, then waits for the
    // next false. This wait covers the work only if processScannedQrCode has set the flag to true
    // by the time it returns.
    viewModel.isProcessing.first { !it }
}
