/*
 * Loads an avatar bitmap for a cache key, trying an in-memory bitmap first, then a file in the app
 * cache's avatars directory, then an HTTP download. invoke works under a shared mutex to pick one
 * of three paths: reuse a cached bitmap, join a pending Deferred for the same key, or start
 * downloadOnce. Afterwards it drops the pending entry and keeps any bitmap in memory. downloadOnce
 * streams the response into a temp file, checks it against the size and MD5 the server reports,
 * decodes it, then moves it into the disk cache and records metadata. Status and diagnostics reach
 * the caller only through the MutableState values passed in.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.artzavod_gps_family_tracker.network.ApiBaseUrls
import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import com.example.artzavod_gps_family_tracker.network.HttpClient
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock

/**
 * The MutableState parameters are outputs that this class writes as it works. cacheKey keys the
 * memory, metadata and in-flight maps, and its hash names the disk file.
 */
internal class AvatarResultLoader(
    private val cacheKey: String,
    private val lastHttpCode: MutableState<Int?>,
    private val contentLength: MutableState<Long?>,
    private val finalFileSize: MutableState<Long?>,
    private val serverLength: MutableState<Long?>,
    private val serverMd5: MutableState<String?>,
    private val loadError: MutableState<String?>,
    private val context: Context,
    private val requestUrl: String,
    private val authToken: String?
) {
    /**
     * Suspends until a bitmap or null is ready. A caller that arrives while a download for the
     * same key is registered awaits that same Deferred instead of starting a second request.
     */
    suspend operator fun invoke(scope: CoroutineScope): ImageBitmap? {
        // Serve from memory cache, join a running download for the same key, or start a new one.
        val deferred = avatarDownloadMutex.withLock {
            avatarMemoryCache[cacheKey]?.let { cached ->
                avatarMetaCache[cacheKey]?.let { meta ->
                    lastHttpCode.value = meta.http
                    contentLength.value = meta.len
                    finalFileSize.value = meta.file
                    serverLength.value = meta.serverLen
                    serverMd5.value = meta.serverMd5
                }
                loadError.value = null
                // Wrapping the cached bitmap in a Deferred lets all three branches share the await
                // below.
                scope.async { cached }
            } ?: avatarInFlight[cacheKey] ?: scope.async {
                // The new Deferred is registered in avatarInFlight inside the same lock that
                // checked for it, so a concurrent caller cannot miss it.
                downloadOnce(
                    context = context,
                    cacheKey = cacheKey,
                    requestUrl = requestUrl,
                    scope = scope,
                    lastHttpCode = lastHttpCode,
                    contentLength = contentLength,
                    finalFileSize = finalFileSize,
                    serverLength = serverLength,
                    serverMd5 = serverMd5,
                    loadError = loadError,
                    authToken = authToken
                )
            }.also { avatarInFlight[cacheKey] = it }
        }
        // Awaiting outside the lock keeps other keys from being blocked while this download runs.
        val result = deferred.await()
        avatarDownloadMutex.withLock {
            // Every caller that awaited runs this cleanup. A null result is not stored, so a later
            // call tries again.
            avatarInFlight.remove(cacheKey)
            result?.let { avatarMemoryCache[cacheKey] = it }
        }
        return result
    }

    /**
     * Returns null on failure. Most failure paths set loadError, but a non-2xx response leaves
     * loadError untouched and only lastHttpCode shows the status.
     */
    private suspend fun downloadOnce(
        context: Context,
        cacheKey: String,
        requestUrl: String,
        scope: CoroutineScope,
        lastHttpCode: MutableState<Int?>,
        contentLength: MutableState<Long?>,
        finalFileSize: MutableState<Long?>,
        serverLength: MutableState<Long?>,
        serverMd5: MutableState<String?>,
        loadError: MutableState<String?>,
        authToken: String?
    ): ImageBitmap? {
        try {
            var expectedLen: Long? = null
            var downloaded = 0L
            val dir = File(context.cacheDir, "avatars").apply { mkdirs() }
            // The disk file name comes from the hash of the key rather than from the key itself.
            val key = md5String(cacheKey)
            val cacheFile = File(dir, "$key.img")
            // An empty file counts as a miss. A file that fails to decode is deleted and then
            // downloaded again.
            if (cacheFile.exists() && cacheFile.length() > 0L) {
                val cachedBitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
                if (cachedBitmap != null) {
                    finalFileSize.value = cacheFile.length()
                    // A disk hit makes no request but reports 200 and the file's own length.
                    // serverLength and serverMd5 keep whatever values they already held.
                    lastHttpCode.value = 200
                    contentLength.value = cacheFile.length()
                    avatarDownloadMutex.withLock {
                        avatarMetaCache[cacheKey] = AvatarMeta(
                            http = lastHttpCode.value,
                            len = contentLength.value,
                            file = finalFileSize.value,
                            serverLen = serverLength.value,
                            serverMd5 = serverMd5.value
                        )
                    }
                    return cachedBitmap.asImageBitmap()
                }
                cacheFile.delete()
            }
            // The temp file is created in the same directory as the cache file, so the final
            // renameTo moves it within one directory.
            val tmp = File.createTempFile("avatar_", ".tmp", dir)
            val ok = try {
                // The block gets the URL from withFailover. It returns true only after the whole
                // body is copied and throws ConnectException for gateway statuses.
                HttpClient.withFailover(requestUrl) { finalUrl ->
                    val conn = (URL(finalUrl).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        setRequestProperty("Accept", "*/*")
                        // Asking for an uncompressed body keeps the byte count comparable with
                        // X-File-Size. The gzip and deflate branches below still handle a server
                        // that compresses anyway.
                        setRequestProperty("Accept-Encoding", "identity")
                        setRequestProperty("Connection", "keep-alive")
                        setRequestProperty("User-Agent", AppUserAgent.value)
                        HttpClient.applyApiHostHeader(this, finalUrl)
                        if (!authToken.isNullOrBlank()) {
                            setRequestProperty("Authorization", "Bearer $authToken")
                        }
                        connectTimeout = 3_000
                        readTimeout = 15_000
                        doInput = true
                        useCaches = false
                    }
                    try {
                        lastHttpCode.value = conn.responseCode
                        if (ApiBaseUrls.isGatewayStatus(lastHttpCode.value ?: 0)) {
                            throw ConnectException("HTTP ${lastHttpCode.value}")
                        }
                        val headerLen = conn.getHeaderField("X-File-Size")?.toLongOrNull()
                        val md5Header = conn.getHeaderField("X-File-Md5")?.takeIf { it.isNotBlank() }
                        serverLength.value = headerLen
                        serverMd5.value = md5Header
                        // Prefers X-File-Size and falls back to a positive Content-Length. For
                        // example, with no header and Content-Length -1, expectedLen is null and
                        // the check before decoding is skipped.
                        expectedLen = headerLen
                            ?: conn.contentLengthLong.takeIf { it > 0L }
                        contentLength.value = expectedLen
                        val code = conn.responseCode
                        // Returning false instead of throwing makes the caller return null at the
                        // ok check.
                        if (code !in 200..299) return@withFailover false
                        val enc = conn.getHeaderField("Content-Encoding")?.lowercase(Locale.ROOT)
                        var inStream: InputStream = conn.inputStream
                        if (enc == "gzip") inStream = GZIPInputStream(inStream)
                        else if (enc == "deflate") inStream = InflaterInputStream(inStream)
                        // Content-Length counts the compressed bytes, so a decoded body is checked
                        // against X-File-Size alone.
                        if (enc == "gzip" || enc == "deflate") expectedLen = headerLen
                        // use closes both streams even if a read throws. downloaded counts the
                        // bytes written after any decompression.
                        inStream.use { input ->
                            FileOutputStream(tmp, false).use { out ->
                                val buf = ByteArray(8 * 1024)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n == -1) break
                                    out.write(buf, 0, n)
                                    downloaded += n
                                }
                            }
                        }
                        true
                    } finally {
                        conn.disconnect()
                    }
                }
            } catch (_: Exception) {
                // Reports the bytes counted so far and falls back to the temp file's size when
                // none were counted.
                finalFileSize.value = downloaded.takeIf { d -> d > 0L } ?: tmp.length()
                loadError.value = "read_failed"
                tmp.delete()
                return null
            }
            if (!ok) {
                tmp.delete()
                return null
            }

            finalFileSize.value = tmp.length()
            downloaded = finalFileSize.value ?: 0L

            // Verify the downloaded file against the size and checksum reported by the server.
            if (serverLength.value != null && finalFileSize.value != serverLength.value) {
                loadError.value = "size_mismatch"
                tmp.delete()
                return null
            }

            // The comparison ignores case. A null hash from md5File counts as a mismatch.
            if (!serverMd5.value.isNullOrBlank()) {
                val md5 = md5File(tmp)
                if (md5 == null || !md5.equals(serverMd5.value, true)) {
                    loadError.value = "md5_mismatch"
                    tmp.delete()
                    return null
                }
            }

            // Without X-File-Size this is the only length check, made against the Content-Length
            // of an uncompressed body. For example, Content-Length 5000 with 4096 bytes written
            // gives read_failed.
            if (expectedLen != null && finalFileSize.value != expectedLen) {
                loadError.value = "read_failed"
                tmp.delete()
                return null
            }

            val bmp = BitmapFactory.decodeFile(tmp.absolutePath) ?: run {
                loadError.value = "decode_failed"
                tmp.delete()
                return null
            }

            // After the move, finalFileSize is read from the cache file, not the temp file.
            if (cacheFile.exists()) cacheFile.delete()
            tmp.renameTo(cacheFile)
            finalFileSize.value = cacheFile.length()

            avatarDownloadMutex.withLock {
                avatarMetaCache[cacheKey] = AvatarMeta(
                    http = lastHttpCode.value,
                    len = contentLength.value,
                    file = finalFileSize.value,
                    serverLen = serverLength.value,
                    serverMd5 = serverMd5.value
                )
            }

            return bmp.asImageBitmap()
        } catch (_: Exception) {
            loadError.value = "read_failed"
            return null
        }
    }
}
