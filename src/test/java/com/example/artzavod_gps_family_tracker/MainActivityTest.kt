/*
 * Drives the real MainActivity through Compose UI tests against the shared test API, covering the
 * group list, the Premium hint for locked groups and members, creating and joining groups, and
 * downloading an update with a retry on the next host. The rule chain resets the host modes and
 * saved token before the compose rule launches the activity, so every test starts signed in with
 * every base answering. Server data is not reset, so a group joined or created in one test stays
 * for later ones in the same run. Screens that wait on network answers are awaited with
 * waitForText, and snackbars are timed out with settleSnackbar before a test ends.
 */
package com.example.artzavod_gps_family_tracker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.app.DownloadManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The screen jobs through MainActivity as the app starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    // The app's coroutines resume on the test's main thread, as they would on the device's.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    /**
     * The reset runs before the compose rule starts the activity. The other order would launch it
     * with the token and host modes that the previous test left.
     */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                TestApi.reset(ApplicationProvider.getApplicationContext())
                base.evaluate()
            }
        }
    }.around(compose)

    /**
     * Polls for up to 10 s for any node containing the text, since the answers come from
     * asynchronous network calls.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The map's menu button is the one clickable with neither text nor description. */
    private fun openMenu() =
        compose.onNode(hasClickAction() and SemanticsMatcher("unlabelled") { SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config }).performClick()

    /** Lets a shown snackbar time out, so that the next test's activity starts idle. */
    private fun settleSnackbar() = compose.mainClock.advanceTimeBy(10_000)

    /** Also the README's start run: it leaves the first screen in target/first-screen.png. */
    @Test
    fun groupsFromTheServerAreShown() {
        waitForText("Family")
        compose.onNodeWithText("Work", substring = true).assertExists()
        // Draws the window's decor view into a bitmap and writes it as a PNG, relative to the
        // working directory.
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun lockedGroupShowsThePremiumHint() {
        waitForText("Work")
        // Opening the locked group shows the hint with a Premium title instead of the group.
        compose.onNodeWithText("Work", substring = true).performClick()
        waitForText("The group owner needs Premium for you to view this group.")
        compose.onNodeWithText("Premium").assertExists()
        settleSnackbar()
        // The groups list from the map's menu shows it too, as a title and a text, not the packed "INFO|title|text".
        compose.onNodeWithText("Family", substring = true).performClick()
        openMenu()
        compose.onNodeWithText("Groups").performClick()
        compose.onNodeWithText("Work", substring = true).performClick()
        waitForText("The group owner needs Premium for you to view this group.")
        compose.onNodeWithText("The group owner needs Premium for you to view this group.").assertExists()
        settleSnackbar()
    }

    @Test
    fun createChecksTheNameThenAddsTheGroup() {
        waitForText("Family")
        compose.onNodeWithText("Create group").performClick()
        compose.onNodeWithText("Group name").performClick()
        // Leaving the field is what shows its errors.
        compose.runOnUiThread { ShadowDialog.getLatestDialog().currentFocus?.clearFocus() }
        compose.onNodeWithText("Enter a group name").assertExists()
        // The clash with the listed "Family" shows up while typing, before any request, so the
        // duplicate check ignores case.
        compose.onNodeWithText("Group name").performTextInput("family")
        compose.onNodeWithText("A group with this name already exists").assertExists()
        // performTextInput appends, so the name becomes "family trip".
        compose.onNodeWithText("Group name").performTextInput(" trip")
        compose.onNodeWithText("Create").performClick()
        waitForText("family trip")
    }

    @Test
    fun joinShowsTheServersMessageAsItIsThenNormalizesTheCodeAndJoins() {
        waitForText("Family")
        compose.onNodeWithText("Join group").performClick()
        // The unknown code's error is the server's message, shown unchanged.
        compose.onNodeWithText("Invite code").performTextInput("zz99zz")
        compose.onNodeWithText("Join").performClick()
        waitForText("No group has this code")
        // Lower case, a dash and a space are typed, and the join still finds the group.
        compose.onNodeWithText("Invite code").performTextInput("ab-12 cd")
        compose.onNodeWithText("Join").performClick()
        waitForText("Hiking club")
        settleSnackbar()
    }

    @Test
    fun tappingAMemberFollowsItAndALockedOneShowsTheHint() {
        waitForText("Family")
        compose.onNodeWithText("Family", substring = true).performClick()
        // Members appear as one-letter labels. Tapping the first one follows it, shown by the
        // arrow label.
        waitForText("A")
        compose.onNodeWithText("A").performClick()
        waitForText("→ Anna")
        // Tapping the locked member shows the hint and keeps the current follow.
        compose.onNodeWithText("B").performClick()
        waitForText("Upgrade to Premium to view this group.")
        compose.onNodeWithText("→ Anna").assertExists()
        settleSnackbar()
    }

    @Test
    fun updateDownloadsTheReleaseAndAFailedDownloadIsRetriedFromTheNextHost() {
        waitForText("Family")
        compose.onNodeWithText("Family", substring = true).performClick()
        openMenu()
        compose.onNodeWithText("Updates").performClick()
        waitForText("1.1.0")
        compose.onNodeWithText("Update").performClick()
        // The shadow DownloadManager holds requests by id. Ids 0 to 9 are scanned, which covers
        // the two this test expects.
        val downloads = shadowOf(compose.activity.getSystemService(DownloadManager::class.java))
        fun requests() = (0L..9L).mapNotNull { downloads.getRequest(it) }.map { shadowOf(it) }
        compose.waitUntil(10_000) { requests().size == 1 }
        // The first download uses the release's URL on the origin.
        assertEquals("${TestApi.bases[0]}/files/app-1.1.0.apk", requests()[0].uri.toString())
        // Marking it failed makes the app enqueue the same path on the next base in the pool, the
        // first mirror.
        requests()[0].status = DownloadManager.STATUS_FAILED
        compose.waitUntil(10_000) { requests().size == 2 }
        assertEquals("${TestApi.bases[1]}/files/app-1.1.0.apk", requests()[1].uri.toString())
        requests()[1].status = DownloadManager.STATUS_SUCCESSFUL
    }
}
