/*
 * Checks the hospital sign-up rules in two ways: the repository's existence check called directly,
 * and the registration form driven through the composed app. The first test seeds one hospital and
 * queries combinations of its email and admin phone. The second submits a form with only
 * mismatched passwords filled in, expects every field error at once, and expects nothing to be
 * written to Hospitals.
 */
package com.fenvimex.anle

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvimex.anle.data.repository.HospitalRepositoryImpl
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The rules hospital sign-up rests on: what counts as already registered, and the form's checks. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp") // Tall enough that no form needs scrolling.
class HospitalRulesTest {
    // Effects resume on the main thread after the repository's IO work, as on a device.
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aHospitalExistsWhenItsEmailOrItsAdminPhoneIsTaken() = runBlocking {
        // Only the id, email and admin phone are seeded, and the existence check works on these
        // alone.
        store().collection("Hospitals").document("H1")
            .set(mapOf("id" to "H1", "email" to "care@city.in", "adminPhone" to "9876500000")).await()
        val repository = HospitalRepositoryImpl(store())
        // A match on the email alone or the admin phone alone is enough; the answer is false only
        // when both differ.
        assertEquals(true, repository.checkHospitalExists("care@city.in", "9000000000").getOrThrow())
        assertEquals(true, repository.checkHospitalExists("new@city.in", "9876500000").getOrThrow())
        assertEquals(false, repository.checkHospitalExists("new@city.in", "9000000000").getOrThrow())
    }

    @Test
    fun signUpFormRefusesMissingFieldsAndUnmatchedPasswords() {
        launchApp()
        rule.waitForText("Register as Hospital")
        rule.onNodeWithText("Register as Hospital").performClick()
        rule.waitForText("Hospital Registration")
        // The passwords differ by one character, so they fail only the match check, while every
        // other field is left empty.
        rule.onNodeWithText("Password").performTextInput("pass123")
        rule.onNodeWithText("Confirm Password").performTextInput("pass124")
        rule.onNodeWithText("Register Hospital").performClick()
        for (error in listOf("Hospital name is required", "Enter a valid email", "Phone number is required",
            "District is required", "Select at least one category", "Passwords do not match")) {
            rule.waitForText(error)
        }
        // A form that fails validation stores nothing.
        assertEquals(0, runBlocking { store().collection("Hospitals").get().await() }.size())
    }
}
