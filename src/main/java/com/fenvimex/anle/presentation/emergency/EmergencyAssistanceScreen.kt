/*
 * Shows a scrollable emergency form: patient name and phone, prefilled from the parameters, plus
 * district and disease. On submit it searches hospitals through EmergencyRepository.findHospitals.
 * District and disease are required, and typing into either clears its error. The search runs in a
 * composition-scoped coroutine while isSearching disables the button and swaps its label for a
 * spinner. An empty result or an exception is reported in a snackbar colored by snackbarType, and
 * a non-empty list goes to onConfirmRequest. A second button calls onRequestSuccess directly.
 */
package com.fenvimex.anle.presentation.emergency

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.domain.model.Hospital
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.presentation.BackTopBar
import com.fenvimex.anle.ui.theme.EmergencyRed
import com.fenvimex.anle.ui.theme.InfoBlue
import com.fenvimex.anle.ui.theme.SuccessGreen
import kotlinx.coroutines.launch

/**
 * The emergency form, prefilled from the signed-in user. It looks up hospitals for the disease in
 * the district and hands them on; onRequestSuccess opens the user's requests.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmergencyAssistanceScreen(
    name: String,
    number: String,
    address: String,
    api: EmergencyRepository,
    onConfirmRequest: (hospitals: List<Hospital>, name: String, number: String, disease: String, address: String) -> Unit,
    onRequestSuccess: () -> Unit,
    onBack: () -> Unit
) {
    // Each edit replaces the whole EmergencyFormData via copy. remember has no keys, so name and
    // number seed the form only on first composition, and later changes to those parameters do not
    // reset it.
    var formData by remember { mutableStateOf(EmergencyFormData(name = name, phoneNumber = number)) }
    var districtError by remember { mutableStateOf<String?>(null) }
    var diseaseError by remember { mutableStateOf<String?>(null) }
    var isSearching by remember { mutableStateOf(false) }
    // Assigned just before each showSnackbar call, so the host's lambda picks the matching
    // container color when that message renders.
    var snackbarType by remember { mutableStateOf(SnackbarType.INFO) }
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    Scaffold(
        topBar = { BackTopBar("Emergency Assistance", EmergencyRed, onBack) },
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
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Name and phone are not validated, and their current values are passed on untrimmed.
            OutlinedTextField(
                value = formData.name,
                onValueChange = { formData = formData.copy(name = it) },
                label = { Text("Patient Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = formData.phoneNumber,
                onValueChange = { formData = formData.copy(phoneNumber = it) },
                label = { Text("Phone Number") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            // supportingText receives a composable only while districtError is set.
            OutlinedTextField(
                value = formData.district,
                onValueChange = { formData = formData.copy(district = it); districtError = null },
                label = { Text("District") },
                isError = districtError != null,
                supportingText = districtError?.let { { Text(it) } },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = formData.disease,
                onValueChange = { formData = formData.copy(disease = it); diseaseError = null },
                label = { Text("Disease") },
                isError = diseaseError != null,
                supportingText = diseaseError?.let { { Text(it) } },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // Both required checks run before the early return, so both fields can show errors at
            // once. return@Button leaves only this click lambda.
            Button(
                onClick = {
                    districtError = if (formData.district.isBlank()) "Please enter your district" else null
                    diseaseError = if (formData.disease.isBlank()) "Please enter the disease" else null
                    if (districtError != null || diseaseError != null) return@Button

                    isSearching = true
                    coroutineScope.launch {
                        // The finally block returns isSearching to false on every path: hospitals
                        // found, none found, or an exception.
                        try {
                            // The trimmed values feed the query, the snackbar text and
                            // onConfirmRequest, so " Fever " is searched and passed on as "Fever".
                            val disease = formData.disease.trim()
                            val district = formData.district.trim()
                            val hospitals = api.findHospitals(disease, district)
                            if (hospitals.isEmpty()) {
                                snackbarType = SnackbarType.INFO
                                // showSnackbar suspends until the message is dismissed or times
                                // out, so the finally block, and the button re-enabling, wait for
                                // it.
                                snackbarHostState.showSnackbar("No hospitals found for $disease in $district")
                            } else {
                                // address is this screen's parameter, not a form field. Name and
                                // phone are read from the form state at this moment.
                                onConfirmRequest(hospitals, formData.name, formData.phoneNumber, disease, address)
                            }
                        } catch (e: Exception) {
                            snackbarType = SnackbarType.ERROR
                            // A null e.message is interpolated as the text "null".
                            snackbarHostState.showSnackbar("Error finding hospitals: ${e.message}")
                        } finally {
                            isSearching = false
                        }
                    }
                },
                enabled = !isSearching,
                colors = ButtonDefaults.buttonColors(containerColor = EmergencyRed),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The spinner stands in for the label for as long as isSearching is true.
                if (isSearching) {
                    CircularProgressIndicator(color = Color.White, modifier = Modifier.size(20.dp))
                } else {
                    Text("Find Nearby Hospitals")
                }
            }

            // Navigates straight away without reading or clearing any form state.
            OutlinedButton(
                onClick = onRequestSuccess,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("My Emergency Requests")
            }
        }
    }
}
