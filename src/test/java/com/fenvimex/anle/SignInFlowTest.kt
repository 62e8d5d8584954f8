/*
 * Drives the app's sign-in screens end to end under Robolectric, acting as a user would. Each test
 * puts in place the state it needs: a user document in the store, a "userId" entry in "app_prefs",
 * or both. It then launches the app, types into fields, clicks, and waits for text to appear. All
 * helpers share the one compose rule. waitUntil moves both the compose clock and the main looper,
 * so animations, delayed handlers and posted callbacks all run. OTP codes are read from the
 * messages SmsGateway recorded, not from the screen, and assertions check the screen as well as
 * what ends up in prefs and the store.
 */
package com.fenvimex.anle

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvimex.anle.data.service.SmsGateway
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The sign-in side, each job started from MainActivity through its NavHost. */
@RunWith(AndroidJUnit4::class)
class SignInFlowTest {
    /**
     * createEmptyComposeRule sets no content of its own; the activity started by launchApp
     * supplies the UI, and the rule only finds nodes and drives mainClock.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Resolved on every access; "app_prefs" with key "userId" is where the tests seed and inspect
     * the stored session.
     */
    private val prefs: SharedPreferences
        get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * runBlocking with await makes the write finish before the caller launches the app; the number
     * 9876543210 and password "secret1" are what the login and OTP steps below use.
     */
    private fun seedUser() = runBlocking {
        store().collection("users").document("u1").set(
            mapOf("id" to "u1", "name" to "Asha", "number" to "9876543210", "email" to "asha@example.com", "password" to "secret1", "city" to "Pune")
        ).await()
    }

