/*
 * Renders the micro-insurance destination by passing the current user to MicroInsuranceScreen and
 * turning its scan and back callbacks into navigation calls.
 */
package com.fenvimex.anle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.presentation.microinsurance.MicroInsuranceScreen

/**
 * currentUser.value is read during composition, so setting a new value recomposes the screen; the
 * user passed on may be null.
 */
class MicroInsuranceContent(
    private val navController: NavHostController,
    private val currentUser: MutableState<User?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // onScan pushes the micro_insurance_scan route on top of this entry, while onBack pops
        // this entry off the stack.
        MicroInsuranceScreen(
            user = currentUser.value,
            onScan = {
                navController.navigate("micro_insurance_scan")
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
