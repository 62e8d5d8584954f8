/*
 * Checks the input validators and OtpService directly, without any screen. Each validator writes
 * an error message, or null, into a state holder it is given. The helpers therefore wrap each
 * input in fresh mutable states and read the error back. The OTP test reads every code from
 * SmsGateway's recorded messages and moves the instrumented clock with ShadowSystemClock to step
 * past the expiry limit.
 */
package com.fenvimex.anle

import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvimex.anle.data.service.OtpService
import com.fenvimex.anle.data.service.SmsGateway
import com.fenvimex.anle.presentation.auth.validatePassword
import com.fenvimex.anle.presentation.auth.validatePhoneNumber
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The rules the sign-in jobs rest on. OtpService's package is instrumented so its clock is Robolectric's. */
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.fenvimex.anle.data.service"])
class SignInRulesTest {
    /**
     * A new null error state per call means the result reflects only this input, never an error
     * left from an earlier check.
     */
    private fun phoneError(phone: String) = mutableStateOf<String?>(null).also { validatePhoneNumber(mutableStateOf(phone), it) }.value
    private fun passwordError(password: String) = mutableStateOf<String?>(null).also { validatePassword(mutableStateOf(password), it) }.value

    @Test
    fun phoneNumberMustBeTenDigits() {
        assertEquals("Phone number is required", phoneError(""))
        assertEquals("Phone number must be 10 digits", phoneError("987654321"))
        assertEquals("Phone number must contain only digits", phoneError("98765-4321"))
        assertEquals(null, phoneError("9876543210"))
    }

    @Test
    fun passwordNeedsSixCharacters() {
        assertEquals("Password is required", passwordError(""))
        assertEquals("Password must be at least 6 characters", passwordError("12345"))
        assertEquals(null, passwordError("123456"))
    }

    private fun lastCode(phone: String) = Regex("\\d{6}").find(SmsGateway.sentMessages.last { it.phoneNumber == phone }.text)!!.value

    /**
     * Maps verifyOtp's success to "ok" and leaves the failure side as it is, so each outcome
     * compares with a single assertEquals.
     */
    private fun OtpService.check(phone: String, code: String) = runBlocking { verifyOtp(phone, code) }.fold({ "ok" }, { it })

    @Test
    fun otpIsCheckedUsedOnceReplacedByResendAndExpires() = runBlocking {
        val service = OtpService()
        assertEquals(true, service.sendOtp("9876543210").first)
        val first = lastCode("9876543210")
        assertEquals("The OTP you entered is incorrect. Please try again.", service.check("9876543210", if (first == "123456") "654321" else "123456"))
        assertEquals("ok", service.check("9876543210", first))
        // A correct code is accepted once; the same code a second time is treated as if none had
        // been sent.
        assertEquals("No OTP was sent to this number. Please resend.", service.check("9876543210", first))

        service.sendOtp("9876543210")
        val old = lastCode("9876543210")
        assertEquals("ok", service.resendOtp("9876543210").fold({ "ok" }, { it }))
        val renewed = lastCode("9876543210")
        // A resend can by chance give the same code, so the old code is checked for rejection only
        // when it differs.
        if (renewed != old) assertEquals("The OTP you entered is incorrect. Please try again.", service.check("9876543210", old))
        // Four minutes after sending, the renewed code is still accepted.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        assertEquals("ok", service.check("9876543210", renewed))

        service.sendOtp("9876543210")
        // Five minutes and one second after sending, even the right code is refused as expired.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusSeconds(1))
        assertEquals("The OTP has expired. Please request a new one.", service.check("9876543210", lastCode("9876543210")))
    }
}
