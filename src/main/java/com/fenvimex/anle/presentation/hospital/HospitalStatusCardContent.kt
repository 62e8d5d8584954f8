/*
 * Draws the hospital's status card and a lazily built list of emergency requests. One flag drives
 * the status row's icon, tint, badge background and two lines of text: when active it shows a
 * green check, and otherwise it uses the error color with a schedule icon. The request list gives
 * the lazy list index-based key and content-type lookups, built from the caller's key function and
 * a null content type. Each card gets an action object that reports its own request to the click
 * callback.
 */
package com.fenvimex.anle.presentation.hospital

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.anle.domain.model.EmergencyRequest
import com.fenvimex.anle.ui.theme.successGreen

@Composable
internal fun HospitalStatusCardContent(isActive: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge uses the icon's tint at 20% alpha, so each state gets a matching pale circle
        // behind its icon.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(
                    (if (isActive) successGreen else MaterialTheme.colorScheme.error)
                        .copy(alpha = 0.2f)
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (isActive) Icons.Filled.CheckCircle else Icons.Filled.Schedule,
                contentDescription = "Status",
                modifier = Modifier.size(22.dp),
                tint = if (isActive) successGreen else MaterialTheme.colorScheme.error
            )
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                text = if (isActive) "Hospital Active" else "Under Review",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = if (isActive) "You can receive emergency requests" else "Your registration is under review by admin",
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
            )
        }
    }
}

@Composable
internal fun EmergencyRequestsSection(
    requests: List<EmergencyRequest>,
    requestKey: (EmergencyRequest) -> Any,
    onEmergencyRequestClick: (EmergencyRequest) -> Unit
) {
    LazyColumn {
        // The key lookup reads requests by index, so requestKey must give each request a distinct
        // value, because the lazy list rejects duplicate keys. Every item gets the same null
        // content type.
        items(
            count = requests.size,
            key = ItemKeyAt(requestKey, requests),
            contentType = ItemContentTypeAt(NullContentType, requests)
        ) { index ->
            val request = requests[index]
            // A new action is built for each row and bound to this row's request, so a click
            // reports the request at this index.
            EmergencyRequestCard(
                request = request,
                onClick = EmergencyRequestAction(
                    onEmergencyRequestClick = onEmergencyRequestClick,
                    request = request
                )
            )
        }
    }
}
