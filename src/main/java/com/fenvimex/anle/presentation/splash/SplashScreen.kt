/*
 * Shows the logo and a spinner centered on grey and, after a fixed wait, calls onFinished;
 * choosing the next screen is left to the caller.
 */
package com.fenvimex.anle.presentation.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.R
import com.fenvimex.anle.ui.theme.backgroundGrey
import com.fenvimex.anle.ui.theme.primaryTurquoise
import kotlinx.coroutines.delay

/** Shows the logo for SPLASH_DURATION_MS, then calls onFinished once. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Keyed on Unit, so recomposition does not restart the wait. If the screen leaves composition
    // before 1500 ms, the coroutine is cancelled and onFinished is not called.
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        onFinished()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundGrey),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 140dp logo and the spinner 32dp below it are centered together as one group, both
        // horizontally and vertically.
        Image(
            painter = painterResource(id = R.drawable.logo),
            contentDescription = "Logo",
            modifier = Modifier.size(140.dp)
        )
        Spacer(modifier = Modifier.height(32.dp))
        CircularProgressIndicator(color = primaryTurquoise)
    }
}

// Longer than the session check in AnleApp (lookup plus its 300 ms delay) takes on a normal start.
private const val SPLASH_DURATION_MS = 1500L
