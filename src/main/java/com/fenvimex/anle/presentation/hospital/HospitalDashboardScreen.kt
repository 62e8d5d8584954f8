/*
 * Renders the hospital-side home screen and the card used for one emergency request.
 * HospitalDashboardScreen derives an active flag from the registration's status string and shows
 * it through HospitalStatusCardContent. It then shows either an empty-state message chosen by that
 * flag or the request list passed to EmergencyRequestsSection. EmergencyRequestCard formats a
 * single request and takes a no-argument onClick, so whoever places it must bind the request into
 * the lambda. Data arrives only through parameters, and the profile, logout and request taps leave
 * only through callbacks.
 */
package com.fenvimex.anle.presentation.hospital

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Person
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.ui.theme.BackgroundGrey
import com.fenvimex.anle.ui.theme.EmergencyRed
import com.fenvimex.anle.ui.theme.PendingOrange
import com.fenvimex.anle.ui.theme.PrimaryTurquoise
import com.fenvimex.anle.ui.theme.SuccessGreen
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The hospital's home: its approval status and the emergency requests sent to it. Only a hospital
 * whose status is "True" receives requests.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HospitalDashboardScreen(
    hospital: HospitalRegistration,
    emergencyRequests: List<EmergencyRequest>,
    onViewEmergencyRequest: (EmergencyRequest) -> Unit,
    onNavigateToProfile: () -> Unit,
    onLogout: () -> Unit
) {
    // The status is compared as an exact string. Only "True" counts as active; "true", "False" or
    // any other value reads as not approved. The profile screen uses the same test for its
    // Approved label.
    val isActive = hospital.status == "True"
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(hospital.name, fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onNavigateToProfile) {
                        Icon(Icons.Filled.Person, contentDescription = "Profile")
                    }
                    IconButton(onClick = onLogout) {
                        // The auto-mirrored icon flips in right-to-left layouts. Both action icons
                        // are tinted white through actionIconContentColor below.
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Logout")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = PrimaryTurquoise,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BackgroundGrey)
                .padding(contentPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The status card sits first in the column, above the heading, so the approval state
            // is always visible whether or not requests exist.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                HospitalStatusCardContent(isActive = isActive)
            }
            Text(
                text = "Emergency Requests",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground
            )
            // An empty list shows one of two messages depending on isActive: an approved hospital
            // is told none have arrived yet, and one under review is told to wait for approval. A
            // non-empty list is shown whatever the flag says.
            if (emergencyRequests.isEmpty()) {
                Text(
                    text = if (isActive) "No emergency requests yet" else "Requests will appear here once your hospital is approved",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
                )
            } else {
                // Passes requestId as the requestKey and forwards the tapped request unchanged to
                // onViewEmergencyRequest.
                EmergencyRequestsSection(
                    requests = emergencyRequests,
                    requestKey = { it.requestId },
                    onEmergencyRequestClick = onViewEmergencyRequest
                )
            }
        }
    }
}

/**
 * One request row: patient, condition, time and a status colored like the detail badge.
 */
@Composable
internal fun EmergencyRequestCard(
    request: EmergencyRequest,
    onClick: () -> Unit
) {
    // The pattern uses the device locale, so month names and the AM/PM marker follow the user's
    // language. hh is the 12-hour clock, so 14:05 prints as 02:05 followed by PM.
    val dateFormat = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(request.patientName, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The status is matched exactly: "Pending" is orange, "Accepted" green and
                // "Rejected" the theme error color. Any other string, including a differently
                // cased one, falls back to EmergencyRed.
                Text(
                    text = request.status,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = when (request.status) {
                        "Pending" -> PendingOrange
                        "Accepted" -> SuccessGreen
                        "Rejected" -> MaterialTheme.colorScheme.error
                        else -> EmergencyRed
                    }
                )
            }
            Text(request.disease, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f))
            // toDate() turns the request timestamp into a java.util.Date before SimpleDateFormat
            // formats it.
            Text(
                text = dateFormat.format(request.timestamp.toDate()),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
        }
    }
}
