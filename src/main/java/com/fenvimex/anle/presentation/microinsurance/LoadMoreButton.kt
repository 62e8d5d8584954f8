/*
 * Renders two full-width load-more buttons that ask the view model for the next page of personal
 * or community scans. Each button is disabled while its loading state is true, so taps are ignored
 * until the current load ends. Its label is drawn by a separate composable that reads that same
 * state. Both are extensions on AnimatedVisibilityScope, so they can only be called inside an
 * AnimatedVisibility content block.
 */
package com.fenvimex.anle.presentation.microinsurance

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenvimex.anle.ui.theme.accentOrange

@Composable
internal fun AnimatedVisibilityScope.LoadMoreButton(
    viewModel: MicroInsuranceViewModel,
    isLoadingMorePersonalState: State<Boolean>,
) {
    // Kept across recompositions and rebuilt only when the view model changes, so Button gets the
    // same onClick instance each time.
    val onClick = remember(viewModel) { { viewModel.loadMorePersonalScans() } }
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        enabled = !isLoadingMorePersonal(isLoadingMorePersonalState),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = accentOrange.copy(alpha = 0.8f)
        ),
        content = {
            LoadMoreButtonLabel(isLoadingMorePersonalState)
        }
    )
}

/**
 * Same layout as LoadMoreButton but tinted with the theme's tertiary color, and its onClick lambda
 * is created anew on each recomposition.
 */
@Composable
internal fun AnimatedVisibilityScope.CommunityLoadMoreButton(
    viewModel: MicroInsuranceViewModel,
    isLoadingMoreCommunity: State<Boolean>
) {
    // Load more button
    Button(
        onClick = { viewModel.loadMoreCommunityScans() },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        enabled = !isLoadingMoreCommunity.value,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f)
        ),
        content = {
            LoadMoreContent(
                isLoadingMoreCommunity
            )
        }
    )
}
