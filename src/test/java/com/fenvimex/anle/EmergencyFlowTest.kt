/*
 * Runs the emergency features end to end against a seeded store: a signed-in user u1 and two Pune
 * hospitals, h1 listing Stroke and h2 only Orthopedic. Each test launches MainActivity, drives it
 * through visible texts and then checks the store. A stroke search finds h1 alone, and a second
 * request to it is refused. A request written to both its copies can be opened and cancelled,
 * which deletes both. A restart while on a request's detail screen comes back to Home, with
 * last_route saved as home.
 */
package com.fenvimex.anle

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.Timestamp
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The emergency jobs, from MainActivity through the NavHost, for a signed-in user. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp") // Tall enough that no screen needs scrolling.
class EmergencyFlowTest {
    // Effects resume on the main thread after the repository's IO work, as on a device (the rule's
    // default unconfined dispatcher would resume them on the IO thread).
    @get:Rule(order = 0) val snapshotChanges = SnapshotChangesRule()
    /**
     * Order 0 makes the snapshot rule start before this one and end after it, so its idling
     * resource covers the whole life of the Compose rule.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Runs before each test. Every write is awaited, so the data is in place before the app is
     * launched.
     */
    @Before
    fun signedInUserAndHospitals() = runBlocking {
        store().collection("users").document("u1").set(
            mapOf("name" to "Asha Rao", "number" to "9876543210", "password" to "secret1", "address" to "12 MG Road",
                "city" to "Pune", "state" to "MH", "pincode" to "411001")
        ).await()
        // The search test types pune in lower case and stroke against these category lists, so its
        // checks rely on h1 matching and on h2, with only Orthopedic, being left out.
        store().collection("Hospitals").document("h1").set(
            mapOf("name" to "City Heart Hospital", "status" to "True", "district" to "Pune", "category" to "Cardiac, Stroke",
                "latitude" to "18.52", "longitude" to "73.85", "maplink" to "")
        ).await()
        store().collection("Hospitals").document("h2").set(
            mapOf("name" to "Bone Care Clinic", "status" to "True", "district" to "Pune", "category" to "Orthopedic",
                "latitude" to "18.50", "longitude" to "73.80", "maplink" to "")
        ).await()
        // commit writes synchronously, so userId is stored before launch and the app opens on Home
        // without signing in.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit().putString("userId", "u1").commit()
        // Makes the block, and so the function, return Unit. Ending on commit's Boolean would give
        // a non-void method, which JUnit rejects for @Before.
        Unit
    }

    /**
     * Returns the scenario, so callers can close it.
     */
    private fun openEmergencyForm() = launchApp().also {
        rule.waitForText("Home")
        rule.onNodeWithText("Emergency Assistance").performClick()
        rule.waitForText("Find Nearby Hospitals")
    }

    /**
     * The two places a request is stored: under the hospital id and under the user. Both copies
     * use the id r1.
     */
    private val hospitalCopy get() = store().collection("EmergencyRequest").document("Requests").collection("h1").document("r1")
    private val userCopy get() = store().collection("users").document("u1").collection("emergencyRequests").document("r1")

    /** Stores the user's pending stroke request r1 to City Heart Hospital, then opens its detail screen. */
    private fun openOwnRequest() = openEmergencyForm().also {
        val request = mapOf("requestId" to "r1", "patientName" to "Asha Rao", "phoneNumber" to "9876543210",
            "address" to "12 MG Road", "disease" to "Stroke", "hospitalId" to "h1", "status" to "Pending",
            "timestampSeconds" to Timestamp.now().seconds, "timestampNanos" to 0, "timestamp" to Timestamp.now())
        // Both copies are written before the list is opened, so the list shows the request.
        runBlocking { hospitalCopy.set(request).await(); userCopy.set(request).await() }
        rule.onNodeWithText("My Emergency Requests").performClick()
        rule.waitForText("Patient: Asha Rao")
        // Clicking the disease text opens the request's detail screen.
        rule.onNodeWithText("Stroke").performClick()
        rule.waitForText("Emergency Request Details")
    }

    private fun findHospitals(disease: String) {
        rule.onNodeWithText("District").performTextInput("pune")
        rule.onNodeWithText("Disease").performTextInput(disease)
        rule.onNodeWithText("Find Nearby Hospitals").performClick()
        // Each result shows a distance, so "km away" marks that the search has finished.
        rule.waitForText("km away")
    }

    @Test
    fun findsMatchingHospitalAndSendsRequestOnceADay() {
        openEmergencyForm()
        // Waits for the stored user's number to be on screen before typing into the form.
        rule.waitForText("9876543210")
        findHospitals("stroke")
        rule.onNodeWithText("City Heart Hospital").assertExists()
        rule.onAllNodesWithText("Bone Care Clinic").assertCountEquals(0)

        rule.onNodeWithText("Send Request").performClick()
        rule.waitForText("Emergency request sent to City Heart Hospital")
        rule.waitForText("Request Sent")
        val hospitalCopies = runBlocking { store().collection("EmergencyRequest").document("Requests").collection("h1").get().await() }
        val userCopies = runBlocking { store().collection("users").document("u1").collection("emergencyRequests").get().await() }
        // single() fails unless each collection holds exactly one document, so this checks for one
        // copy on each side, both with the same id.
        assertEquals(hospitalCopies.documents.single().id, userCopies.documents.single().id)
        assertEquals("Asha Rao", userCopies.documents[0].getString("patientName"))

        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Find Nearby Hospitals")
        findHospitals("stroke")
        // Repeating the same search and request must be refused, and the user's collection must
        // still hold one document.
        rule.onNodeWithText("Send Request").performClick()
        rule.waitForText("You already have an active request with City Heart Hospital")
        assertEquals(1, runBlocking { store().collection("users").document("u1").collection("emergencyRequests").get().await() }.size())
    }

    @Test
    fun listsOpensAndCancelsOwnRequest() {
        openOwnRequest()
        rule.waitForText("City Heart Hospital")
        rule.onNodeWithText("Cancel Request").performClick()
        rule.waitForText("Cancel Emergency Request")
        rule.onNodeWithText("Confirm").performClick()
        rule.waitForText("Request cancelled successfully")
        rule.waitForText("Home")
        runBlocking {
            // Cancelling deletes both copies.
            assertFalse(hospitalCopy.get().await().exists())
            assertFalse(userCopy.get().await().exists())
        }
    }

    @Test
    fun aRestartOnOwnRequestDetailLandsOnHome() {
        // Closing the first scenario ends the app while it is on the detail screen; the second
        // launch must still come to Home.
        openOwnRequest().close()
        launchApp()
        rule.waitForText("Emergency Assistance")
        rule.waitForText("Home")
        assertEquals("home", ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("last_route", null))
    }
}
