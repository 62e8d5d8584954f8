/*
 * Drives the micro-insurance screens through the composed app for user u1, who is signed in before
 * each test through app_prefs. The tests seed the pool total, the multiplier document and scan
 * logs under Logs/<uid>/scans, open the pool screen, and reach its personal and community sections
 * by scrolling one lazy list by item index. The coupon test starts directly on the scan result
 * screen by storing its route as last_route. It then checks the stored effects: the pool total
 * raised, the coupon moved from GeneratedCoupoun to UsedCoupoun, and the scan logged with a masked
 * mobile.
 */
package com.fenvimex.anle

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date

/** Micro-insurance from MainActivity: the pool screen, the scanner without a camera, a coupon scan and its result. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MicroInsuranceFlowTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("app_prefs", MODE_PRIVATE)

    /**
     * Takes alternating collection and document ids, so doc("Logs", "u1", "scans", "u1-3") reaches
     * a scan. It needs an even count of ids, because each step reads the pair at i and i + 1.
     */
    private fun doc(vararg path: String): DocumentReference {
        var ref = store().collection(path[0]).document(path[1])
        for (i in 2 until path.size step 2) ref = ref.collection(path[i]).document(path[i + 1])
        return ref
    }
    private fun put(ref: DocumentReference, data: Map<String, Any>) = runBlocking { ref.set(data).await() }
    private fun read(ref: DocumentReference) = runBlocking { ref.get().await() }

    /**
     * Scan n gets the id <uid>-<n> and a timestamp n minutes after a fixed base, so a higher n is
     * newer.
     */
    private fun seedScan(uid: String, n: Int, mobile: String, percentage: Double) = put(doc("Logs", uid, "scans", "$uid-$n"), mapOf(
        "scanId" to "$uid-$n", "userId" to uid, "userMobile" to mobile, "amount" to 2.0, "couponCode" to "C$n",
        "timestamp" to Timestamp(Date(1_600_000_000_000L + n * 60_000L)), "poolAmountAtScan" to 250000.0, "percentage" to percentage
    ))

    @Before
    fun signedInUser() {
        put(doc("users", "u1"), mapOf("id" to "u1", "name" to "Asha Rao", "number" to "9876543210", "password" to "secret1"))
        prefs.edit().putString("userId", "u1").commit()
    }

    private fun openPool() {
        launchApp()
        rule.waitForText("Micro Insurance")
        rule.onNodeWithText("Micro Insurance").performClick()
        rule.waitForText("Community Pool")
    }

    /** Scrolls the pool list to its [index]th item (card, button, header, summary, my scans, load more, community...). */
    private fun scrollToItem(index: Int) = rule.onNode(hasScrollAction()).performScrollToIndex(index)

    @Test
    fun poolShowsShareClaimAndScansFiveAtATime() {
        put(doc("MicroInsurance", "pool"), mapOf("totalAmount" to 250000.0))
        put(doc("MicroInsurance", "Number"), mapOf("Poolper" to 10.0))
        // Seven scans per user, so each list shows five and needs one load-more. u2's masked
        // mobiles run from ***2201 to ***2207.
        for (n in 1..7) seedScan("u1", n, "***3210", 0.0008)
        // The Logs/u2 parent document is written explicitly, because writing its scans
        // subcollection does not create it.
        put(doc("Logs", "u2"), mapOf("userId" to "u2"))
        for (n in 1..7) seedScan("u2", 100 + n, "***220$n", 0.001)
        openPool()
        rule.waitForText("₹250,000.00")
        rule.waitForText("0.00560%") // share: 7 scans of 0.0008 %
        rule.waitForText("₹2,000.00") // claim: last stake 0.0008 × pool 250000 × multiplier 10
        rule.waitForText("₹10") // the five shown scans of ₹2
        // The shown scan count is 5 here and 7 after loading more.
        rule.onNodeWithText("5").assertExists()
        // Index 9 is past the five shown scans at 4 to 8, where the load-more item sits.
        scrollToItem(9)
        rule.waitForText("Load More Scans")
        rule.onNodeWithText("Load More Scans").performClick()
        scrollToItem(0)
        // All seven ₹2 scans now count.
        rule.waitForText("₹14")
        rule.onNodeWithText("7").assertExists()

        scrollToItem(17) // the fifth community scan, after 7 of mine, the load-more item and the header
        // Community scans run newest first, so the fifth is ***2203 and ***2202 is not yet shown.
        rule.waitForText("***2203")
        rule.waitForText("Load More Community Scans")
        assertTrue(rule.onAllNodesWithText("***2202").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Load More Community Scans").performClick()
        // Two items further is the seventh and oldest community scan.
        scrollToItem(19)
        rule.waitForText("***2201")
    }

    @Test
    fun scannerWithoutACameraSaysSoAndGoesBack() {
        openPool()
        rule.onNodeWithText("Scan QR Code").performClick()
        // The test environment has no camera, so the scanner shows this error instead of a
        // preview.
        rule.waitForText("Unable to open the camera")
        rule.waitForText("No camera was found on this device.")
        rule.onNodeWithText("Go Back").performClick()
        rule.waitForText("Community Pool")
    }

    /** Opens the result screen at the route QrScanRoute forms for a scanned text (the app restores it from last_route). */
    private fun launchWithScan(text: String) = prefs.edit()
        .putString("last_route", "qr_scan_result?qrId=${Uri.encode(Uri.encode(text))}&userId=u1&userMobile=9876543210")
        .commit().let { launchApp() }

    @Test
    fun aScannedCouponRaisesThePoolIsListedAndIsRefusedTheSecondTime() {
        val code = "ANAB12CD34EF56LE"
        put(doc("MicroInsurance", "pool"), mapOf("totalAmount" to 1000.0))
        put(doc("GeneratedCoupoun", code), mapOf("amount" to 5.0))
        // The code sits among spaces, a percent sign, a slash, a question mark and an ampersand.
        // The doubly encoded route must carry all of them intact for the code to be found.
        val text = "Win 100% / more? a&b $code"
        rule.mainClock.autoAdvance = false // the spinner, the success card and the confetti move without end
        val first = launchWithScan(text)
        rule.waitForText("Percentage")
        rule.waitForText("Scan Successful")
        rule.waitForText("₹5")
        rule.waitForText("0.20000%") // first scan: 2 × 100 / pool 1000
        // The coupon's 5 is added to the pool of 1000.
        assertEquals(1005.0, read(doc("MicroInsurance", "pool")).getDouble("totalAmount")!!, 1e-9)
        assertTrue(read(doc("UsedCoupoun", code)).exists())
        // The coupon has moved from the generated collection to the used one, and the user's Logs
        // parent document now exists.
        assertFalse(read(doc("GeneratedCoupoun", code)).exists())
        assertTrue(read(doc("Logs", "u1")).exists())
        val logged = runBlocking { doc("Logs", "u1").collection("scans").get().await() }.documents.single()
        assertEquals(code, logged.getString("couponCode"))
        // The logged mobile keeps only the last four digits of 9876543210.
        assertEquals("***3210", logged.getString("userMobile"))

        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Community Pool")
        rule.waitForText("₹1,005.00")
        rule.waitForText("₹4,020.00") // claim from the new scan: 0.2 × pool 1005 × multiplier 20
        // Index 4 is the first of my scans.
        scrollToItem(4)
        rule.waitForText("***3210")
        // Closed before the second launch, which restores the same route and so scans the same
        // text again.
        first.close()

        launchWithScan(text)
        rule.waitForText("This QR code has already been used")
        rule.waitForText("Scan Failed")
        // The refused scan leaves the pool at 1005.
        assertEquals(1005.0, read(doc("MicroInsurance", "pool")).getDouble("totalAmount")!!, 1e-9)
    }
}
