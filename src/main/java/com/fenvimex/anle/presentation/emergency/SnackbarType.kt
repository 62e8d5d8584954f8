package com.fenvimex.anle.presentation.emergency

// Enum for Snackbar types
enum class SnackbarType {
    /**
     * Adding a constant breaks any exhaustive when expression over this enum.
     */
    SUCCESS, ERROR, INFO
}
