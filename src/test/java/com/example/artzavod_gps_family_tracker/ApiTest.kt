/*
 * Runs the app's network code against the local test API that TestApi starts, covering host
 * failover and stickiness, error mapping, profile and avatar calls, help caching, image loading
 * and the mirrors table. Before each test, TestApi.reset makes every base answer, clears the
 * preferred host and saves the token. Host failures are set only through TestApi.setMode, which
 * asks a base other than the one being changed. Work that passes through the app's dispatchers
 * runs in onIo, which keeps the Robolectric main looper turning while the block runs on IO.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.example.artzavod_gps_family_tracker.feedback.FeedbackImageLoader
import com.example.artzavod_gps_family_tracker.help.HelpCatalog
import com.example.artzavod_gps_family_tracker.network.ApiBaseUrls
import com.example.artzavod_gps_family_tracker.network.ApiException
import com.example.artzavod_gps_family_tracker.network.ApiHostDebugRow
import com.example.artzavod_gps_family_tracker.network.ApiHostRouter
import com.example.artzavod_gps_family_tracker.network.HttpClient
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.ui.components.AvatarResultLoader
import com.example.artzavod_gps_family_tracker.ui.components.avatarMemoryCache
import com.example.artzavod_gps_family_tracker.ui.screens.apiMirrorsTableRefresh
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The API jobs, run from the app's code against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val bases get() = TestApi.bases

    @Before
    fun reset() = TestApi.reset(context)

    /** Runs [block] off the main thread while the main looper keeps turning, as the app's dispatchers need. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun <T> onIo(block: suspend () -> T): T {
        // GlobalScope keeps the job outside any test scope, so this thread is free to poll it.
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        // Idling the main looper in this loop runs whatever the block posts to the main thread.
        // Waiting in await alone would leave that work, and so the block, waiting.
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The job has finished by now, so runBlocking only returns its value or rethrows its
        // failure.
        return runBlocking { job.await() }
    }

    @Test
    fun anOriginThatFailsMovesToAMirrorWhichThenSticks() {
        // The origin answers 502 and the first mirror refuses connections, so the call can succeed
        // only through the second mirror.
        TestApi.setMode(0, "502")
        TestApi.setMode(1, "refuse")
        assertTrue(ProfileRepository.getProfile(TestApi.TOKEN).isSuccess)
        assertEquals(bases[2], ApiHostRouter.preferredBase())
        // Even after the origin recovers, an origin URL's first candidate is still the sticky
        // mirror, and the path is kept.
        TestApi.setMode(0, "ok")
        assertEquals("${bases[2]}/api/profile", ApiBaseUrls.candidates("${ApiBaseUrls.ORIGIN}/api/profile").first())
    }

    @Test
    fun aNotFoundOrAJsonErrorReachesTheCallerWithoutFailover() {
        // The origin answers 404 for an unknown path, and that status reaches the caller as an
        // ApiException.
        val missing = HttpClient.requestJson("${ApiBaseUrls.ORIGIN}/api/nothing", "GET", TestApi.TOKEN, null, "Load failed")
            .exceptionOrNull() as ApiException
        assertEquals(404, missing.httpCode)
        // The origin answered, so it is the sticky host: no mirror was asked.
        assertEquals(bases[0], ApiHostRouter.preferredBase())
        // A 403 with a JSON body keeps the server's message, status and code in the exception.
        val wrong = ProfileRepository.deleteAccount(TestApi.TOKEN, "not-the-password").exceptionOrNull() as ApiException
        assertEquals("Wrong password", wrong.message)
        assertEquals(403, wrong.httpCode)
        assertEquals("wrong_password", wrong.code)
    }

    @Test
    fun theProfileIsReadSavedAndItsLanguageSet() {
        // The saved profile comes back from the same call, so the name and the cleared phone are
        // checked without a second read.
        val saved = ProfileRepository.updateProfile(TestApi.TOKEN, "Mia", "mia@example.com", null, null, null).getOrThrow()
        assertEquals("Mia", saved.name)
        assertNull(saved.phone)
        assertEquals("mia@example.com", ProfileRepository.getProfile(TestApi.TOKEN).getOrThrow().email)
        assertEquals("ru", ProfileRepository.setLanguage(TestApi.TOKEN, "ru").getOrThrow().appLanguage)
        // A token the server does not know gives its 401 message as the failure's message.
        assertEquals("Sign in first", ProfileRepository.getProfile("other").exceptionOrNull()?.message)
    }

    @Test
    fun anUploadedAvatarIsServedCheckedAndCachedThenDeleted() {
        val png = TestApi.png()
        // With the origin refused, the upload goes to a mirror. The returned avatar URL still
        // names the origin, so loading it fails over again.
        TestApi.setMode(0, "refuse")
        val url = ProfileRepository.uploadAvatar(TestApi.TOKEN, png, "image/png").getOrThrow().avatarUrl!!
        val md5 = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        // Each call builds a new loader, and all of them share the md5 and error states checked
        // below.
        val load = {
            AvatarResultLoader(url, mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), md5, error, context, url, TestApi.TOKEN)
        }
        assertNotNull(onIo { load()(GlobalScope) })
        // The md5 state must hold the lowercase hex MD5 of exactly the uploaded bytes.
        assertEquals(MessageDigest.getInstance("MD5").digest(png).joinToString("") { "%02x".format(it) }, md5.value)
        assertNull(error.value)

        // After this, the server answers 404 for the avatar URL, so the later loads cannot come
        // from the network.
        assertNull(ProfileRepository.deleteAvatar(TestApi.TOKEN).getOrThrow().avatarUrl)
        // Gone from the server, the avatar still comes from memory, then from the disk cache.
        assertNotNull(onIo { load()(GlobalScope) })
        // With the memory cache emptied, this load can succeed only from the disk cache.
        avatarMemoryCache.clear()
        assertNotNull(onIo { load()(GlobalScope) })
        assertNull(error.value)
    }

    @Test
    fun helpIsRefreshedThenReadFromTheCacheOnA304() {
        // The first refresh fetches the document and stores it as help-catalog/en.json under
        // filesDir.
        assertEquals("Help from the server (en)", HelpCatalog.refreshFromNetwork(context, "en")!!.intro)
        val cached = File(context.filesDir, "help-catalog/en.json")
        // Editing the stored copy proves that the next result is read from it after the server
        // answers 304.
        cached.writeText(cached.readText().replace("Help from the server", "Cached help"))
        assertEquals("Cached help (en)", HelpCatalog.refreshFromNetwork(context, "en")!!.intro)
    }

    @Test
    fun helpWithoutCacheFallsBackToTheEnglishAssets() {
        // With no cached Russian document, the local load falls back to the English text in the
        // assets.
        assertEquals("Family Tracker shows where the members of your groups are.", HelpCatalog.loadLocal(context, "ru").intro)
    }

    @Test
    fun feedbackImagesAreFetchedWithTheTokenAcrossA502() {
        // The image URL names the origin, which answers 502, so the loader must both send the
        // token and move to a mirror to succeed.
        TestApi.setMode(0, "502")
        val loader = FeedbackImageLoader.create(context, TestApi.TOKEN)
        val request = ImageRequest.Builder(context).data("${ApiBaseUrls.ORIGIN}/files/feedback/shot.png").build()
        val result = onIo { loader.execute(request) }
        // The result serves as the assertion message, so a failure shows what the loader returned.
        assertTrue("$result", result is SuccessResult)
    }

    @Test
    fun theMirrorsTableHasARowForEachBase() {
        val rows = mutableStateOf(emptyList<ApiHostDebugRow>())
        runBlocking { apiMirrorsTableRefresh(rows, mutableStateOf(0L)) }
        // Rows follow the configured bases in order, one per base, and each has a measured
        // average.
        assertEquals(bases, rows.value.map { it.base })
        assertTrue(rows.value.all { it.avgMs != null })
    }
}
