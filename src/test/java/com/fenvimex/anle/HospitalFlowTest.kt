/*
 * Drives the hospital screens end to end through the composed app started by launchApp, with
 * Firestore documents seeded before launch and read back afterwards. The hospital session is the
 * hospitalId entry in the app_prefs shared preferences. launchAsHospital writes it to skip login,
 * sign-up and login set it, and logout removes it. Some tests close one launch and start another
 * to check what carries over, such as a changed approval status or a request screen left open.
 * Every seeded hospital shares one email, admin phone and password, so the sign-up collision and
 * the login run against the same record.
 */
package com.fenvimex.anle

import android.content.Context
import android.content.Context.MODE_PRIVATE
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvimex.anle.data.repository.HospitalRepositoryImpl
import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The hospital side, from MainActivity: sign-up, login, dashboard, accept, profile and logout. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp") // Tall enough that no form needs scrolling.
class HospitalFlowTest {
    // Effects resume on the main thread after the repository's IO work, as on a device (the rule's
    // default unconfined dispatcher would resume them on the IO thread).
    @get:Rule(order = 0) val snapshotChanges = SnapshotChangesRule()
    /**
     * order = 1 places this rule inside snapshotChanges. StandardTestDispatcher queues coroutine
     * work for the dispatcher to run later instead of starting it immediately.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * A getter, so each use fetches the preferences again; the tests check the app's hospitalId
     * session entry here.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("app_prefs", MODE_PRIVATE)

    private fun hospitalDoc(id: String) = store().collection("Hospitals").document(id)
    /**
     * Requests are filed per hospital at EmergencyRequest/Requests/<hospitalId>/<requestId>.
     */
    private fun requestDoc(hospitalId: String, id: String) =
        store().collection("EmergencyRequest").document("Requests").collection(hospitalId).document(id)
    private fun put(doc: DocumentReference, data: Map<String, Any>) = runBlocking { doc.set(data).await() }
    private fun read(doc: DocumentReference) = runBlocking { doc.get().await() }

    /**
     * status "True" is what the dashboard shows as an active hospital and "False" a pending one.
     * The email, admin phone and password are the values the sign-up test collides with and the
     * login test signs in with.
     */
    private fun seedHospital(id: String, status: String) = put(hospitalDoc(id), mapOf(
        "id" to id, "name" to "City Care", "email" to "care@city.in", "adminPhone" to "9876500000",
        "password" to "secret1", "district" to "Pune", "category" to "Cardiac", "status" to status, "registrationDate" to 1L
    ))

    /**
     * The timestamp is stored as separate seconds and nanos fields. The map is returned so the
     * same fields can be written again as a user's copy.
     */
    private fun seedRequest(hospitalId: String, id: String, patient: String, phone: String) = mapOf(
        "requestId" to id, "patientName" to patient, "phoneNumber" to phone, "address" to "MG Road",
        "disease" to "Cardiac", "timestampSeconds" to 1_700_000_000L, "timestampNanos" to 0,
        "hospitalId" to hospitalId, "status" to "Pending"
    ).also { put(requestDoc(hospitalId, id), it) }

    /** Launches with a stored hospital session, as after an earlier login. */
    private fun launchAsHospital(id: String) = prefs.edit().putString("hospitalId", id).commit().let { launchApp() }

