/*
 * Holds one shared spacing size, lg, equal to 24dp.
 */
package com.fenvimex.anle.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val lg = 24.dp
}
