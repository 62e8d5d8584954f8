/*
 * Shows one emergency request's status, request time, hospital and patient details, and lets the
 * user cancel it. On entry a keyed effect resolves the hospital from Firestore. It tries the
 * document ID first, then a Name match, then a placeholder built from the raw hospitalId, and a
 * loading overlay blocks the cancel button meanwhile. Confirming the dialog passes the screen's
 * state setters to cancelRequest, which calls the repository and falls back to a direct Firestore
 * delete if that fails. It reports through toasts and a snackbar, and navigates home after a short
 * pause on success. DetailRow draws the icon, label and value rows of the details card.
 */
package com.fenvimex.anle.presentation.emergency

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.domain.model.Hospital
import com.fenvimex.anle.domain.repository.EmergencyRepository
import com.fenvimex.anle.ui.theme.EmergencyRed
import com.fenvimex.anle.ui.theme.InfoBlue
import com.fenvimex.anle.ui.theme.PendingOrange
import com.fenvimex.anle.ui.theme.SuccessGreen
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds all of its UI state locally in remembered values, and reads the request only from its
 * parameter. The parent supplies the repository and both navigation callbacks, and this screen
 * never stores them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmergencyRequestDetailScreen(
    request: EmergencyRequest,
    emergencyRepository: EmergencyRepository,
    onBackClick: () -> Unit,
    onNavigateToHome: () -> Unit
) {
    // Captured during composition because cancelRequest runs outside composition and still needs a
    // Context to show its toasts.
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // This scope belongs to the composition, so a cancellation launched from here is cancelled if
    // the screen leaves composition, including during the pause before navigating home.
    val coroutineScope = rememberCoroutineScope()

    // UI State
    var isLoading by remember { mutableStateOf(true) }
    // Both messages feed a single snackbar; when both are set at once, the success text is shown
    // and decides the green colour.
    var successMessage by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Stays null until the lookup finishes, so the hospital row shows the raw hospitalId until
    // then, and permanently if the id is empty.
    var hospitalDetails by remember { mutableStateOf<Hospital?>(null) }

    // Format date
    val dateFormat = SimpleDateFormat("MMMM dd, yyyy 'at' hh:mm a", Locale.getDefault())
    // The pattern gives the full month name, a two-digit day, a four-digit year, the literal word
    // "at" and a 12-hour time with an AM/PM marker, in the device locale; the formatter is rebuilt
    // on every recomposition.
    val formattedDate = dateFormat.format(request.timestamp.toDate())

    // Status color
    val statusColor = when (request.status) {
        "Accepted" -> SuccessGreen
        "Rejected" -> MaterialTheme.colorScheme.error
        else -> PendingOrange
    }

    // Confirmation dialog
    var showCancelDialog by remember { mutableStateOf(false) }

    // The dialog is composed only while this flag is true; tapping outside it or pressing either
    // button clears the flag and removes it.
    if (showCancelDialog) {
        AlertDialog(
            onDismissRequest = { showCancelDialog = false },
            title = { Text(text = "Cancel Emergency Request") },
            text = { Text("Are you sure you want to cancel this emergency request? This action cannot be undone.") },
            confirmButton = {
                OutlinedButton(
                    onClick = {
                        showCancelDialog = false
                        cancelRequest(
                            request = request,
                            emergencyRepository = emergencyRepository,
                            context = context,
                            coroutineScope = coroutineScope,
                            setLoading = { isLoading = it },
                            setError = { errorMessage = it },
                            setSuccess = { successMessage = it },
                            onNavigateToHome = onNavigateToHome
                        )
                    }
                ) {
                    // The dialog is closed before the cancellation starts, so while the work runs
                    // only the loading overlay is visible.
                    Text("Confirm")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showCancelDialog = false }) {
                    // Only closes the dialog; the request is left as it is.
                    Text("Cancel")
                }
            }
        )
    }

    // Fetch hospital details whenever the hospital id changes
    LaunchedEffect(request.hospitalId) {
        // Used only for the elapsed-time log written when the lookup succeeds.
        val startTime = System.currentTimeMillis()
        // LaunchedEffect restarts whenever request.hospitalId changes and cancels the earlier run,
        // so loading and any old error are reset at the start of each run.
        isLoading = true
        errorMessage = null

        Log.d("EmergencyDetail", "Starting hospital lookup at $startTime")

        try {
            val hospitalId = request.hospitalId

            // An empty id skips every query and keeps hospitalDetails as it was, so on a first run
            // the hospital row shows the empty id and the snackbar shows this error.
            if (hospitalId.isEmpty()) {
                errorMessage = "Hospital information not available"
                isLoading = false
                return@LaunchedEffect
            }

            val firestore = FirebaseFirestore.getInstance()
            var hospital: Hospital? = null

            // Try direct lookup by ID first
            try {
                // A document that does not exist does not throw; it comes back as a snapshot whose
                // exists() is false, so both that case and a failed read lead to the name search
                // below.
                val directDoc = firestore.collection("Hospitals")
                    .document(hospitalId)
                    .get()
                    .await()

                if (directDoc.exists()) {
                    // The name is read from "Name", then "name", then a literal. Coordinates are
                    // kept as strings and default to "0.0", and the other text fields default to
                    // empty.
                    hospital = Hospital(
                        id = directDoc.id,
                        name = directDoc.getString("Name") ?: directDoc.getString("name") ?: "Unknown Hospital",
                        category = directDoc.getString("Category") ?: "",
                        district = directDoc.getString("District") ?: "",
                        latitude = directDoc.getString("Latitude") ?: "0.0",
                        longitude = directDoc.getString("Longitude") ?: "0.0",
                        mapLink = directDoc.getString("maplink") ?: ""
                    )
                    Log.d("EmergencyDetail", "Found hospital directly by ID: ${hospital.name}")
                }
            } catch (e: Exception) {
                // The error is logged and swallowed so that the name search still gets its chance.
                Log.e("EmergencyDetail", "Error looking up hospital by ID: ${e.message}", e)
            }

            // If direct lookup failed, try by name
            if (hospital == null) {
                try {
                    // The same hospitalId string is matched against the Name field, so a request
                    // that holds a hospital's name instead of its document ID still resolves.
                    val name = request.hospitalId
                    Log.d("EmergencyDetail", "Trying to find hospital by name: $name")

                    val nameQuery = firestore.collection("Hospitals")
                        .whereEqualTo("Name", name)
                        .get()
                        .await()

                    // Only the first matching document is used; if several hospitals share the
                    // name, the result follows the query's order.
                    if (!nameQuery.isEmpty) {
                        val doc = nameQuery.documents.first()
                        hospital = Hospital(
                            id = doc.id,
                            name = doc.getString("Name") ?: name,
                            category = doc.getString("Category") ?: "",
                            district = doc.getString("District") ?: "",
                            latitude = doc.getString("Latitude") ?: "0.0",
                            longitude = doc.getString("Longitude") ?: "0.0",
                            mapLink = doc.getString("maplink") ?: ""
                        )
                        Log.d("EmergencyDetail", "Found hospital by name: ${hospital.name}")
                    }
                } catch (e: Exception) {
                    Log.e("EmergencyDetail", "Error looking up hospital by name: ${e.message}", e)
                }
            }

            // If still not found, create minimal object
            if (hospital == null) {
                Log.d("EmergencyDetail", "Creating fallback hospital with name = hospitalId")
                // Placeholder with id "unknown" and the raw id as its name. It guarantees a
                // non-null Hospital whenever neither inner lookup produced one and no outer
                // exception occurred.
                hospital = Hospital(
                    id = "unknown",
                    name = request.hospitalId,
                    category = "",
                    district = "",
                    latitude = "0.0",
                    longitude = "0.0",
                    mapLink = ""
                )
            }

            // Assigning this state triggers recomposition, and the hospital row switches from the
            // raw id to the resolved name.
            hospitalDetails = hospital
            isLoading = false
            val endTime = System.currentTimeMillis()
            Log.d("EmergencyDetail", "Hospital lookup completed in ${endTime - startTime}ms")

        } catch (e: Exception) {
            // Reached only by exceptions thrown outside the two inner try blocks. It shows an
            // error snackbar and clears loading so the cancel button enables again.
            Log.e("EmergencyDetail", "Error: ${e.message}", e)
            errorMessage = "Failed to load hospital details: ${e.message}"
            isLoading = false
        }
    }

    // Back is handled only by the caller's callback; this screen does not pop anything itself.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Emergency Request Details") },
                navigationIcon = {
                    OutlinedButton(
                        onClick = onBackClick
                    ) {
                        Text("Back")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = EmergencyRed,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
        ) {
            // The Scaffold padding sits outside the scroll container and the 16dp padding sits
            // inside it, so the app bar space stays fixed while the inner margin scrolls with the
            // content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(scrollState)
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(modifier = Modifier.height(16.dp))

                // Status badge
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = statusColor.copy(alpha = 0.1f)
                    )
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.padding(16.dp)
                    ) {

                        // Shows the raw status text. Any status other than Accepted or Rejected,
                        // cancelled included, gets the orange colour chosen above.
                        Text(
                            text = "Status: ${request.status}",
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            color = statusColor
                        )
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Request details
                Card(
                    modifier = Modifier
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.elevatedCardColors(
                        containerColor = Color.White
                    ),
                    elevation = CardDefaults.elevatedCardElevation(
                        defaultElevation = 4.dp
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp)
                    ) {
                        Text(
                            text = "Request details",
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            modifier = Modifier.padding(bottom = 16.dp)
                        )

                        DetailRow(
                            icon = Icons.Default.DateRange,
                            label = "Requested on",
                            value = formattedDate,
                            iconTint = statusColor
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        // Shows the resolved name after the lookup, or the raw hospitalId while
                        // loading or when the lookup ended with an error.
                        DetailRow(
                            icon = Icons.Default.LocationOn,
                            label = "Hospital",
                            value = hospitalDetails?.name ?: request.hospitalId,
                            iconTint = statusColor
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        // Patient name, condition and address are joined with newlines into one
                        // block of text, not separate rows.
                        val description = "Patient: ${request.patientName}\nCondition: ${request.disease}\nAddress: ${request.address}"
                        Text(
                            text = description,
                            fontSize = 14.sp,
                            lineHeight = 20.sp
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        // Disabled while isLoading is true, which covers the first hospital lookup
                        // and the moment a cancellation starts, so the dialog cannot be opened
                        // twice during that time.
                        Button(
                            onClick = { showCancelDialog = true },
                            enabled = !isLoading,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Cancel Request")
                        }
                    }
                }


                Spacer(modifier = Modifier.height(24.dp))

                // Information card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = InfoBlue.copy(alpha = 0.1f)
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp)
                    ) {
                        Text("Important Information:")

                        Spacer(Modifier.height(8.dp))


                        Text("A confirmation call will be initiated soon")
                        Text("Your request will be processed by priority")
                        Text("Please keep your phone accessible")

                    }
                }

                Spacer(modifier = Modifier.height(24.dp))
            }

            // Drawn after the scrolling Column inside the same Box, so it sits on top and dims the
            // whole content area with 30 percent black.
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center
                ) {
                    Card(
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Color.White
                        )
                    ) {

                        Text("Please wait")
                    }
                }
            }

            // Show success/ error messages
            val snackbarMessage = successMessage ?: errorMessage
            // Shown directly in the layout instead of through a SnackbarHost, so it never times
            // out; it stays until Dismiss is pressed or both messages become null.
            if (snackbarMessage != null) {
                Snackbar(
                    modifier = Modifier
                        .padding(16.dp)
                        .align(Alignment.BottomCenter),
                    action = {
                        TextButton(
                            onClick = {
                                successMessage = null
                                errorMessage = null
                            }
                        ) {
                            // Clears both messages at once, so a success and an error that were
                            // set together disappear together.
                            Text("Dismiss")
                        }
                    },
                    containerColor = if (successMessage != null)
                        SuccessGreen.copy(alpha = 0.9f)
                    else
                        MaterialTheme.colorScheme.error.copy(alpha = 0.9f)
                ) {
                    Text(snackbarMessage)
                }
            }
        }
    }
}

