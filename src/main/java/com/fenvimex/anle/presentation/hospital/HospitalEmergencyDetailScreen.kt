/*
 * Shows one emergency request to the hospital in one of three states, tested in order: the request
 * itself when present, a spinner while loading, otherwise an error text. The details are drawn by
 * HospitalEmergencyDetailColumn inside a white card, which receives a formatter and the request
 * time. Accept and Reject appear only for Pending requests, and isUpdating disables both until the
 * caller clears it. Loading, errors and the update itself all belong to the caller; this
 * composable holds no state.
 */
package com.fenvimex.anle.presentation.hospital

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.presentation.BackTopBar
import com.fenvimex.anle.ui.theme.BackgroundGrey
import com.fenvimex.anle.ui.theme.PrimaryTurquoise
import com.fenvimex.anle.ui.theme.SuccessGreen
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One request as the hospital sees it. A pending request offers Accept and Reject, which call
 * onUpdateStatus with "Accepted" or "Rejected".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HospitalEmergencyDetailScreen(
    request: EmergencyRequest?,
    isLoading: Boolean,
    errorMessage: String?,
    isUpdating: Boolean,
    onUpdateStatus: (String) -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = { BackTopBar("Emergency Request", PrimaryTurquoise, onBack) }
    ) { contentPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BackgroundGrey)
                .padding(contentPadding)
        ) {
            // A loaded request wins over isLoading, so a reload with a request already on hand
            // keeps the details visible instead of a spinner. The final branch shows errorMessage,
            // or "Request not found" when there is none.
            when {
                request != null -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        HospitalEmergencyDetailColumn(
                            request = request,
                            dateFormat = SimpleDateFormat("MMMM dd, yyyy 'at' hh:mm a", Locale.getDefault()),
                            requestTime = request.timestamp.toDate()
                        )
                    }
                    // An error that arrives while a request is on screen appears above the buttons
                    // rather than replacing the details.
                    errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // This is an exact match on "Pending". For Accepted, Rejected or any other
                    // status no buttons are drawn, so a decision can only be made from Pending.
                    if (request.status == "Pending") {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Both buttons read the same isUpdating flag, so neither can be tapped
                            // while an update runs. weight(1f) on each splits the row width
                            // evenly.
                            OutlinedButton(
                                onClick = { onUpdateStatus("Rejected") },
                                enabled = !isUpdating,
                                modifier = Modifier.weight(1f)
                            ) {
                                Text("Reject", color = MaterialTheme.colorScheme.error)
                            }
                            Button(
                                onClick = { onUpdateStatus("Accepted") },
                                enabled = !isUpdating,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = SuccessGreen)
                            ) {
                                Text("Accept")
                            }
                        }
                    }
                }
                isLoading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = PrimaryTurquoise
                )
                else -> Text(
                    text = errorMessage ?: "Request not found",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp)
                )
            }
        }
    }
}
