/*
 * Builds the scanner screen. It first decides whether the camera can be used at all, and if so
 * hosts a CameraX preview whose frames pass through a single-thread executor into the remembered
 * analyzer. The analyzer reports back in two ways: decoded text goes to the caller through the
 * latest onQrCodeScanned, and a detection flag drives the badge, which an effect clears after 1.5
 * seconds. cameraError is the one switch between the preview branch and the error branch, and the
 * binding code sets it on failure, which removes the preview. The camera, the analyzer and the
 * executor are released together when the screen leaves composition.
 */
package com.fenvimex.anle.presentation.microinsurance

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.ui.theme.PrimaryTurquoise
import com.fenvimex.anle.ui.theme.accentOrange
import com.fenvimex.anle.util.QrCodeAnalyzer
import java.util.concurrent.Executors
import kotlinx.coroutines.delay

/**
 * Camera preview whose frames go to the ZXing QrCodeAnalyzer; each decoded text is handed to
 * onQrCodeScanned. Without a camera, camera permission or a working camera provider, it says so.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QrScannerScreen(
    currentUser: User?,
    onBackClick: () -> Unit,
    onQrCodeScanned: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer is built once below, so it reads the callback through this state. That way it
    // always reaches the callback the caller passed last, not the one from the first composition.
    val onScanned by rememberUpdatedState(onQrCodeScanned)
    var qrDetected by remember { mutableStateOf(false) }
    // Worked out once, on first composition. A missing camera is reported before a missing
    // permission, and null means the preview may start. A permission granted while this screen
    // stays composed does not change the value.
    var cameraError by remember {
        mutableStateOf(
            when {
                !context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ->
                    "No camera was found on this device."
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ->
                    "Camera permission is required to scan QR codes."
                else -> null
            }
        )
    }
    // Set only after a successful bind, so onDispose unbinds only when binding got that far.
    var cameraProvider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // One thread for the screen's whole life, so frames are analyzed one at a time and in order;
    // it is shut down in onDispose.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // onQrDetected sets qrDetected, which both shows the badge and starts the timer effect below.
    val analyzer = remember {
        QrCodeAnalyzer(
            onQrCodeScanned = { onScanned(it) },
            context = context,
            onQrDetected = { qrDetected = true }
        )
    }

    // Keyed on the id, so it logs again only when the user changes; with no user it logs null.
    LaunchedEffect(currentUser?.id) {
        Log.d("QrScannerScreen", "Scanning for user: ${currentUser?.id}")
    }

    // The detected badge is shown briefly, then the scanner goes back to waiting
    LaunchedEffect(qrDetected) {
        // Setting the flag back to false restarts this effect, which then does nothing. A second
        // detection while the flag is already true changes no state, so the timer is not
        // restarted: with detections at 0 ms and at 1000 ms, the badge still hides at 1500 ms.
        if (qrDetected) {
            delay(1500)
            qrDetected = false
        }
    }

    // Keyed on Unit, so the cleanup is registered once. Unbinding comes first and stops the camera
    // from delivering frames; then the analyzer is shut down, and finally its executor.
    DisposableEffect(Unit) {
        onDispose {
            cameraProvider?.unbindAll()
            analyzer.shutdown()
            analysisExecutor.shutdown()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Scan QR Code", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PrimaryTurquoise,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Read into a local so the delegated state can be smart-cast to String in the error
            // branch.
            val error = cameraError
            if (error == null) {
                // The factory runs once, when the view is created, so the camera is set up once
                // and not on every recomposition.
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).also { previewView ->
                            try {
                                val providerFuture = ProcessCameraProvider.getInstance(ctx)
                                // The listener runs on the main executor, so the bind and the
                                // writes to Compose state happen on the main thread, where CameraX
                                // requires bindToLifecycle to be called.
                                providerFuture.addListener({
                                    try {
                                        val provider = providerFuture.get()
                                        val preview = Preview.Builder().build()
                                        preview.setSurfaceProvider(previewView.surfaceProvider)
                                        // KEEP_ONLY_LATEST drops frames that arrive while the
                                        // analyzer is busy, so slow decoding never builds a
                                        // backlog.
                                        val imageAnalysis = ImageAnalysis.Builder()
                                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                            .build()
                                        imageAnalysis.setAnalyzer(analysisExecutor, analyzer)
                                        // The provider is shared across the process; clearing
                                        // earlier use cases first means only this screen's preview
                                        // and analysis stay bound.
                                        provider.unbindAll()
                                        // Tied to the screen's lifecycle owner, so the camera
                                        // pauses and resumes with it.
                                        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
                                        cameraProvider = provider
                                    } catch (e: Exception) {
                                        Log.e("QrScannerScreen", "Camera binding failed: ${e.message}", e)
                                        // Setting an error switches the Box to the error branch,
                                        // which removes the preview from composition.
                                        cameraError = "The camera could not be started."
                                    }
                                }, ContextCompat.getMainExecutor(ctx))
                            } catch (e: Exception) {
                                Log.e("QrScannerScreen", "Camera provider unavailable: ${e.message}", e)
                                // Reached when getInstance itself throws; the message shown is the
                                // same as for a failed bind.
                                cameraError = "The camera could not be started."
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
                // Viewfinder frame
                Box(
                    modifier = Modifier
                        .size(250.dp)
                        .border(3.dp, accentOrange, RoundedCornerShape(16.dp))
                )
                // QrDetectedContent is an AnimatedContentScope extension, so it can only be called
                // inside this lambda. It draws nothing for false, so the transition animates the
                // badge in and out.
                AnimatedContent(targetState = qrDetected, label = "qrDetected") { detected ->
                    QrDetectedContent(detected)
                }
                Text(
                    text = "Point the camera at a QR code",
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(32.dp)
                )
            } else {
                // Shown instead of the preview; the button leaves through onBackClick, just as the
                // top bar does.
                Column(
                    modifier = Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Default.Error,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(64.dp)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Unable to open the camera",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = error, color = Color.White, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(24.dp))
                    Button(
                        onClick = onBackClick,
                        colors = ButtonDefaults.buttonColors(containerColor = accentOrange)
                    ) {
                        Text("Go Back")
                    }
                }
            }
        }
    }
}
