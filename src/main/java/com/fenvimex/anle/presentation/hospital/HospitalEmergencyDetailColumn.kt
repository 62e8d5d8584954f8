/*
 * Renders one emergency request as a details block: a header row pairs a title with a status
 * badge, and five icon rows below show the patient's name, phone, condition, address and request
 * time. The status string alone picks the badge colors. The time is formatted with whatever
 * pattern and time zone the caller's SimpleDateFormat carries.
 */
package com.fenvimex.anle.presentation.hospital

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.ui.theme.EmergencyRed
import com.fenvimex.anle.ui.theme.SuccessGreen

import java.text.SimpleDateFormat
import java.util.Date

// Card content: patient details with a colored status badge.
@Composable
internal fun ColumnScope.HospitalEmergencyDetailColumn(
    request: EmergencyRequest,
    dateFormat: SimpleDateFormat,
    requestTime: Date
) {
                // Fills the width and pads 24dp on every side, so the header and all detail rows
                // share the same left edge.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // SpaceBetween pins the title to the left edge and the badge to the right,
                    // whatever the length of the status text.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Patient Information",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface
                        )

                        // The fill comes from an exact, case-sensitive match on status, so
                        // "pending", an empty string or any unlisted value gets the neutral
                        // surfaceVariant fill. For example, "Accepted" gives SuccessGreen at 20%
                        // alpha, while "Pending" uses a lighter 10% alpha of EmergencyRed.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    when (request.status) {
                                        "Pending" -> EmergencyRed.copy(alpha = 0.1f)
                                        "Accepted" -> SuccessGreen.copy(alpha = 0.2f)
                                        "Rejected" -> MaterialTheme.colorScheme.error.copy(alpha = 0.2f)
                                        else -> MaterialTheme.colorScheme.surfaceVariant
                                    }
                                )
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            // This when must list the same statuses as the background above. A
                            // status added to only one of them would pair a colored fill with
                            // neutral text, or neutral fill with colored text.
                            Text(
                                text = request.status,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                color = when (request.status) {
                                    "Pending" -> EmergencyRed
                                    "Accepted" -> SuccessGreen
                                    "Rejected" -> MaterialTheme.colorScheme.error
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                }
                            )
                        }
                    }

                    // The gap under the header is 24dp, wider than the 16dp gaps between the
                    // detail rows below, which sets the header apart from the data.
                    Spacer(modifier = Modifier.height(24.dp))

                    // The unqualified DetailRow calls resolve to the private wrapper at the end of
                    // this file. That wrapper forwards to the emergency package's DetailRow with
                    // the icon tint fixed to EmergencyRed, so every row here shares that tint.
                    DetailRow(
                        icon = Icons.Filled.Person,
                        label = "Patient Name",
                        value = request.patientName
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    DetailRow(
                        icon = Icons.Filled.Phone,
                        label = "Phone Number",
                        value = request.phoneNumber
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    DetailRow(
                        icon = Icons.Filled.MedicalServices,
                        label = "Medical Condition",
                        value = request.disease
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    DetailRow(
                        icon = Icons.Filled.LocationOn,
                        label = "Address",
                        value = request.address
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    // requestTime is passed in separately rather than read from request, so the
                    // caller decides which timestamp appears. No spacer follows because this is
                    // the last row, and the 24dp outer padding closes the block.
                    DetailRow(
                        icon = Icons.Filled.Schedule,
                        label = "Request Time",
                        value = dateFormat.format(requestTime)
                    )
                }
}

// The emergency screens' DetailRow, tinted like the rest of this card.
@Composable
private fun DetailRow(icon: ImageVector, label: String, value: String) =
    com.fenvimex.anle.presentation.emergency.DetailRow(icon, label, value, iconTint = EmergencyRed)
