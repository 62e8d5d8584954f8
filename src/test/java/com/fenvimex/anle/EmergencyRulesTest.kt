/*
 * Tests EmergencyRepositoryImpl against the Firestore instance from store(): each test seeds
 * documents with blocking writes, calls the repository, then checks what it returned or left
 * behind. Collections are read back as sorted document ids, so no assertion depends on query
 * order. The tests cover hospital search, the rule that blocks a second active request to the same
 * hospital within a day, and filing requests under a user found by phone number. One test cancels
 * a location lookup and checks the state it leaves. The live request flow is read through
 * firstRequestIds.
 */
package com.fenvimex.anle

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvimex.anle.data.repository.EmergencyRepositoryImpl
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.util.LocationHelper
import com.google.firebase.Timestamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the emergency jobs rest on, through EmergencyRepositoryImpl on the Firestore stand-in. */
@RunWith(AndroidJUnit4::class)
class EmergencyRulesTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own repository
     * object.
     */
    private val repo = EmergencyRepositoryImpl(store())

    /**
     * Splits at the last slash, so "users/u1/emergencyRequests/recent" gives collection
     * "users/u1/emergencyRequests" and document "recent". Firestore accepts a nested collection
     * path as one string, so any depth works while the path has an even number of segments.
     */
    private fun doc(path: String) = store().collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))

    private fun put(path: String, data: Map<String, Any>) = runBlocking { doc(path).set(data).await() }

    private fun ids(collection: String) = runBlocking { store().collection(collection).get().await() }.documents.map { it.id }.sorted()

    /**
     * The phone defaults to the number seeded for user u1, which is how a request gets filed under
     * u1.
     */
    private fun request(id: String, hospitalId: String, phone: String = "9876543210", at: Timestamp = Timestamp.now()) =
        EmergencyRequest(requestId = id, patientName = "Asha", phoneNumber = phone, disease = "Stroke", timestamp = at, hospitalId = hospitalId)

    /**
     * getOrThrow turns a failed Result into a thrown exception that fails the test; on success the
     * String is the status code the tests compare, such as SUCCESS or DUPLICATE_REQUEST.
     */
    private fun save(request: EmergencyRequest) = runBlocking { repo.saveEmergencyRequest(request) }.getOrThrow()

    @Test
    fun hospitalsMatchActiveStatusDistrictAndWholeCategory() {
        put("Hospitals/a", mapOf("name" to "A", "status" to "True", "district" to "Pune", "category" to "Cardiac, Stroke"))
        put("Hospitals/b", mapOf("Name" to "B", "Status" to "True", "District" to "PUNE", "Category" to "stroke"))
        put("Hospitals/lower", mapOf("name" to "C", "status" to "true", "district" to "Pune", "category" to "Stroke"))
        put("Hospitals/away", mapOf("name" to "D", "status" to "True", "district" to "Mumbai", "category" to "Stroke"))
        put("Hospitals/partial", mapOf("name" to "E", "status" to "True", "district" to "Pune", "category" to "Strokes"))
        put("Hospitals/nocat", mapOf("name" to "F", "status" to "True", "district" to "Pune"))

        // Only a and b match. lower fails on the lowercase status "true", away on its district,
        // partial because "Strokes" is not the whole category "Stroke", and nocat because it has
        // no category. b shows that capitalised field names, a lowercase category and a
        // differently cased district still match.
        val found = runBlocking { repo.findHospitals("Stroke", "pune") }

        assertEquals(listOf("a" to "A", "b" to "B"), found.map { it.id to it.name }.sortedBy { it.first })
    }

    @Test
    fun secondActiveRequestToSameHospitalWithinADayIsDuplicate() {
        put("users/u1", mapOf("name" to "Asha", "number" to "9876543210"))
        put("Hospitals/h1", mapOf("name" to "H1", "status" to "True", "district" to "Pune", "category" to "Stroke"))
        // 25 hours back is one hour past the one-day window, so "old" does not block "recent".
        val dayAndHourAgo = Timestamp(Timestamp.now().seconds - 25 * 3600, 0)

        assertEquals("SUCCESS", save(request("old", "h1", at = dayAndHourAgo)))
        assertEquals("SUCCESS", save(request("recent", "h1")))
        // Same hospital, and "recent" is still active and less than a day old, so this one is
        // refused.
        assertEquals("DUPLICATE_REQUEST", save(request("repeat", "h1")))
        // A different hospital id, so the active request to h1 does not block it, even though no
        // Hospitals document exists for h2.
        assertEquals("SUCCESS", save(request("other", "h2")))
        // Once "recent" is Rejected it no longer counts as active, so the next request to h1
        // within the day is accepted.
        runBlocking { repo.updateEmergencyRequestStatus("recent", "Rejected") }.getOrThrow()
        assertEquals("SUCCESS", save(request("again", "h1")))

        // The refused "repeat" is stored nowhere. Accepted requests are filed per hospital and
        // also copied under the user.
        assertEquals(listOf("again", "old", "recent"), ids("EmergencyRequest/Requests/h1"))
        assertEquals(listOf("again", "old", "other", "recent"), ids("users/u1/emergencyRequests"))
        // The status change reaches the user's copy as well as the hospital's.
        assertEquals("Rejected", runBlocking { doc("users/u1/emergencyRequests/recent").get().await() }.getString("status"))
    }

    @Test
    fun userIsFoundByPhoneNumberElseThePhoneNumberIsTheUserId() {
        put("users/u1", mapOf("name" to "Asha", "number" to "9876543210"))

        save(request("mine", "h1"))
        // No user has this number, so the number itself becomes the user id for the copy.
        save(request("stranger", "h1", phone = "9000000001"))

        assertEquals(listOf("mine"), ids("users/u1/emergencyRequests"))
        assertEquals(listOf("stranger"), ids("users/9000000001/emergencyRequests"))
        assertEquals(listOf("mine"), firstRequestIds("9876543210"))
        // The flow answers to the user id u1 as well as to u1's phone number.
        assertEquals(listOf("mine"), firstRequestIds("u1"))
        assertEquals(listOf("stranger"), firstRequestIds("9000000001"))
    }

    @Test
    fun aCancelledLocationLookupKeepsTheRememberedPosition() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The location permission is granted, so it is the cancellation path and not a missing
        // permission that this test exercises.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Starts from a known position so the test can tell whether cancellation clears it.
        val remembered = mutableStateOf<Pair<Double, Double>?>(18.52 to 73.85)
        val ready = mutableStateOf(false)
        val latitude = mutableStateOf(0.0)

        runBlocking {
            // No fix comes here, so the lookup waits until it is cancelled.
            val lookup = launch { updateLocation(LocationHelper(app), remembered, mutableStateOf(true), mutableStateOf(null), latitude, mutableStateOf(0.0), ready) }
            // 200 ms lets the launched lookup start and suspend before it is cancelled.
            delay(200)
            lookup.cancel()
        }

        // After cancellation the remembered position, the ready flag and the latitude all keep
        // their starting values.
        assertEquals(18.52 to 73.85, remembered.value)
        assertFalse(ready.value)
        assertEquals(0.0, latitude.value, 0.0)
    }

    /** The first list the live flow sends; the stand-in delivers snapshots on the main looper. */
    private fun firstRequestIds(user: String): List<String> = runBlocking {
        // Collected on Dispatchers.Default so this thread stays free to idle the main looper in
        // the loop below until the first list arrives; awaiting here directly would block that
        // looper.
        val first = async(Dispatchers.Default) { repo.getUserEmergencyRequests(user).first() }
        while (!first.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        first.await().map { it.requestId }
    }
}
