/*
 * Builds the hospital profile destination around the shared currentHospital state, which is both
 * what the screen shows and what the save handlers replace. On entry a LaunchedEffect refreshes
 * that state from the stored document. Profile saves write the edited object, and password changes
 * re-read the document afterwards. Every outcome lands in one message state that each later result
 * overwrites.
 */
package com.fenvimex.anle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenvimex.anle.domain.model.HospitalRegistration
import com.fenvimex.anle.domain.repository.HospitalRepository
import com.fenvimex.anle.presentation.hospital.HospitalProfileScreen
import kotlinx.coroutines.launch

/**
 * Shows the signed-in hospital and saves its profile or password. The stored document is read
 * first, because updateHospitalProfile writes the whole document.
 */
class HospitalProfileDestination(
    private val hospitalRepository: HospitalRepository,
    private val navController: NavHostController,
    private val currentHospital: MutableState<HospitalRegistration?>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no signed-in hospital nothing is composed at all, so this route shows an empty
        // screen.
        val hospital = currentHospital.value ?: return
        val message = remember { mutableStateOf<String?>(null) }
        val coroutineScope = rememberCoroutineScope()

        // Keyed on the id: writing the refreshed object back keeps the same id, so the effect does
        // not run again. A failed read is dropped and the current value stays.
        LaunchedEffect(hospital.id) {
            hospitalRepository.getHospitalById(hospital.id).getOrNull()?.let {
                currentHospital.value = it.copy(id = hospital.id)
            }
        }

        HospitalProfileScreen(
            hospital = hospital,
            message = message.value,
            onSaveProfile = { updated ->
                coroutineScope.launch {
                    // The object sent is the one the screen built; on success it becomes
                    // currentHospital as is, without a re-read.
                    hospitalRepository.updateHospitalProfile(updated).fold(
                        onSuccess = {
                            currentHospital.value = updated
                            message.value = "Profile updated"
                        },
                        onFailure = { message.value = "Could not update profile: ${it.message}" }
                    )
                }
            },
            onUpdatePassword = { newPassword ->
                coroutineScope.launch {
                    // If the follow-up read fails, the old value stays but the message still
                    // reports success.
                    hospitalRepository.updateHospitalPassword(hospital.id, newPassword).fold(
                        onSuccess = {
                            // The stored document, with the hash the repository saved, so a later save writes that hash back.
                            hospitalRepository.getHospitalById(hospital.id).getOrNull()?.let { currentHospital.value = it.copy(id = hospital.id) }
                            message.value = "Password updated"
                        },
                        onFailure = { message.value = "Could not update password: ${it.message}" }
                    )
                }
            },
            onBack = { navController.popBackStack() }
        )
    }
}
