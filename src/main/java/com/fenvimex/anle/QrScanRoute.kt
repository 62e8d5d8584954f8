package com.fenvimex.anle

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.presentation.microinsurance.QrScannerScreen

/**
 * Entry point for the scanner destination. A scan leads to the result route with the code and the
 * current user's id and mobile number.
 */
class QrScanRoute(
    private val navController: NavHostController,
    private val currentUser: MutableState<User?>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Track whether we're already navigating to prevent duplicate triggers
        val isNavigating = remember { mutableStateOf(false) }
        
        // Log entry into this screen
        LaunchedEffect(Unit) {
            Log.d("MainActivity", "Entering QR Scanner screen, resetting state")
        }
        
        QrScannerScreen(
            currentUser = currentUser.value,
            onBackClick = {
                navController.popBackStack()
            },
            onQrCodeScanned = { qrCode ->
                // Only navigate if we're not already navigating
                if (!isNavigating.value) {
                    // This is set before navigating, so scan callbacks that arrive before the
                    // screen changes are dropped.
                    isNavigating.value = true
                    
                    Log.d("MainActivity", "QR Scan completed, navigating to result screen with code: ${qrCode.take(10)}...")
                    // Get current backstack for debugging
                    val currentRoute = navController.currentBackStackEntry?.destination?.route
                    Log.d("MainActivity", "Navigation stack before: $currentRoute")
                    
                    // Store the user ID for navigation
                    val userId = currentUser.value?.id ?: ""
                    // With no signed-in user, both values go into the route as empty strings.
                    val userMobile = currentUser.value?.number ?: ""
                    Log.d("MainActivity", "Navigating with userId: $userId, userMobile: $userMobile")
                    
                    // Navigate to the result screen; Navigation decodes query arguments once and the
                    // result route decodes qrId again, so the code is encoded twice to arrive whole
                    navController.navigate("qr_scan_result?qrId=${Uri.encode(Uri.encode(qrCode))}&userId=$userId&userMobile=$userMobile") {
                        // Pop back to the micro insurance screen, keeping it on the stack
                        popUpTo("micro_insurance") {
                            // Every entry above micro_insurance is removed, including this
                            // scanner, so back from the result lands on micro_insurance.
                            inclusive = false
                            saveState = false
                        }
                        // Don't restore any saved screen state
                        restoreState = false
                        // This stops a second result entry from being added when one is already on
                        // top.
                        launchSingleTop = true
                        
                        // Disable animation for this specific navigation
                        anim {
                            // Zero means no transition animation in any direction.
                            enter = 0
                            exit = 0
                            popEnter = 0
                            popExit = 0
                        }
                    }
                    Log.d("MainActivity", "Navigation completed to result screen")
                    
                    // Reset navigation flag after a delay to ensure navigation completes
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The flag lives in remember, so it also resets when this screen leaves
                        // composition.
                        isNavigating.value = false
                    }, 1000)
                } else {
                    Log.d("MainActivity", "Ignoring duplicate navigation to result screen")
                }
            }
        )
    }
}
