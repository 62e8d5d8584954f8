/*
 * Tells the user that no selected request was found, with a log line and a long toast. It then
 * waits 2000 ms before popping the back stack, so the message shows before the screen closes.
 */
package com.fenvimex.anle

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

 class RequestNotFoundHandler(private val context: Context,
                                  private val navController: NavHostController
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        Log.e("NAVIGATION", "Request not found in savedStateHandle")
        Toast.makeText(
            context,
            "Error loading request details. Please try again.",
            Toast.LENGTH_LONG
        ).show()
        delay(2000) // Give user time to see the error
        navController.popBackStack()
    }
}
