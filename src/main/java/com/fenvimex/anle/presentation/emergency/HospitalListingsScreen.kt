/*
 * Computes each hospital's straight-line distance from the user's coordinates, sorts the hospitals
 * nearest first, and shows one card per hospital with a send button. Sending builds an
 * EmergencyRequest from the patient parameters and saves it through EmergencyRepository in a
 * composition-scoped coroutine. sendingHospitalId marks the save in flight and disables every
 * button while it is set. sentHospitalIds keeps the hospitals whose save succeeded, so their
 * buttons stay disabled and read "Request Sent". Each outcome is reported in a snackbar whose
 * color follows snackbarType.
 */
package com.fenvimex.anle.presentation.emergency

import android.location.Location
import android.util.Log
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
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.Hospital
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.presentation.BackTopBar
import com.fenvimex.anle.ui.theme.EmergencyRed
import com.fenvimex.anle.ui.theme.InfoBlue
import com.fenvimex.anle.ui.theme.SuccessGreen
import kotlinx.coroutines.launch

/**
 * Lists the hospitals found for the request, nearest to the user first, and sends the chosen one
 * an emergency request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HospitalListingsScreen(
    hospitals: List<Hospital>,
    userLatitude: Double,
    userLongitude: Double,
    patientName: String,
    patientPhone: String,
    disease: String,
    address: String,
    emergencyRepository: EmergencyRepository,
    onBack: () -> Unit,
    patientId: String
) {
    // Distance in km from the user; unreadable coordinates count as 0.0 like the stored defaults.
    val sortedHospitals = remember(hospitals, userLatitude, userLongitude) {
        // Recomputed only when the list or the user's coordinates change. Location.distanceBetween
        // writes metres into results[0], so 2340 m becomes 2.34 km and prints as "2.3 km away".
        hospitals.map { hospital ->
            val results = FloatArray(1)
            Location.distanceBetween(
                userLatitude, userLongitude,
                hospital.latitude.toDoubleOrNull() ?: 0.0, hospital.longitude.toDoubleOrNull() ?: 0.0,
                results
            )
            // Pairing keeps each hospital with its distance, so sortedBy and the card's
            // destructuring read the same number. Sorting reorders the list but never drops
            // entries.
            hospital to results[0] / 1000f
        }.sortedBy { it.second }
    }
    // Null when idle. It holds a single id, so at most one save is in flight.
    var sendingHospitalId by remember { mutableStateOf<String?>(null) }
    // Only ever grows. Assigning a new set with plus, rather than mutating one, is what notifies
    // Compose to recompose.
    var sentHospitalIds by remember { mutableStateOf(setOf<String>()) }
    var snackbarType by remember { mutableStateOf(SnackbarType.INFO) }
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    // Called from each card's onClick. It reads the patient fields from the screen's parameters at
    // call time.
    fun sendRequest(hospital: Hospital) {
        // Set before launching, so every button is disabled before the save starts and a second
        // tap cannot start a parallel save.
        sendingHospitalId = hospital.id
        coroutineScope.launch {
            Log.d("HospitalListing", "Sending request for patient $patientId to hospital ${hospital.id}")
            // The call returns a Result, whose success value is a String outcome checked below.
            val result = emergencyRepository.saveEmergencyRequest(
                EmergencyRequest(
                    patientName = patientName,
                    phoneNumber = patientPhone,
                    address = address,
                    disease = disease,
                    hospitalId = hospital.id
                )
            )
            // Cleared before any snackbar, because showSnackbar suspends until dismissal and would
            // otherwise keep every button disabled that long. On failure the id is never added to
            // sentHospitalIds, so that hospital's button re-enables for a retry.
            sendingHospitalId = null
            // The repository reports a repeat request within a day as "DUPLICATE_REQUEST".
            result.fold(
                onSuccess = { outcome ->
                    sentHospitalIds = sentHospitalIds + hospital.id
                    if (outcome == "DUPLICATE_REQUEST") {
                        // A duplicate still counts as sent, because its id was added above, but it
                        // is reported in the info color rather than success.
                        snackbarType = SnackbarType.INFO
                        snackbarHostState.showSnackbar("You already have an active request with ${hospital.name}")
                    } else {
                        snackbarType = SnackbarType.SUCCESS
                        snackbarHostState.showSnackbar("Emergency request sent to ${hospital.name}")
                    }
                },
                onFailure = { error ->
                    snackbarType = SnackbarType.ERROR
                    snackbarHostState.showSnackbar("Failed to send request: ${error.message}")
                }
            )
        }
    }

    Scaffold(
        topBar = { BackTopBar("Nearby Hospitals", EmergencyRed, onBack) },
        snackbarHost = {
            SnackbarHost(snackbarHostState) { data ->
                Snackbar(
                    snackbarData = data,
                    containerColor = when (snackbarType) {
                        SnackbarType.SUCCESS -> SuccessGreen
                        SnackbarType.ERROR -> MaterialTheme.colorScheme.error
                        SnackbarType.INFO -> InfoBlue
                    }
                )
            }
        }
    ) { paddingValues ->
        if (sortedHospitals.isEmpty()) {
            // Reached only when the hospitals parameter itself is empty.
            Box(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Text("No hospitals found nearby")
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A header row that scrolls with the list, showing who the request is for.
                item {
                    Text(
                        text = "Patient: $patientName · $disease",
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
                    )
                }
                // Destructures each Pair into the hospital and its distance in km.
                items(sortedHospitals) { (hospital, distanceKm) ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(text = hospital.name, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            Text(text = hospital.category, fontSize = 14.sp)
                            Spacer(Modifier.height(8.dp))
                            DetailRow(
                                icon = Icons.Default.LocationOn,
                                label = hospital.district,
                                value = String.format("%.1f km away", distanceKm),
                                iconTint = EmergencyRed
                            )
                            Spacer(Modifier.height(12.dp))
                            // In the label, isSent is checked before the sending id. For example,
                            // while hospital A is sending, B's button is disabled but still reads
                            // "Send Request".
                            val isSent = hospital.id in sentHospitalIds
                            Button(
                                onClick = { sendRequest(hospital) },
                                enabled = !isSent && sendingHospitalId == null,
                                colors = ButtonDefaults.buttonColors(containerColor = EmergencyRed),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(
                                    when {
                                        isSent -> "Request Sent"
                                        sendingHospitalId == hospital.id -> "Sending..."
                                        else -> "Send Request"
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
