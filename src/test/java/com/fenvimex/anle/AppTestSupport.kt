package com.fenvimex.anle

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.fenvimex.anle.util.PasswordHasher
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app as the launcher does: MainActivity, from the splash. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** The store the app reads in this test (new and empty for each test). */
fun store(): FirebaseFirestore = FirebaseFirestore.getInstance()

/** Waits until [text] is shown, letting the app's delays and background work run. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "\"$text\" not shown; the screen shows ${screenTexts()}" }
        mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Every text on the screen, in order. */
fun ComposeTestRule.screenTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun visit(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
        node.children.forEach(::visit)
    }
    visit(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return texts
}

/**
 * Applies snapshot state changes whenever the test waits for the app to idle, as Compose's own
 * manager does on a device. An earlier test in the same JVM can leave that manager stalled
 * (Robolectric drops its queued dispatch when a test ends), and a rule on a standard test dispatcher
 * would then never find the app idle.
 */
class SnapshotChangesRule : ExternalResource() {
    private val applier = object : IdlingResource {
        override fun getName() = "snapshot changes applied"
        override fun isIdleNow() = true.also { Snapshot.sendApplyNotifications() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    override fun before() { IdlingRegistry.getInstance().register(applier) }

    override fun after() { IdlingRegistry.getInstance().unregister(applier) }
}

/** A password is stored as a salted hash that the typed password matches, never as typed. */
fun assertStoredHash(typed: String, stored: String) {
    assertNotEquals(typed, stored)
    assertTrue(PasswordHasher.matches(typed, stored))
    assertFalse(PasswordHasher.matches(typed + "x", stored))
}
