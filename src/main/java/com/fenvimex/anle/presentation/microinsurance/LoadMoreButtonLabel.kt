/*
 * Picks the content of the personal load-more button: a small white spinner while loading,
 * otherwise a white text label. It is a RowScope extension because Button lays out its content in
 * a row.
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
internal fun RowScope.LoadMoreButtonLabel(
    isLoadingMorePersonalState: State<Boolean>,
) {
    // Uses the same helper as LoadMoreButton's enabled flag, so the spinner shows exactly when the
    // button is disabled.
    if (isLoadingMorePersonal(isLoadingMorePersonalState)) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = "Load More Scans",
            color = Color.White,
            fontWeight = FontWeight.Medium
        )
    }
}
