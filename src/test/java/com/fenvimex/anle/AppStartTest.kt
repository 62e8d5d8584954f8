/*
 * Launches the app with no session stored and waits for onboarding. It then prints every text on
 * the screen and saves a PNG of the whole window.
 */
package com.fenvimex.anle

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: with no stored session the splash leads to onboarding. Prints its texts and saves target/start-screen.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * An empty rule, since the test starts the activity itself through launchApp.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startsAtOnboardingWithoutSession() {
        val scenario = launchApp()
        rule.waitForText("Continue as Patient")
        println("Screen texts: " + rule.screenTexts().joinToString(" | "))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // NATIVE graphics mode makes this draw real pixels; the bitmap takes the decor view's
            // size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, whose target folder must already
            // exist.
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/start-screen.png")
    }
}
