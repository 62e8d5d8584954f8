/*
 * Feeds CameraX analysis frames to an ML Kit scanner limited to QR codes and reports results
 * through callbacks. analyze turns each frame into an InputImage and processes it asynchronously,
 * while isBusy keeps only one frame in flight. Every path closes the ImageProxy so the camera can
 * deliver the next frame. Callers should invoke shutdown once analysis stops to release the
 * scanner.
 */
package com.fenvimex.anle.presentation.microinsurance

import android.content.Context
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class QrCodeAnalyzer(
    private val onQrCodeScanned: (String) -> Unit,
    private val context: Context? = null,
    private val onQrDetected: (() -> Unit)? = null,
    private val onError: ((Exception) -> Unit)? = null
) : ImageAnalysis.Analyzer {

    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .build()

    private val scanner: BarcodeScanner = BarcodeScanning.getClient(options)

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        // Frames arriving while an earlier one is still being processed are dropped, but still
        // closed.
        if (isBusy) {
            imageProxy.close()
            return
        }
        isBusy = true

        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            
            scanner.process(image)
                .addOnSuccessListener { barcodes ->
                    isBusy = false
                    // onQrDetected fires for any non-empty result, while onQrCodeScanned gets the
                    // first barcode's raw value only when it has one.
                    if (barcodes.isNotEmpty()) {
                        // Notify detection even if the first barcode has no raw value
                        onQrDetected?.invoke()
                        
                        barcodes.firstOrNull()?.rawValue?.let { 
                            onQrCodeScanned(it) 
                        }
                    }
                    imageProxy.close()
                }
                .addOnFailureListener { e ->
                    isBusy = false
                    onError?.invoke(e)
                    imageProxy.close()
                }
        } else {
            // A proxy with no image is skipped, and clearing the flag lets the next frame be
            // analyzed.
            isBusy = false
            imageProxy.close()
        }
    }
    
    private var isBusy = false

    fun shutdown() {
        scanner.close()
    }
}
