/*
 * Builds the community scans section header: a row with a tinted circular QR icon and a bold
 * title, followed by an empty-state item when there is nothing to show. It reads three State
 * holders passed in by the caller, so the section recomposes when the list, the loading flag or
 * the missing-index flag changes. The empty-state message depends on the missing-index flag.
 */
package com.fenvimex.anle.presentation.microinsurance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.anle.domain.model.MicroInsuranceScan

/**
 * Community scans header section
 */
@Composable
internal fun LazyItemScope.CommunityScansHeader(
    communityScans: State<List<MicroInsuranceScan>>,
    isLoading: State<Boolean>,
    isIndexMissing: State<Boolean>
) {
    // Section header
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Icon in a circle
        Card(
            modifier = Modifier.size(40.dp),
            shape = CircleShape,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f)
            )
        ) {
            // The Card content is a column scope, which supplies the horizontal centring, and the
            // 8 dp top padding is what moves the icon down inside the 40 dp circle.
            Icon(
                Icons.Default.QrCode,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.tertiary,
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp)
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        Text(
            text = "Community Scans",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Show empty state or error
    if (communityScans.value.isEmpty() && !isLoading.value) {
        // This branch is reached only when the list is empty and no load is running, so no empty
        // message shows while a first load is in progress. For example, an empty list with
        // isLoading false and isIndexMissing true gives the configuration message, and with
        // isIndexMissing false it gives the plain empty text.
        EmptyStateItem(
            message = if (isIndexMissing.value) {
                "Cannot load community scans due to a database configuration issue"
            } else {
                "No community scans yet"
            },
            icon = Icons.Default.QrCode
        )
    }
}
