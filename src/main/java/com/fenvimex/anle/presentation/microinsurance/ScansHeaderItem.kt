/*
 * Draws the header of the personal scans section: a QR-code icon in a tinted circle, then a bold
 * title. Below the header it shows an empty-state message when there is nothing to list. All three
 * State parameters are read here, so this item recomposes when the scan list, the loading flag or
 * the missing-index flag changes. The message chosen depends on the missing-index flag.
 */
package com.fenvimex.anle.presentation.microinsurance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.anle.domain.model.MicroInsuranceScan
import com.fenvimex.anle.ui.theme.accentOrange

@Composable
internal fun LazyItemScope.ScansHeaderItem(
    personalScansState: State<List<MicroInsuranceScan>>,
    isLoadingState: State<Boolean>,
    isIndexMissingState: State<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 40dp circular card with a 10% alpha orange fill, holding the icon centered in a
        // full-size Box, so the icon sits on a soft round background.
        Card(
            modifier = Modifier.size(40.dp),
            shape = CircleShape,
            colors = CardDefaults.cardColors(
                containerColor = accentOrange.copy(alpha = 0.1f)
            ),
            content = {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.QrCode,
                        contentDescription = null,
                        tint = accentOrange
                    )
                }
            }
        )
        Spacer(modifier = Modifier.width(12.dp))

        Text(
            text = "Your Scans",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val personalScans = personalScansState.value
    // The empty state appears only when the list is empty and no load is running, so it does not
    // flash during loading. An empty list with loading true shows nothing. An empty list with
    // loading false shows the configuration message if the index flag is true, or the
    // not-yet-scanned message if it is false. A non-empty list never shows it.
    if (personalScans.isEmpty() && !isLoadingState.value) {
        EmptyStateItem(
            if(isIndexMissingState.value){
                "Cannot load your scans due to a database configuration issue"
            }else{
                "You haven't scanned any codes yet"
            },
            Icons.Default.QrCode
        )
    }
}
