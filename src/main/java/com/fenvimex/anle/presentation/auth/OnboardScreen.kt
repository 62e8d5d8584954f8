/*
 * Shows the logo, a greeting and two choices, with no state of its own. Each button forwards its
 * tap to one of two caller-supplied navigation callbacks. Nothing is validated or remembered here,
 * so what follows a tap depends only on those callbacks.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.R
import com.fenvimex.anle.ui.theme.backgroundGrey
import com.fenvimex.anle.ui.theme.primaryTurquoise
import com.fenvimex.anle.ui.theme.textPrimary

/** First screen without a session: a patient goes to login, a hospital to its registration. */
@Composable
fun OnboardScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToHospitalSignup: () -> Unit
) {
    // Background is applied before the paddings, so the grey fills the whole content area. The 24
    // dp padding and then the scaffold's content padding add up to form the inner inset.
    Scaffold { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundGrey)
                .padding(24.dp)
                .padding(contentPadding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo is drawn at a fixed 120 dp square regardless of screen size.
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "Logo",
                modifier = Modifier.size(120.dp)
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(text = "Welcome", style = MaterialTheme.typography.headlineLarge, color = textPrimary)
            Spacer(modifier = Modifier.height(8.dp))
            // The subtitle uses textPrimary at 70% alpha, which makes it lighter than the headline
            // above it.
            Text(
                text = "Choose how you want to continue",
                style = MaterialTheme.typography.bodyLarge,
                color = textPrimary.copy(alpha = 0.7f),
                textAlign = TextAlign.Center
            )
            // A 48 dp gap, larger than the others, sets the two buttons apart from the text block.
            Spacer(modifier = Modifier.height(48.dp))
            // The filled turquoise button is the patient path. It is 52 dp tall and full width,
            // matching the outlined button below.
            Button(
                onClick = onNavigateToLogin,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryTurquoise)
            ) {
                Text("Continue as Patient", fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Same height, width and 12 dp corners as the patient button, so the two line up. The
            // hospital path uses the outlined style, and its text colour is set explicitly to
            // turquoise.
            OutlinedButton(
                onClick = onNavigateToHospitalSignup,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Register as Hospital", color = primaryTurquoise, fontWeight = FontWeight.Bold)
            }
        }
    }
}
