/*
 * Checks rules that the screens rely on, without drawing them: which map state changes when a
 * member is chosen to follow, how the saved language and currency are applied at start, and how
 * the avatar loader rejects a file whose size or MD5 disagrees with the server's headers. Each
 * test begins with TestApi.reset. The avatar test runs its own small HTTP server so that it can
 * send wrong headers.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.help.HelpCatalog
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.ui.components.AvatarResultLoader
import com.example.artzavod_gps_family_tracker.ui.screens.NO_ID
import com.example.artzavod_gps_family_tracker.ui.screens.selectMemberToFollow
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules under the screens: following a member, the language and currency choice, the avatar checks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun reset() = TestApi.reset(context)

    @Test
    fun followingLeavesHistoryAndTripsWhileALockedMemberOnlyGetsTheHint() = runTest {
        val members = listOf(GroupMember(11, "Anna", null, true, true), GroupMember(12, "Boris", null, false, false))
        val snackbar = SnackbarHostState()
        val followed = mutableStateOf(NO_ID)
        // Every piece of map state starts away from its reset value, so the test can see which
        // ones following changes.
        val history = mutableStateOf(true)
        val trips = mutableStateOf(true)
        val trip = mutableStateOf(2)
        val points = mutableStateOf(listOf(MemberTrackPoint(5, 55.7, 37.6, 0)))
        val centered = mutableStateOf(true)
        val lastPoint = mutableStateOf(5L)
        val armed = mutableStateOf(true)
        fun follow(id: Long) = selectMemberToFollow(
            members, false, "owner hint", "member hint", backgroundScope, mapOf(11L to true, 12L to false), context,
            snackbar, "Premium", followed, history, trips, trip, points, centered, lastPoint, armed, id,
        )

        // Member 12 is locked, so only a snackbar appears, packed as kind, title and text joined
        // by "|". runCurrent lets the backgroundScope coroutine that shows it run, and the follow
        // state stays as it was.
        follow(12)
        runCurrent()
        assertEquals("INFO|Premium|member hint", snackbar.currentSnackbarData?.visuals?.message)
        assertEquals(listOf(NO_ID, true, true, 2), listOf(followed.value, history.value, trips.value, trip.value))

        // Member 11 is followed at once. History and trips switch off, the trip index becomes -1,
        // and the track points, centring, last point id and armed flag are reset.
        follow(11)
        assertEquals(listOf(11L, false, false, -1), listOf(followed.value, history.value, trips.value, trip.value))
        assertEquals(listOf(emptyList<MemberTrackPoint>(), false, NO_ID, false), listOf(points.value, centered.value, lastPoint.value, armed.value))
    }

    @Test
    fun theSavedLanguageAndCurrencyAreWhatTheAppUses() {
        // The choice is saved before onCreate runs again, so the app starts as it would for a
        // returning user with these settings.
        context.getSharedPreferences("app_locale", Context.MODE_PRIVATE).edit().putString("language", "ru").putString("currency", "EUR").commit()
        (context as FamilyTrackerApp).onCreate()
        assertEquals("EUR", AppCurrency.currentCode)
        assertEquals("ru", AppLanguage.wrap(context).resources.configuration.locales[0].language)
        // With no language passed, help is fetched for the applied one, ru.
        assertEquals("Help from the server (ru)", HelpCatalog.refreshFromNetwork(context)!!.intro)
        // A language the app does not offer falls back to English.
        AppLanguage.syncFrameworkLocales(context, "xx")
        assertEquals("en", AppLanguage.currentTag)
        // Clearing the preferences and applying again keeps EUR in AppCurrency from reaching later
        // tests.
        context.getSharedPreferences("app_locale", Context.MODE_PRIVATE).edit().clear().commit()
        AppCurrency.apply(context)
    }

    @Test
    fun anAvatarThatDiffersFromTheServersSizeOrMd5IsRejected() {
        val png = TestApi.png()
        // Port 0 takes a free port.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { ex ->
            val wrongSize = ex.requestURI.path == "/size"
            // Every answer carries the real PNG. /size claims one byte more than it sends, and
            // every path sends an MD5 that is not the PNG's. Because /size expects size_mismatch
            // although its MD5 is also wrong, size is checked first.
            ex.responseHeaders.set("X-File-Size", "${png.size + if (wrongSize) 1 else 0}")
            ex.responseHeaders.set("X-File-Md5", "0123456789abcdef0123456789abcdef")
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            for ((path, expected) in listOf("size" to "size_mismatch", "md5" to "md5_mismatch")) {
                val url = "http://localhost:${server.address.port}/$path"
                val error = mutableStateOf<String?>(null)
                val loader = AvatarResultLoader(url, mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), error, context, url, TestApi.TOKEN)
                // A rejected file gives null and names the failed check in the error state.
                assertNull(runBlocking { loader(this) })
                assertEquals(expected, error.value)
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
