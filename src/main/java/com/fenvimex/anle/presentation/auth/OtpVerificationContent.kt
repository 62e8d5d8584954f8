/*
 * Draws the OTP verification screen: a grey gradient backdrop with two blurred red glows, a back
 * button, and two animated sections that show the subtitle and the code input. Every piece of
 * screen state is a MutableState passed in by the caller. This class reads those states during
 * composition and writes them from the input callbacks, while the caller owns them and their
 * starting values. Typing updates otp. Resending calls OtpService.resendOtp and sets resendTimer
 * to 120. Submitting checks the code's length and then calls OtpService.verifyOtp, which reports
 * success through onOtpVerified. All network and snackbar work runs in the supplied
 * coroutineScope, so it lasts only as long as that scope.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.data.service.OtpService
import com.fenvimex.anle.ui.theme.backgroundGrey
import com.fenvimex.anle.ui.theme.emergencyRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State and callbacks are constructor fields, so invoke needs only the padding. Because the fields
 * are MutableState objects whose values are read while composing, a change to any value recomposes
 * the screen, even though the class itself is plain.
 */
internal class OtpVerificationContent(
    private val scrollState: ScrollState,
    private val onBackClick: () -> Unit,
    private val animateElements: MutableState<Boolean>,
    private val phoneNumber: String,
    private val cardElevation: MutableState<Float>,
    private val coroutineScope: CoroutineScope,
    private val otpService: OtpService,
    private val onOtpVerified: (String) -> Unit,
    private val focusRequester: FocusRequester,
    private val otp: MutableState<String>,
    private val otpErrorText: MutableState<String?>,
    private val canResend: MutableState<Boolean>,
    private val isResending: MutableState<Boolean>,
    private val generalErrorText: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
    private val resendTimer: MutableState<Int>,
    private val isLoading: MutableState<Boolean>
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * content(padding).
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The outer Box stacks its children in order, so the glow layer is drawn first and the
        // scrolling Column sits above it.
        Box(
            modifier = Modifier.fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            backgroundGrey,
                            backgroundGrey.copy(
                                alpha = 0.7f
                            )
                        )
                    )
                )
        ) {
            // Blurred decorative glows behind the content
            Box(
                modifier = Modifier.fillMaxSize()
            ) {
                // The offset is applied after align, so the 300 dp circle is pushed 80 dp right
                // and 100 dp up and hangs partly beyond the top-right corner.
                Box(
                    modifier = Modifier.size(size = 300.dp)
                        .align(alignment = Alignment.TopEnd)
                        .offset(x = 80.dp, y = -100.dp)
                        .background(
                            brush = Brush.radialGradient(colors = listOf(emergencyRed.copy(alpha = 0.3f), Color.Transparent)),
                            shape = CircleShape
                        )
                        .blur(radius = 50.dp, edgeTreatment = BlurredEdgeTreatment.Rectangle),
                )
                // This mirrors the top glow at the bottom-left with a smaller, fainter circle: 250
                // dp, alpha 0.2, shifted 80 dp left and 80 dp down.
                Box(
                    modifier = Modifier.size(size = 250.dp)
                        .align(alignment = Alignment.BottomStart)
                        .offset(x = -80.dp, y = 80.dp)
                        .background(
                            brush = Brush.radialGradient(colors = listOf(emergencyRed.copy(alpha = 0.2f), Color.Transparent)),
                            shape = CircleShape
                        )
                        .blur(radius = 40.dp, edgeTreatment = BlurredEdgeTreatment.Rectangle),
                )
            }
            // Padding comes after verticalScroll, so the 24 dp sides and the caller's
            // paddingValues are applied to the scrolled content rather than to the viewport.
            Column(
                modifier = Modifier.fillMaxSize()
                    .verticalScroll(state = scrollState)
                    .padding(horizontal = 24.dp)
                    .padding(paddingValues = paddingValues),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(height = 60.dp))
                Row(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The button is clipped to a circle before the white background is drawn, so
                    // the fill is round. onBackClick is passed through unchanged.
                    IconButton(
                        onClick = onBackClick,
                        modifier = Modifier.size(size = 48.dp)
                            .clip(shape = CircleShape)
                            .background(
                                color = Color.White.copy(
                                    alpha = 0.9f
                                )
                            )
                    ) {
                        // Accessibility services announce "Back" for this icon-only button.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                }
                Spacer(modifier = Modifier.height(height = 40.dp))
                // Both AnimatedVisibility blocks follow the same animateElements flag. When the
                // flag becomes true, the subtitle enters after 200 ms, sliding in from 100 px
                // above, and the input enters after 500 ms from 100 px below. While the flag is
                // false, neither section is shown.
                AnimatedVisibility(
                    visible = animateElements.value,
                    enter = fadeIn(animationSpec = tween(delayMillis = 200)) + slideInVertically(
                        animationSpec = tween(delayMillis = 200),
                        initialOffsetY = { -100 }
                    )
                ) {
                    otpSubtitleContent(
                        phoneNumber = phoneNumber,
                        modifier = Modifier
                    )
                }
                Spacer(modifier = Modifier.height(height = 40.dp))
                AnimatedVisibility(
                    visible = animateElements.value,
                    enter = fadeIn(animationSpec = tween(delayMillis = 500)) + slideInVertically(
                        animationSpec = tween(delayMillis = 500),
                        initialOffsetY = { 100 }
                    )
                ) {
                    // The input receives plain snapshot values plus callbacks that write back into
                    // the shared states, so it holds no state of its own.
                    otpInputContent(
                        phoneNumber = phoneNumber,
                        cardElevation = cardElevation.value,
                        onOtpVerified = onOtpVerified,
                        focusRequester = focusRequester,
                        otp = otp.value,
                        onOtpChange = {
                            otp.value = it
                            if (otp.value.length <= 4) {
                                // otp.value is stored before this check, so longer text is kept
                                // too. Errors and canResend are only reset while the text has at
                                // most 4 characters. A 5-character edit leaves any existing error
                                // showing.
                                otpErrorText.value = null
                                canResend.value = false
                                generalErrorText.value = null
                            }
                        },
                        otpErrorText = otpErrorText.value,
                        canResend = canResend.value,
                        onResendClick = {
                            coroutineScope.launch {
                                // isResending is set before the request so the input can show
                                // progress. It is cleared after fold finishes, for either outcome.
                                isResending.value = true
                                generalErrorText.value = null
                                // The result's failure value is a message string. It is stored as
                                // the general error and also shown in a snackbar.
                                otpService.resendOtp(phoneNumber = phoneNumber).fold(
                                    onSuccess = {
                                        canResend.value = false
                                        resendTimer.value = 120
                                        coroutineScope.launch {
                                            // showSnackbar suspends until the snackbar is
                                            // dismissed, so it runs in its own coroutine.
                                            // Otherwise isResending would stay true for as long as
                                            // the snackbar is on screen.
                                            snackbarHostState.showSnackbar(
                                                message = "OTP resent successfully"
                                            )
                                        }
                                    },
                                    onFailure = { error ->
                                        generalErrorText.value = error
                                        coroutineScope.launch {
                                            // This is launched separately for the same reason as
                                            // the success snackbar, so the failure message does
                                            // not hold back the reset of isResending.
                                            snackbarHostState.showSnackbar(
                                                message = error
                                            )
                                        }
                                    }
                                )
                                isResending.value = false
                            }
                        },
                        isResending = isResending.value,
                        generalError = generalErrorText.value,
                        resendTimer = resendTimer.value,
                        onSendCodeClick = sendCode@{
                            // Trimming comes before the checks, so "   " counts as empty and "
                            // 1234 " is sent as "1234". Only lengths under 4 are rejected: "12"
                            // gives the 4-digit error, while "12345" passes.
                            val otpValue = otp.value.trim()
                            if (otpValue.isEmpty()) {
                                otpErrorText.value = "Please enter the OTP code"
                            }
                            else if (otpValue.length < 4) {
                                otpErrorText.value = "OTP code must be 4 digits"
                            }
                            else {
                                otpErrorText.value = null
                            }
                            // Whenever validation has set an error, this return through the
                            // sendCode label leaves the lambda without touching isLoading and
                            // without starting a request.
                            if (otpErrorText.value != null) {
                                return@sendCode
                            }

                            // Both states are set synchronously, before launch, so the loading
                            // state and the cleared error show on the next frame while the request
                            // is pending.
                            isLoading.value = true
                            generalErrorText.value = null
                            coroutineScope.launch {
                                // On success, isLoading is cleared before onOtpVerified receives
                                // the phone number. On failure, the message becomes the general
                                // error and isLoading is cleared as well.
                                otpService.verifyOtp(
                                    phoneNumber = phoneNumber,
                                    code = otpValue
                                ).fold(
                                    onSuccess = {
                                        isLoading.value = false
                                        onOtpVerified(phoneNumber)
                                    },
                                    onFailure = {
                                        generalErrorText.value = it
                                        isLoading.value = false
                                    }
                                )
                            }
                        },
                        isLoading = isLoading.value,
                        modifier = Modifier
                    )
                }
                // The closing spacer leaves 40 dp below the input at the end of the scroll.
                Spacer(modifier = Modifier.height(height = 40.dp))
            }
        }
    }
}
