/*
 * A lazy-list item that turns the view model's more-available and loading-more StateFlows into
 * Compose state. It fades and slides the personal load-more button in while more scans remain and
 * out once none do.
 */
package com.fenvimex.anle.presentation.microinsurance

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState

@Composable
internal fun LazyItemScope.PersonalScansLoadMoreItem(
    viewModel: MicroInsuranceViewModel,
) {
    val hasMorePersonalScansState = viewModel.hasMorePersonalScans.collectAsState()
    val isLoadingMorePersonalState = viewModel.isLoadingMorePersonalScans.collectAsState()
    // This top-level AnimatedVisibility supplies the AnimatedVisibilityScope receiver that
    // LoadMoreButton needs.
    AnimatedVisibility(
        visible = hasMorePersonalScans(hasMorePersonalScansState),
        enter = fadeIn() + slideInVertically(),
        exit = fadeOut() + slideOutVertically()
    ) {
        LoadMoreButton(viewModel, isLoadingMorePersonalState)
    }
}

/**
 * Internal because LoadMoreButton and LoadMoreButtonLabel also call it; reading value during
 * composition makes the caller recompose when the flag changes.
 */
internal fun isLoadingMorePersonal(isLoadingMorePersonalState: State<Boolean>): Boolean {
    return isLoadingMorePersonalState.value
}

private fun hasMorePersonalScans(hasMorePersonalScansState: State<Boolean>): Boolean {
    return hasMorePersonalScansState.value
}
