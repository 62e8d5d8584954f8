/*
 * Tests the micro-insurance rules below the screens: MicroInsuranceRepositoryImpl's coupon
 * extraction and pool arithmetic, MicroInsuranceViewModel's derived values and paging,
 * ScanHandler's one-record-per-code rule, and QrCodeAnalyzer on built camera frames. Repository
 * calls run directly inside runBlocking. View model state is polled with waitUntil, which idles
 * the main looper so queued work can complete. Frames are a single luminance plane behind a
 * reflective ImageProxy proxy, painted with ZXing-encoded matrices, and the analyzer's callbacks
 * are collected into a list.
 */
package com.fenvimex.anle

import android.content.Context
import android.graphics.ImageFormat
import android.os.Looper
import androidx.camera.core.ImageProxy
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvimex.anle.data.repository.MicroInsuranceRepositoryImpl
import com.fenvimex.anle.presentation.microinsurance.MicroInsuranceViewModel
import com.fenvimex.anle.presentation.microinsurance.ScanHandler
import com.fenvimex.anle.util.QrCodeAnalyzer
import com.google.firebase.Timestamp
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Date
import java.util.concurrent.CompletableFuture

/** The rules under micro-insurance: coupon extraction, share and claim arithmetic, the view model's codes and lists, one record per code, and QR decoding of camera frames. */
@RunWith(AndroidJUnit4::class)
class MicroInsuranceRulesTest {
    /**
     * Seeds a generated coupon with whatever fields are passed. With none, the document is empty,
     * which the pool test treats as a coupon without an amount.
     */
    private fun coupon(code: String, vararg fields: Pair<String, Any>) =
        runBlocking { store().collection("GeneratedCoupoun").document(code).set(mapOf(*fields)).await() }
    private fun pool() = runBlocking { store().collection("MicroInsurance").document("pool").get().await() }.getDouble("totalAmount")!!
    /**
     * Every scan is made as user u1 with the same phone.
     */
    private fun scan(repo: MicroInsuranceRepositoryImpl, text: String) = runBlocking { repo.processScanCode(text, "u1", "9876543210") }

