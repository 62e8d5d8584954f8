package com.fenvimex.anle.util

import android.content.Context
import android.graphics.ImageFormat
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.EnumMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decodes QR codes from the luminance plane of camera frames, one frame at a time on a single
 * background thread, and reports results on the main thread.
 */
class QrCodeAnalyzer(
    private val onQrCodeScanned: (String) -> Unit,
    private val context: Context,
    private val onQrDetected: (() -> Unit)? = null
) : ImageAnalysis.Analyzer {
    /**
     * lastScannedTimeMs both throttles incoming frames and spaces out repeated reports of the same
     * code.
     */
    @Volatile private var lastScannedCode: String? = null
    @Volatile private var lastScannedTimeMs = 0L
    @Volatile private var isProcessing = false

    // List of formats we support
    private val supportedImageFormats = listOf(
        ImageFormat.YUV_420_888,
        ImageFormat.YUV_422_888,
        ImageFormat.YUV_444_888
    )

    // Single-thread dispatcher for QR decoding
    private val qrProcessingExecutor: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // Reusable MultiFormatReader
    private val reader = MultiFormatReader().apply {
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.POSSIBLE_FORMATS] = listOf(BarcodeFormat.QR_CODE)
        hints[DecodeHintType.TRY_HARDER] = true
        hints[DecodeHintType.CHARACTER_SET] = "UTF-8"
        hints[DecodeHintType.ALSO_INVERTED] = true
        hints[DecodeHintType.ASSUME_GS1] = false
        hints[DecodeHintType.RETURN_CODABAR_START_END] = false
        setHints(hints)
    }

    // Minimum time before the same code is reported again
    private val MIN_SCAN_INTERVAL_MS = 500

    // Reusable buffer for Y plane data
    private val yuvData = ByteArray(1024 * 1024) // 1MB buffer to avoid reallocations

    /**
     * The Y plane is copied before the coroutine starts because the finally block closes the image
     * as soon as analyze returns, which is before decoding runs.
     */
    override fun analyze(image: ImageProxy) {
        try {
            // Quick reject: if already processing or wrong format, skip immediately
            if (isProcessing) {
                image.close()
                return
            }

            // Don't process other formats
            if (image.format !in supportedImageFormats) {
                image.close()
                return
            }

            // Frame skipping logic for throughput optimization
            val currentTimeMs = System.currentTimeMillis()
            // The 50 ms is measured from the last reported scan, not the last frame.
            // lastScannedTimeMs stays 0 until the first report, so no frames are skipped before
            // then.
            if (lastScannedTimeMs > 0 && currentTimeMs - lastScannedTimeMs < 50) {
                // Skip processing this frame - we don't need to process every frame
                image.close()
                return
            }

            // Set processing flag to avoid concurrent processing
            isProcessing = true

            // Extract the Y plane which contains the luminance data (grayscale)
            val yBuffer = image.planes[0].buffer
            // remaining() counts the bytes from the buffer's current position, and the get below
            // advances that position.
            val ySize = yBuffer.remaining()

            // Use reusable buffer if possible, or create new one if needed
            val data = if (yuvData.size >= ySize) {
                yuvData
            } else {
                ByteArray(ySize) // Fallback for large frames
            }

            // Copy data from buffer
            yBuffer.get(data, 0, ySize)

            val width = image.width
            val height = image.height
            // Rows of the plane lie rowStride bytes apart, which can be more than the width
            val rowStride = image.planes[0].rowStride

            // Launch in background
            CoroutineScope(qrProcessingExecutor).launch {
                try {
                    // Smart crop: try center region first
                    val centerX = width / 2
                    val centerY = height / 2
                    // For example, a 640x480 frame gives a 448x336 crop at left 96, top 72.
                    val cropWidth = (width * 0.7).toInt()
                    val cropHeight = (height * 0.7).toInt()

                    val left = centerX - cropWidth / 2
                    val top = centerY - cropHeight / 2

                    // Create source from cropped region
                    val source = PlanarYUVLuminanceSource(
                        data,
                        rowStride, height,
                        left.coerceAtLeast(0),
                        top.coerceAtLeast(0),
                        cropWidth.coerceAtMost(width - left),
                        cropHeight.coerceAtMost(height - top),
                        false
                    )

                    // Create binary bitmap
                    val binaryBitmap = BinaryBitmap(HybridBinarizer(source))

                    try {
                        val scannedText = reader.decodeWithState(binaryBitmap).text
                        val scanTime = System.currentTimeMillis()

                        // Only callback if it's a new code or enough time has passed
                        if (lastScannedCode != scannedText || scanTime - lastScannedTimeMs >= MIN_SCAN_INTERVAL_MS) {
                            // Trigger vibration immediately upon detection
                            withContext(Dispatchers.Main) {
                                onQrDetected?.invoke()
                                vibrateDevice()
                            }

                            // Update tracking
                            lastScannedCode = scannedText
                            lastScannedTimeMs = scanTime

                            // Success callback on main thread
                            withContext(Dispatchers.Main) {
                                onQrCodeScanned(scannedText!!)
                            }
                        }
                    } catch (e: NotFoundException) {
                        // The full frame is tried only when the crop finds nothing. Other
                        // exceptions from the crop skip this fallback.
                        try {
                            // Try full frame if center fails
                            val fullSource = PlanarYUVLuminanceSource(
                                data, rowStride, height, 0, 0, width, height, false
                            )
                            val fullBitmap = BinaryBitmap(HybridBinarizer(fullSource))
                            val scannedText = reader.decodeWithState(fullBitmap).text
                            val scanTime = System.currentTimeMillis()

                            if (lastScannedCode != scannedText || scanTime - lastScannedTimeMs >= MIN_SCAN_INTERVAL_MS) {
                                withContext(Dispatchers.Main) {
                                    onQrDetected?.invoke()
                                    vibrateDevice()
                                }

                                lastScannedCode = scannedText
                                lastScannedTimeMs = scanTime

                                withContext(Dispatchers.Main) {
                                    onQrCodeScanned(scannedText!!)
                                }
                            }
                        } catch (e: NotFoundException) {
                            // No QR code found, exit silently
                        }
                    } catch (e: Exception) {
                        Log.e("QrCodeAnalyzer", "Error processing QR code: ${e.message}")
                    }
                } catch (e: Exception) {
                    Log.e("QrCodeAnalyzer", "Error in QR processing thread: ${e.message}")
                } finally {
                    // Reset processing flag when done
                    isProcessing = false
                }
            }

        } catch (e: Exception) {
            Log.e("QrCodeAnalyzer", "Error analyzing image: ${e.message}")
            // A failure before launch means no coroutine will clear the flag, so it is cleared
            // here.
            isProcessing = false
        } finally {
            // Always close the image as soon as possible
            image.close()
        }
    }

    // Short haptic feedback on detection
    private fun vibrateDevice() {
        try {
            // API 31+ uses VibratorManager, API 26+ uses a 25 ms VibrationEffect, and older
            // versions use the deprecated duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
            } else {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // Short one-shot vibration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(25)
                }
            }
        } catch (e: Exception) {
            Log.e("QrCodeAnalyzer", "Error triggering vibration: ${e.message}")
        }
    }

    // Close executor when no longer needed
    fun shutdown() {
        // The dispatcher is created once per instance and never recreated, so this instance cannot
        // decode after this call.
        qrProcessingExecutor.close()
    }
}