/**
 * Function to cancel the emergency request
 */
private fun cancelRequest(
    request: EmergencyRequest,
    emergencyRepository: EmergencyRepository,
    context: Context,
    coroutineScope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setSuccess: (String?) -> Unit,
    onNavigateToHome: () -> Unit
) {
    // Set inside the click handler before the coroutine is launched, so the overlay and the
    // disabled button do not wait for the launched work to start.
    setLoading(true)
    setError(null)

    // A failure of any step is reported through a toast as well as through setError, except when
    // the fallback path succeeds.
    coroutineScope.launch {
        try {
            Log.d("EmergencyDetail", "Cancelling request: ${request.requestId}")

            // Show immediate feedback to user
            Toast.makeText(
                context,
                "Cancelling request...",
                Toast.LENGTH_LONG
            ).show()

            // Kept for the fallback delete, which addresses the document directly by this id.
            val requestId = request.requestId
            // One flag for both successful paths, the repository call and the direct delete, so
            // that navigation is handled in one place.
            var success = false

            // The repository finds the request's hospital and user copies and removes both
            // Loading is cleared before the result is checked, so the overlay goes away on
            // either outcome.
            val result = emergencyRepository.updateEmergencyRequestStatus(request.requestId, "Cancelled")
            setLoading(false)

            // The repository returns a Kotlin Result; only a failed Result takes the fallback
            // branch, while a thrown exception goes to the outer catch instead.
            if (result.isSuccess) {
                setSuccess("Request cancelled successfully")

                Toast.makeText(
                    context,
                    "Request cancelled successfully",
                    Toast.LENGTH_LONG
                ).show()

                success = true
            } else {
                // The repository's exception is kept, and if the fallback also fails, its message
                // (not the fallback's) is what the user sees.
                val error = result.exceptionOrNull()
                Log.e("EmergencyDetail", "Cancel failed: ${error?.message}", error)

                // Last attempt: delete from the fixed hospital path
                try {
                    // Firestore reports a delete as successful even when nothing exists at the
                    // path, so this branch counts as success whenever the write completes.
                    FirebaseFirestore.getInstance()
                        .collection("EmergencyRequest")
                        .document("Requests")
                        .collection("ABC Hospital")
                        .document(requestId)
                        .delete()
                        .await()

                    // This path calls no setSuccess, so only the toast reports the result and no
                    // snackbar appears before navigating.
                    Toast.makeText(
                        context,
                        "Request cancelled successfully",
                        Toast.LENGTH_LONG
                    ).show()

                    success = true
                } catch (e: Exception) {
                    Log.e("EmergencyDetail", "Final attempt failed: ${e.message}", e)
                    // Loading was already cleared after the repository call, so the overlay is
                    // gone and the cancel button enabled again when this error shows.
                    setError("Failed to cancel request: ${error?.message}")

                    Toast.makeText(
                        context,
                        "Failed to cancel request: ${error?.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // If successful, navigate to home screen
            if (success) {
                Log.d("EmergencyDetail", "Navigating to home screen after successful cancellation")
                // A 1.5 s pause keeps the success toast, and the snackbar when there is one, on
                // screen before leaving; leaving composition first cancels this wait and the
                // navigation.
                delay(1500)
                onNavigateToHome() // Use the provided navigation function
            }

        } catch (e: Exception) {
            // Handles exceptions from the repository call or the toasts. Loading is cleared here
            // too, since the clear after the repository call may not have run.
            Log.e("EmergencyDetail", "Exception during cancel: ${e.message}", e)
            setLoading(false)
            setError("Error: ${e.message}")

            Toast.makeText(
                context,
                "Error: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

/**
 * Detail row component
 */
@Composable
fun DetailRow(
    icon: ImageVector,
    label: String,
    value: String,
    iconTint: Color
) {
    // Lays out a round icon badge on the left and a label with its value stacked beside it, both
    // aligned to the top of the row.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 32dp circle filled with the tint at 10 percent alpha frames a 16dp icon in the full
        // tint, matching the status card's colour scheme.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(iconTint.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription makes accessibility services treat the icon as decorative,
            // so only the label and value text are read out.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = iconTint
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        Column(
            horizontalAlignment = Alignment.Start
        ) {
            // The label uses onSurface at 60 percent alpha, dimmer than the medium-weight value
            // below it.
            Text(
                text = label,
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )

            Spacer(modifier = Modifier.height(2.dp))

            Text(
                text = value,
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
