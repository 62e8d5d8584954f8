/*
 * Collects the flow from getUserEmergencyRequests for userNumber inside a LaunchedEffect and
 * stores each emission sorted by timestampSeconds, largest first. requests stays null until the
 * first emission, which the body shows as a spinner. An empty list shows either the recorded error
 * or a placeholder, and a non-empty list is drawn as clickable cards with a status-colored icon
 * and a formatted time. A flow error is logged, recorded in errorMessage and turned into an empty
 * list, so the screen leaves the loading state.
 */
package com.fenvimex.anle.presentation.emergency

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.presentation.BackTopBar
import com.fenvimex.anle.ui.theme.EmergencyRed
import com.fenvimex.anle.ui.theme.PendingOrange
import com.fenvimex.anle.ui.theme.SuccessGreen
import java.text.SimpleDateFormat
import kotlinx.coroutines.flow.catch
import java.util.Locale

/**
 * The user's emergency requests, newest first, kept live from the repository. The user is found
 * by phone number; returning from the detail screen collects the list afresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmergencyRequestsScreen(
    userNumber: String,
    repository: EmergencyRepository,
    onBack: () -> Unit,
    onRequestSelected: (EmergencyRequest) -> Unit,
    returnedFromDetail: Boolean
) {
    // Null means nothing has arrived yet, and an empty list means a load finished with no entries.
    // The body branches on exactly this difference.
    var requests by remember { mutableStateOf<List<EmergencyRequest>?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Built once with the device locale: abbreviated month, day, year, then 12-hour time with
    // AM/PM.
    val dateFormat = remember { SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault()) }

    // A change to either key cancels the running collection and starts a new one, so flipping
    // returnedFromDetail re-collects. requests is not reset to null, so the old list stays on
    // screen until the new emission arrives.
    LaunchedEffect(userNumber, returnedFromDetail) {
        // Every emission is re-sorted, so timestampSeconds values 100, 300, 200 display as 300,
        // 200, 100.
        repository.getUserEmergencyRequests(userNumber)
            .catch { e ->
                Log.e("EmergencyRequests", "Error loading requests: ${e.message}", e)
                errorMessage = "Could not load your requests"
                // catch emits one final empty list before the flow ends, so collect sets requests
                // to an empty list and the error text replaces the spinner.
                emit(emptyList())
            }
            .collect { list -> requests = list.sortedByDescending { it.timestampSeconds } }
    }

    Scaffold(
        topBar = { BackTopBar("My Emergency Requests", EmergencyRed, onBack) }
    ) { paddingValues ->
        val currentRequests = requests
        // The local copy lets the null check smart-cast, which the delegated var would not allow,
        // so the else branch can use it as a non-null list.
        if (currentRequests.isNullOrEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                when {
                    // Only the not-yet-loaded state shows the spinner. An empty list falls through
                    // to errorMessage, or to the placeholder when no error was recorded.
                    currentRequests == null -> CircularProgressIndicator(color = EmergencyRed)
                    else -> Text(errorMessage ?: "No emergency requests yet")
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Status strings are matched exactly: "Accepted" gets green, "Rejected" gets the
                // error color, and anything else, including different casing, gets pending orange.
                items(currentRequests) { request ->
                    val statusColor = when (request.status) {
                        "Accepted" -> SuccessGreen
                        "Rejected" -> MaterialTheme.colorScheme.error
                        else -> PendingOrange
                    }
                    // Tapping a card hands the whole request object to onRequestSelected.
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { onRequestSelected(request) },
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(text = request.disease, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            Text(text = "Patient: ${request.patientName}", fontSize = 14.sp)
                            Spacer(Modifier.height(8.dp))
                            // The status goes in as the label and the formatted time as the value.
                            // timestamp is converted with toDate() before SimpleDateFormat formats
                            // it.
                            DetailRow(
                                icon = Icons.Default.DateRange,
                                label = "Status: ${request.status}",
                                value = dateFormat.format(request.timestamp.toDate()),
                                iconTint = statusColor
                            )
                        }
                    }
                }
            }
        }
    }
}