    /** Runs the main looper until [done] holds. */
    private fun waitUntil(done: () -> Boolean) {
        // Ten seconds in all; after that, check throws "condition not met" and fails the test.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            // idle runs everything queued on the main looper, and the sleep gives background work
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun couponIsTakenFromTheLinkFromTextAroundItOrAsTheWholeCode() {
        val repo = MicroInsuranceRepositoryImpl(store())
        listOf("LINKCODE", "ANAB12CD34EF56LE", "Plain7").forEach { coupon(it) }
        // A link yields its code, a code is picked out of the sentence around it, and a bare code
        // is taken whole.
        assertEquals("LINKCODE", scan(repo, "https://coupon-scan.example/?LINKCODE").getOrThrow().couponCode)
        assertEquals("ANAB12CD34EF56LE", scan(repo, "Scan ANAB12CD34EF56LE now!").getOrThrow().couponCode)
        assertEquals("Plain7", scan(repo, "Plain7").getOrThrow().couponCode)
        val badFormat = "Invalid QR code format. Expected format: https://coupon-scan.example/?<code>"
        // A link whose code holds a hyphen, and text with spaces and punctuation, both get the
        // same format message.
        assertEquals(badFormat, scan(repo, "https://coupon-scan.example/?bad-code").exceptionOrNull()?.message)
        assertEquals(badFormat, scan(repo, "not a coupon!").exceptionOrNull()?.message)
        // Well formed, but not among the generated coupons.
        assertEquals("Invalid QR code. This code doesn't exist in our system.",
            scan(repo, "https://coupon-scan.example/?UNKNOWN1").exceptionOrNull()?.message)
        // Plain7 was used by the scan above, so scanning it again is refused.
        assertEquals("This QR code has already been used", scan(repo, "Plain7").exceptionOrNull()?.message)
    }

    @Test
    fun eachScanAddsTheCouponToThePoolAndAStakeOfTwiceItsPositionOverThePool() {
        val repo = MicroInsuranceRepositoryImpl(store())
        runBlocking { store().collection("MicroInsurance").document("pool").set(mapOf("totalAmount" to 1000.0)).await() }
        coupon("FIVE", "amount" to 5.0)
        coupon("PLAIN")
        // The stake counts 2 for the first scan and 4 for the second, each times 100 over the pool
        // before that scan adds its amount.
        val first = scan(repo, "FIVE").getOrThrow()
        assertEquals(5.0, first.amount, 0.0)
        assertEquals(1000.0, first.poolAmountAtScan, 0.0)
        assertEquals(0.2, first.percentage, 1e-12) // 2 × 100 / 1000
        // 1000 + 5.
        assertEquals(1005.0, pool(), 1e-9)
        val second = scan(repo, "PLAIN").getOrThrow()
        assertEquals(2.0, second.amount, 0.0) // no amount on the coupon
        assertEquals(400.0 / 1005.0, second.percentage, 1e-12) // 4 × 100 / 1005
        // 1005 + the default 2.
        assertEquals(1007.0, pool(), 1e-9)
        assertEquals(2, runBlocking { repo.getUserScans("u1") }.getOrThrow().size)
        // The user's total share is the sum of both stakes.
        assertEquals(0.2 + 400.0 / 1005.0, runBlocking { repo.getUserTotalPercentage("u1") }.getOrThrow(), 1e-12)
    }

    @Test
    fun projectedClaimIsTheRoundedLastStakeTimesPoolTimesMultiplierAndAtLeastOneRupee() {
        // Writes the pool, optionally the multiplier, and two scans for u1, then builds and
        // initializes a fresh view model. s1 has the later timestamp, so its stake is the last
        // one, and s0's 0.5 must not be used.
        fun claimFor(pool: Double, multiplier: Double?, stake: Double): MicroInsuranceViewModel = runBlocking {
            store().collection("MicroInsurance").document("pool").set(mapOf("totalAmount" to pool)).await()
            if (multiplier != null) store().collection("MicroInsurance").document("Number").set(mapOf("Poolper" to multiplier)).await()
            store().collection("Logs").document("u1").collection("scans").document("s1").set(mapOf(
                "scanId" to "s1", "userId" to "u1", "amount" to 2.0, "timestamp" to Timestamp(Date(2_000)), "percentage" to stake)).await()
            store().collection("Logs").document("u1").collection("scans").document("s0").set(mapOf(
                "scanId" to "s0", "userId" to "u1", "amount" to 2.0, "timestamp" to Timestamp(Date(1_000)), "percentage" to 0.5)).await()
            MicroInsuranceViewModel(MicroInsuranceRepositoryImpl(store()), store()).also { it.initialize("u1", "9876543210") }
        }
        // 0.000123456 is rounded to 0.00012: 0.00012 × 250000 × 20 (the default multiplier) = 600
        val rounded = claimFor(250000.0, null, 0.000123456)
        // First waits for the loaded inputs, so the claim is checked against the values it is
        // computed from.
        waitUntil { rounded.poolAmount.value == 250000.0 && rounded.lastScanPercentage.value == 0.000123456 && rounded.isLoading.value.not() }
        // Compared within 1e-6 because the product is a double.
        waitUntil { Math.abs(rounded.projectedClaimAmount.value - 600.0) < 1e-6 }
        // 0.00002 × 1000 × 20 = 0.4, raised to ₹1 on screen; the claim for a given pool keeps 0.4
        val floored = claimFor(1000.0, 20.0, 0.00002)
        waitUntil { floored.poolAmount.value == 1000.0 && floored.lastScanPercentage.value == 0.00002 && floored.isLoading.value.not() }
        // Exactly 1.0, because the on-screen value is raised to the one-rupee floor.
        waitUntil { floored.projectedClaimAmount.value == 1.0 }
        assertEquals(0.4, floored.calculateClaimForPool(1000.0), 1e-9)
    }

    /** Paints the dark modules of [matrix] into a frame whose rows lie [rowStride] bytes apart. */
    private fun paint(luminance: ByteArray, rowStride: Int, matrix: BitMatrix, left: Int, top: Int) {
        // matrix[x, y] is true for a dark module, and only those bytes are set to 0 over the white
        // background. The row offset uses rowStride, not the width.
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y]) luminance[(y + top) * rowStride + x + left] = 0
    }

    /** Hands the analyzer one camera frame of [width] × [height], its rows [rowStride] bytes apart; returns what it reports. */
    private fun analyze(width: Int, height: Int, rowStride: Int, draw: (ByteArray) -> Unit): List<String> {
        // Starts all white (255), then draw paints the codes onto it.
        val luminance = ByteArray(rowStride * height) { 255.toByte() }.also(draw)
        // Only a luminance plane is supplied; a pixel stride of 1 means the bytes within a row are
        // packed.
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }
        var closed = false
        // The dynamic proxy answers only the format, size, planes and close; every other
        // ImageProxy call returns null, and close records that the frame was released.
        val frame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
            when (method.name) {
                "getFormat" -> ImageFormat.YUV_420_888
                "getWidth" -> width
                "getHeight" -> height
                "getPlanes" -> arrayOf(plane)
                "close" -> { closed = true; null }
                else -> null
            }
        } as ImageProxy
        val scanned = mutableListOf<String>()
        var detected = false
        val analyzer = QrCodeAnalyzer({ scanned += it }, ApplicationProvider.getApplicationContext<Context>(), { detected = true })
        analyzer.analyze(frame)
        // Checked before waiting, so analyze has already closed the frame by the time it returns.
        assertTrue(closed)
        // The decoded text can arrive later, so the main looper is idled until the result callback
        // has run.
        waitUntil { scanned.isNotEmpty() }
        assertTrue(detected)
        analyzer.shutdown()
        return scanned
    }

    @Test
    fun analyzerDecodesTheQrCodeInACameraFrame() {
        // The text mixes slashes, a percent sign, an ampersand and a second question mark, so it
        // must come back exactly as encoded.
        val text = "https://coupon-scan.example/?AN12/34%&?LE"
        // 200 × 200 at offset 100 fits inside each 400 × 400 frame.
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        assertEquals(listOf(text), analyze(400, 400, 400) { paint(it, 400, qr, 100, 100) })
        // rows padded past the width, as many cameras deliver them
        assertEquals(listOf(text), analyze(400, 400, 448) { paint(it, 448, qr, 100, 100) })
        // a product barcode beside the QR code is not reported in its place
        val bars = Code128Writer().encode("12345678", BarcodeFormat.CODE_128, 220, 200)
        // In the 640 × 480 frame the QR code spans x 100 to 300 and the barcode starts at x 320;
        // only the QR text is expected.
        assertEquals(listOf(text), analyze(640, 480, 640) { paint(it, 640, qr, 100, 140); paint(it, 640, bars, 320, 140) })
    }

    @Test
    fun viewModelReturnsTheValidCodesAndKeepsANewScanWhenMoreScansAreShown() {
        // Six scans with s6 the newest, so the first page shows five and more remain.
        for (n in 1..6) runBlocking {
            store().collection("Logs").document("u1").collection("scans").document("s$n").set(mapOf(
                "scanId" to "s$n", "userId" to "u1", "amount" to 2.0, "timestamp" to Timestamp(Date(n * 1_000L)), "percentage" to 0.1)).await()
        }
        coupon("FIVE", "amount" to 5.0)
        val vm = MicroInsuranceViewModel(MicroInsuranceRepositoryImpl(store()), store()).also { it.initialize("u1", "9876543210") }
        waitUntil { vm.personalScans.value.size == 5 && vm.hasMorePersonalScans.value }
        // asked from a worker thread, the call hands back the codes once they are read
        val codes = CompletableFuture.supplyAsync { runBlocking { vm.getValidCouponCodes() } }
        waitUntil { codes.isDone }
        // FIVE is the only generated coupon at this point.
        assertEquals(setOf("FIVE"), codes.get().getOrThrow())

        // Scanning FIVE creates a new scan, newer than all six seeded ones.
        vm.processQrCode("FIVE")
        waitUntil { vm.scanResult.value != null }
        vm.loadMorePersonalScans()
        // The new scan stays first, and after loading more all six older scans follow, newest
        // first.
        assertEquals(listOf(vm.scanResult.value!!.scanId, "s6", "s5", "s4", "s3", "s2", "s1"), vm.personalScans.value.map { it.scanId })
        assertFalse(vm.hasMorePersonalScans.value)
    }

    @Test
    fun aScanHandlerCodeIsRecordedOnceEvenAfterTheScanPause() {
        // Cleared at the start so that only this test's scan is in the handler's cache.
        val handler = ScanHandler(ApplicationProvider.getApplicationContext())
        handler.clearCache()
        val code = "${ScanHandler.FENVIMEX_MICRO_INSURANCE_PREFIX}5:Q1"
        // Scanning this code reports an amount of 5.0.
        assertEquals(5.0, runBlocking { handler.processQRCode(code, "u1", "9876543210") }.getOrThrow().amount, 0.0)
        handler.clearCache() // as after the five-second pause, or on another phone
        // Another user and phone, with the cache empty, is still refused, so the refusal rests on
        // the stored record.
        assertEquals("This QR code has already been scanned.",
            runBlocking { handler.processQRCode(code, "u2", "9123456780") }.exceptionOrNull()?.message)
        // The refused scan added no second document to Logs.
        assertEquals(1, runBlocking { store().collection("Logs").get().await() }.size())
    }
}
