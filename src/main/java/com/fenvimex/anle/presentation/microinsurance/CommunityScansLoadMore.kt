/*
 * Shows the load-more button for community scans only while the view model reports more pages,
 * animating it in and out. It passes the loading flag through so the button can show progress.
 */
package com.fenvimex.anle.presentation.microinsurance

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

/**
 * Load more button component for community scans
 */
@Composable
internal fun LazyItemScope.CommunityScansLoadMore(
    viewModel: MicroInsuranceViewModel
) {
    // The no-argument collectAsState works on StateFlow, so both values start from the flows'
    // current values without a separate initial value.
    val hasMoreCommunityScans = viewModel.hasMoreCommunityScans.collectAsState()
    val isLoadingMoreCommunity = viewModel.isLoadingMoreCommunityScans.collectAsState()
    
    // Load more button
    AnimatedVisibility(
        visible = hasMoreCommunityScans.value,
        enter = fadeIn() + slideInVertically(),
        exit = fadeOut() + slideOutVertically()
    ) {
        CommunityLoadMoreButton(
            viewModel,
            isLoadingMoreCommunity
        )
    }
}
