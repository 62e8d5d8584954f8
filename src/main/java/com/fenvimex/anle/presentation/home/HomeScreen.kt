/*
 * Draws a stateless screen that reports every tap through its three callbacks and leaves
 * navigation to the caller. The only state it keeps is the scroll position. HomeScreen lays out a
 * turquoise top bar with a profile action, a greeting built from the optional user, and two menu
 * entries. Each entry is drawn by the private HomeMenuCard, which turns the whole card surface
 * into the tap target for one callback.
 */
package com.fenvimex.anle.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.ui.theme.accentOrange
import com.fenvimex.anle.ui.theme.backgroundGrey
import com.fenvimex.anle.ui.theme.emergencyRed
import com.fenvimex.anle.ui.theme.primaryTurquoise
import com.fenvimex.anle.ui.theme.textPrimary

/** Home menu of a signed-in user: emergency assistance, micro insurance and the profile. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    user: User?,
    onEmergencyAssistance: () -> Unit,
    onMicroInsurance: () -> Unit,
    onProfile: () -> Unit
) {
    // Scaffold hands contentPadding in for the top bar. The Column applies it before
    // verticalScroll, so the scrolling viewport starts below the bar. The 24 dp padding comes
    // after the scroll, so it is part of the content and scrolls away with it.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Home", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onProfile) {
                        // The tint is set here because the bar colors below only set the container
                        // and the title color, not the action icon color.
                        Icon(Icons.Filled.Person, contentDescription = "Profile", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = primaryTurquoise,
                    titleContentColor = Color.White
                )
            )
        }
    ) { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundGrey)
                .padding(contentPadding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
        ) {
            // A null user gives "Hello, " with a trailing space and no name. No placeholder name
            // is substituted.
            Text(
                text = "Hello, ${user?.name ?: ""}",
                style = MaterialTheme.typography.headlineMedium,
                color = textPrimary
            )
            // Spacers rather than arrangement spacing set the gaps: 8 dp under the greeting, 24 dp
            // before the first card and 16 dp between the cards.
            Spacer(modifier = Modifier.height(8.dp))
            // Uses the primary text color at 70% alpha, the same dimming HomeMenuCard applies to
            // its subtitles.
            Text(
                text = "How can we help you today?",
                style = MaterialTheme.typography.bodyLarge,
                color = textPrimary.copy(alpha = 0.7f)
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Emergency assistance is listed first. Each card carries its own theme tint for the
            // icon, red here and orange for micro insurance.
            HomeMenuCard(
                title = "Emergency Assistance",
                subtitle = "Find a hospital and send an emergency request",
                icon = Icons.Filled.LocalHospital,
                iconTint = emergencyRed,
                onClick = onEmergencyAssistance
            )
            Spacer(modifier = Modifier.height(16.dp))
            HomeMenuCard(
                title = "Micro Insurance",
                subtitle = "Scan coupons and follow the community pool",
                icon = Icons.Filled.Shield,
                iconTint = accentOrange,
                onClick = onMicroInsurance
            )
        }
    }
}

/**
 * Draws one menu entry as a full-width white card with 16 dp corners and 4 dp elevation. Clicks
 * are caught with the clickable modifier on the card rather than through the Card onClick
 * overload, so the whole surface forwards to onClick.
 */
@Composable
private fun HomeMenuCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    iconTint: Color,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // Vertical centering keeps the 40 dp icon aligned with the middle of the two text lines,
        // even when a long subtitle wraps.
        Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // announce only the title and subtitle.
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(40.dp))
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = textPrimary)
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = subtitle, style = MaterialTheme.typography.bodyMedium, color = textPrimary.copy(alpha = 0.7f))
            }
        }
    }
}
