/*
 * Writes a non-empty hospital list and the last request's name, phone, disease and address into
 * the current back stack entry's saved state handle under the cached_ keys.
 */
package com.fenvimex.anle

import androidx.navigation.NavHostController

import com.fenvimex.anle.domain.model.Hospital

fun cacheHospitals(
    hospitals: List<Hospital>,
    navController: NavHostController,
    lastRequestName: String,
    lastRequestNumber: String,
    lastRequestDisease: String,
    lastRequestAddress: String
) {
    // An empty list writes nothing, so values cached by an earlier call stay in place; with no
    // current entry the safe calls also skip every write.
    if (hospitals.isNotEmpty()) {
        navController.currentBackStackEntry?.savedStateHandle?.set("cached_hospitals", hospitals)
        navController.currentBackStackEntry?.savedStateHandle?.set("cached_name", lastRequestName)
        navController.currentBackStackEntry?.savedStateHandle?.set("cached_phone", lastRequestNumber)
        navController.currentBackStackEntry?.savedStateHandle?.set("cached_disease", lastRequestDisease)
        navController.currentBackStackEntry?.savedStateHandle?.set("cached_address", lastRequestAddress)
    }
}
