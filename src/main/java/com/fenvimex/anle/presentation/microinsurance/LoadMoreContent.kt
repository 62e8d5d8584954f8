/*
 * Draws the inside of the community load-more button, swapping the label for a small spinner while
 * more scans load.
 */
package com.fenvimex.anle.presentation.microinsurance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LoadMoreContent(isLoadingMoreCommunity: State<Boolean>) {
    // Reading the State here, rather than taking a plain Boolean, makes this content recompose
    // when the flag flips, with the spinner and the text taking turns in the same RowScope slot.
    if (isLoadingMoreCommunity.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = "Load More Community Scans",
            color = Color.White,
            fontWeight = FontWeight.Medium
        )
    }
}