    /** Lets app time pass until [done]; e.g. until the screen left by a navigation has faded out, so its fields aren't found twice. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        // The deadline is real time, not app time, so a condition that never holds fails after
        // about 20 seconds with the visible texts in the message.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "never $what; the screen shows ${rule.screenTexts()}" }
            // Both clocks must move: mainClock runs Compose animations and effects, while idleFor
            // runs main-looper work due within the 100 ms, such as snapshot-listener events the
            // store posts there.
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * With substring = true, any node that merely contains the text keeps the wait going.
     */
    private fun waitGone(text: String) = waitUntil("gone: $text") { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Takes the first six-digit run in the last message sent to 9876543210; it throws if no
     * message went to that number or its text has no such run.
     */
    private fun lastCode() = Regex("\\d{6}").find(SmsGateway.sentMessages.last { it.phoneNumber == "9876543210" }.text)!!.value

    /**
     * onNodeWithText must match exactly one node, which is why tests wait out the screen left by a
     * navigation before clicking.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Fields are found by their label or placeholder text; performTextReplacement overwrites
     * whatever the field holds, so retyping replaces an earlier value.
     */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performScrollTo().performTextReplacement(text)

    /** From onboarding to the login screen. */
    private fun openLogin() {
        launchApp()
        rule.waitForText("Continue as Patient")
        rule.onNodeWithText("Continue as Patient").performClick()
        // Both the title and the "Forgot Password?" link are awaited, so callers can use the form
        // as soon as this returns.
        rule.waitForText("Login to Continue")
        rule.waitForText("Forgot Password?")
    }

    private fun logIn(phone: String, password: String) {
        type("Phone Number", phone)
        type("Password", password)
        click("Login")
    }

    @Test
    fun storedSessionOfExistingUserOpensHome() {
        seedUser()
        // commit returns only after the write, so the session is in place when launchApp starts
        // the app.
        prefs.edit().putString("userId", "u1").commit()
        launchApp()
        rule.waitForText("Hello, Asha")
    }

    @Test
    fun storedIdOfNoUserIsForgottenAndOnboardingShown() {
        // An id that matches no user document: the app must fall back to onboarding and remove the
        // stale entry.
        prefs.edit().putString("userId", "gone").commit()
        launchApp()
        rule.waitForText("Continue as Patient")
        assertNull(prefs.getString("userId", null))
    }

    @Test
    fun onboardingLeadsPatientToLoginAndHospitalToRegistration() {
        val scenario = launchApp()
        rule.waitForText("Continue as Patient")
        rule.onNodeWithText("Continue as Patient").performClick()
        rule.waitForText("Login to Continue")
        // Back from login returns to onboarding, where the hospital option is taken next.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Register as Hospital")
        rule.onNodeWithText("Register as Hospital").performClick()
        rule.waitForText("Hospital Registration")
    }

    @Test
    fun loginChecksPhoneAndPasswordAgainstUsers() {
        seedUser()
        openLogin()
        type("Phone Number", "9876543210")
        // Password is left empty on purpose, to reach the required-field error before any lookup.
        click("Login")
        rule.waitForText("Password is required")
        logIn("9876543210", "wrong99")
        rule.waitForText("Incorrect password. Please try again.")
        // A wrong password keeps the login screen and stores no session.
        rule.waitForText("Login to Continue")
        assertNull(prefs.getString("userId", null))
        logIn("9876543210", "secret1")
        rule.waitForText("Hello, Asha")
        assertEquals("u1", prefs.getString("userId", null))
    }

    @Test
    fun signUpValidatesRegistersTheUserAndOpensHome() {
        openLogin()
        rule.onNodeWithText("Don't have an account?", substring = true).performScrollTo().performClick()
        rule.waitForText("Create Account")
        // Login and sign-up both have a "Password" field, so the login screen must be gone before
        // typing, or the lookup matches two nodes.
        waitGone("Login to Continue")
        type("Full Name", "Ravi Kumar")
        // Five digits, to trip the length rule first; fields keep their values after an error, so
        // only the wrong ones are retyped below.
        type("Enter 10-digit mobile number", "91234")
        type("Email", "ravi@example.com")
        type("Password", "pass123")
        // Differs by one character, to reach the mismatch check once the phone number is valid.
        type("Confirm Password", "pass124")
        type("Address", "1 Main Road")
        type("City", "Pune")
        type("State", "Maharashtra")
        type("Pincode", "411001")
        click("Sign Up")
        rule.waitForText("Phone number must be 10 digits")
        // The phone field is found by its current value and must carry the Error semantics
        // property, not merely have the message shown near it.
        rule.onNodeWithText("91234").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        type("91234", "9123456780")
        click("Sign Up")
        rule.waitForText("Passwords do not match")
        type("Confirm Password", "pass123")
        click("Sign Up")
        rule.waitForText("Hello, Ravi Kumar")
        // The stored session id must equal the id of the single user document with the new number,
        // and its password must pass assertStoredHash for "pass123".
        val id = prefs.getString("userId", null)!!
        val doc = runBlocking { store().collection("users").whereEqualTo("number", "9123456780").get().await() }.documents.single()
        assertEquals(id, doc.id)
        assertStoredHash("pass123", doc.getString("password")!!)
    }

    @Test
    fun forgotPasswordSendsOtpThatLeadsToResetAndTheNewPasswordLogsIn() {
        seedUser()
        openLogin()
        click("Forgot Password?")
        rule.waitForText("Send OTP")
        // Login and this screen both have a "Phone Number" field, so the old one must be gone
        // before typing.
        waitGone("Login to Continue")
        type("Phone Number", "9876543210")
        click("Send OTP")
        rule.waitForText("OTP Code")
        val sent = lastCode()
        // A code sure to differ from the sent one: if 123456 happens to be the sent code, 654321
        // is used instead.
        type("OTP Code", if (sent == "123456") "654321" else "123456")
        click("Verify OTP")
        rule.waitForText("The OTP you entered is incorrect. Please try again.")
        // Resend is not offered right away; app time is advanced until the button appears.
        waitUntil("resend allowed") { rule.onAllNodesWithText("Resend OTP").fetchSemanticsNodes().isNotEmpty() }
        click("Resend OTP")
        rule.waitForText("OTP resent successfully")
        // The resent message is now the last one to this number, so lastCode returns the new code.
        type("OTP Code", lastCode())
        click("Verify OTP")
        rule.waitForText("Create New Password")
        waitGone("OTP Code")
        type("New Password", "fresh77")
        type("Confirm Password", "fresh77")
        click("Reset Password")
        rule.waitForText("Login to Continue")
        // The new password is checked in the store before it is used to log in.
        assertStoredHash("fresh77", runBlocking { store().collection("users").document("u1").get().await() }.getString("password")!!)
        // The full login form is awaited again, as openLogin does, before typing into it.
        rule.waitForText("Forgot Password?")
        logIn("9876543210", "fresh77")
        rule.waitForText("Hello, Asha")
    }

    @Test
    fun profileShowsTheUserAndLogoutForgetsTheSession() {
        seedUser()
        prefs.edit().putString("userId", "u1").commit()
        launchApp()
        rule.waitForText("Hello, Asha")
        // The profile is reached through the icon with this content description and must show the
        // seeded email.
        rule.onNodeWithContentDescription("Profile").performClick()
        rule.waitForText("asha@example.com")
        click("Logout")
        rule.waitForText("Login to Continue")
        assertNull(prefs.getString("userId", null))
    }
}
