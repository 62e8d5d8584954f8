/*
 * Shows the result of a scanned QR code: it reads qrId, userId and userMobile from the back stack
 * entry, decodes the code and passes everything to QrScanResultScreen. The status bar is painted
 * emergency red. Each of the three callbacks leaves by navigating to another route and trimming
 * the back stack first.
 */
package com.fenvimex.anle

import android.net.Uri
import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.presentation.microinsurance.QrScanResultScreen
import com.fenvimex.anle.ui.theme.emergencyRed
import com.google.accompanist.systemuicontroller.rememberSystemUiController

class QrScanResultRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument becomes an empty string instead of null.
        val encodedQrId = backStackEntry.arguments?.getString("qrId") ?: ""
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
        val userMobile = backStackEntry.arguments?.getString("userMobile") ?: ""
        // Navigation has already decoded the query argument once, and QrScanRoute encoded the code
        // twice, so this second decode restores the raw scanned text.
        val qrId = Uri.decode(encodedQrId)
        
        Log.d("MainActivity", "Displaying QR scan result for code: ${qrId.take(10)}... userId: $userId")
        
        val systemUiController = rememberSystemUiController()
        // SideEffect runs after every successful composition, so the red status bar is reapplied
        // on each recomposition.
        SideEffect {
            systemUiController.setStatusBarColor(emergencyRed, darkIcons = false)
        }
        
        QrScanResultScreen(
            scannedValue = qrId,
            userId = userId,
            userMobile = userMobile,
            onBackClick = { 
                navController.navigate("micro_insurance") {
                    // Inclusive popping removes the old micro_insurance entry, so the new one
                    // replaces it instead of stacking a duplicate.
                    popUpTo("micro_insurance") { inclusive = true }
                }
            },
            onHomeClick = { 
                navController.navigate("home") { 
                    popUpTo("home") { inclusive = true }
                }
            },
            onScanAgain = {
                navController.navigate("micro_insurance_scan") {
                    // Clear result screen from backstack when scanning again
                    popUpTo("micro_insurance") { inclusive = false }
                }
            }
        )
    }
}