    /**
     * Finds the field by its visible label and appends text, so a field that already holds text is
     * cleared first, as the tests do with performTextClearance.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    @Test
    fun signUpIsPendingAndAnEmailAlreadyRegisteredIsRefused() {
        seedHospital("H1", "True")
        launchApp()
        rule.waitForText("Register as Hospital")
        rule.onNodeWithText("Register as Hospital").performClick()
        rule.waitForText("Hospital Registration")
        type("Hospital Name", "Lotus Clinic")
        // The same email as the seeded H1, so the first attempt must be refused.
        type("Email", "care@city.in")
        type("Admin Phone", "9123456780")
        type("District", "Nashik")
        rule.onNodeWithText("Select medical categories").performClick()
        rule.waitForText("Trauma")
        rule.onNodeWithText("Trauma").performClick()
        rule.onNodeWithText("Cardiac").performClick()
        rule.waitForText("2 categories selected")
        // Back closes the category picker with both choices kept before the password fields are
        // filled.
        Espresso.pressBack()
        type("Password", "pass123")
        type("Confirm Password", "pass123")
        rule.onNodeWithText("Register Hospital").performClick()
        rule.waitForText("This email or phone may already be registered")
        // Still only H1, so the refused sign-up wrote nothing.
        assertEquals(1, runBlocking { store().collection("Hospitals").get().await() }.size())

        rule.onNodeWithText("Email").performTextClearance()
        // Only the email changes; the other fields keep their values for the retry.
        type("Email", "lotus@clinic.in")
        rule.onNodeWithText("Register Hospital").performClick()
        rule.waitForText("Under Review")
        rule.waitForText("Requests will appear here once your hospital is approved")
        // Sign-up stores the new hospital's id as the session, so the id is read from there.
        val id = prefs.getString("hospitalId", null)!!
        val saved = read(hospitalDoc(id))
        assertEquals("Lotus Clinic", saved.getString("name"))
        // A new hospital starts as "False", the pending state the dashboard showed above.
        assertEquals("False", saved.getString("status"))
        // Tapped as Trauma then Cardiac, but stored comma-joined as "Cardiac, Trauma".
        assertEquals("Cardiac, Trauma", saved.getString("category"))
        assertStoredHash("pass123", saved.getString("password")!!)
    }

    @Test
    fun loginRefusesAWrongPasswordThenOpensTheDashboard() {
        seedHospital("H1", "True")
        launchApp()
        rule.waitForText("Register as Hospital")
        rule.onNodeWithText("Register as Hospital").performClick()
        rule.waitForText("Already registered? Login")
        rule.onNodeWithText("Already registered? Login").performClick()
        rule.waitForText("Hospital Login")
        type("Email", "care@city.in")
        type("Password", "wrong12")
        rule.onNodeWithText("Login").performClick()
        // The email matches H1, so only the password is wrong.
        rule.waitForText("Invalid email or password")

        rule.onNodeWithText("Password").performTextClearance()
        type("Password", "secret1")
        rule.onNodeWithText("Login").performClick()
        rule.waitForText("Hospital Active")
        rule.waitForText("City Care")
        // A successful login stores the hospital's document id as the session.
        assertEquals("H1", prefs.getString("hospitalId", null))
    }

    @Test
    fun dashboardShowsRequestsOnlyOnceApprovedAndThenLive() {
        seedHospital("H1", "False")
        seedRequest("H1", "r1", "Asha Patil", "9000000001")
        val pending = launchAsHospital("H1")
        rule.waitForText("Under Review")
        rule.waitForText("Requests will appear here once your hospital is approved")
        // r1 exists but stays hidden while the hospital is not approved.
        assertTrue(rule.onAllNodesWithText("Asha Patil").fetchSemanticsNodes().isEmpty())
        // Closing this launch lets the next one start from the same stored session and read the
        // new status.
        pending.close()

        // After the repository records "Approved", the dashboard treats the hospital as active.
        runBlocking { HospitalRepositoryImpl(store()).updateHospitalApprovalStatus("H1", "Approved") }
        launchApp()
        rule.waitForText("Hospital Active")
        rule.waitForText("Asha Patil")
        // Written while the dashboard is already showing, so its appearance shows the list follows
        // live changes.
        seedRequest("H1", "r2", "Vikram Rao", "9000000002")
        rule.waitForText("Vikram Rao")
    }

    @Test
    fun acceptingARequestShowsOnTheDashboardAndInTheUsersList() {
        seedHospital("H1", "True")
        put(store().collection("users").document("u1"), mapOf("name" to "Asha Patil", "number" to "9000000001"))
        val request = seedRequest("H1", "r1", "Asha Patil", "9000000001")
        // The user's copy of the same request, at users/u1/emergencyRequests/r1; accepting must
        // update it as well as the hospital's copy.
        val userCopy = store().collection("users").document("u1").collection("emergencyRequests").document("r1")
        put(userCopy, request)
        launchAsHospital("H1")
        rule.waitForText("Asha Patil")
        rule.onNodeWithText("Asha Patil").performClick()
        rule.waitForText("Accept")
        rule.onNodeWithText("Accept").performClick()
        rule.waitForText("Accepted")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Emergency Requests")
        // Back on the list, the row shows the new status.
        rule.waitForText("Accepted")
        assertEquals("Accepted", read(requestDoc("H1", "r1")).getString("status"))
        assertEquals("Accepted", read(userCopy).getString("status"))
    }

    @Test
    fun aRestartReopensTheRequestLeftOpenAboveTheDashboard() {
        seedHospital("H1", "True")
        seedRequest("H1", "r1", "Asha Patil", "9000000001")
        val before = launchAsHospital("H1")
        rule.waitForText("Asha Patil")
        rule.onNodeWithText("Asha Patil").performClick()
        rule.waitForText("Accept")
        // Closed with the request screen open; the next launch must bring that screen back above
        // the dashboard.
        before.close()

        launchApp()
        // Reject, Accept and the patient name showing mean the request screen came back, and Back
        // then reaches the dashboard beneath it.
        rule.waitForText("Reject")
        rule.onNodeWithText("Asha Patil").assertExists()
        rule.onNodeWithText("Accept").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Hospital Active")
    }

    @Test
    fun profileShowsAndSavesTheHospitalThenLogoutReturnsToOnboarding() {
        seedHospital("H1", "True")
        launchAsHospital("H1")
        rule.waitForText("Hospital Active")
        rule.onNodeWithContentDescription("Profile").performClick()
        rule.waitForText("Email: care@city.in")
        // Cleared first because typing appends to the prefilled district.
        rule.onNodeWithText("District").performTextClearance()
        type("District", "Satara")
        rule.onNodeWithText("Save Profile").performClick()
        rule.waitForText("Profile updated")
        type("New Password", "newpass9")
        type("Confirm New Password", "newpass9")
        rule.onNodeWithText("Update Password").performClick()
        rule.waitForText("Password updated")
        // The profile save changed the district, the password update stored a hash, and the status
        // stayed "True".
        val saved = read(hospitalDoc("H1"))
        assertEquals("Satara", saved.getString("district"))
        assertStoredHash("newpass9", saved.getString("password")!!)
        assertEquals("True", saved.getString("status"))

        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Hospital Active")
        rule.onNodeWithContentDescription("Logout").performClick()
        rule.waitForText("Continue as Patient")
        // Logout removes the stored hospital session.
        assertNull(prefs.getString("hospitalId", null))
    }
}
