/*
 * Supplies help content as HelpDocument values. Local reads try the on-disk cache, then bundled
 * assets, first for the requested language and then for English. A network refresh fetches the
 * JSON, validates it with the same parser and stores it back into the cache. Cached files live
 * under filesDir, and each language's ETag is kept in shared preferences so a refresh can send a
 * conditional request. Failure paths end in an empty document or null rather than an exception.
 */
package com.example.artzavod_gps_family_tracker.help

import android.content.Context
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.network.ApiBaseUrls
import com.example.artzavod_gps_family_tracker.network.HttpClient
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Справка из API (кэш → assets → сеть).
 */
object HelpCatalog {
    private const val PREFS = "help_catalog"
    private const val CACHE_DIR = "help-catalog"
    private const val ETAG_PREFIX = "etag_"

    /**
     * Each lookup that returns null falls through to the next; if none finds text, or the first
     * text found fails parsing, an empty document with no topics is returned, so unparsable cache
     * is not skipped in favour of assets.
     */
    fun loadLocal(context: Context, languageTag: String = AppLanguage.currentTag): HelpDocument {
        val raw =
            readCache(context, languageTag)
                ?: readAssets(context, languageTag)
                ?: readCache(context, "en")
                ?: readAssets(context, "en")
                ?: return HelpDocument("", emptyList())
        return parse(raw) ?: HelpDocument("", emptyList())
    }

    fun load(context: Context, languageTag: String = AppLanguage.currentTag): HelpDocument =
        loadLocal(context, languageTag)

    fun refreshFromNetwork(context: Context, languageTag: String = AppLanguage.currentTag): HelpDocument? {
        // Unknown tags collapse to "en", so the URL, cache file and ETag key all use a listed tag;
        // an unlisted tag fetches and stores English.
        val tag = AppLanguage.options.find { it.tag == languageTag }?.tag ?: "en"
        val url = "${ApiBaseUrls.ORIGIN}/api/help/$tag"
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val etagKey = "$ETAG_PREFIX$tag"
        val etag = prefs.getString(etagKey, null)

        return try {
            HttpClient.withFailover(url) { target ->
                val conn = URL(target).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 3000
                    conn.readTimeout = 8000
                    conn.setRequestProperty("Accept", "application/json")
                    HttpClient.applyApiHostHeader(conn, target)
                    if (!etag.isNullOrBlank()) {
                        conn.setRequestProperty("If-None-Match", etag)
                    }
                    if (!HttpClient.PROXY_HOST_HEADER.isNullOrBlank()) {
                        conn.setRequestProperty("Host", HttpClient.PROXY_HOST_HEADER)
                    }
                    val code = conn.responseCode
                    // 304 means the cached copy is current, so it is read back through loadLocal
                    // instead of downloading.
                    if (code == 304) return@withFailover loadLocal(context, tag)
                    if (code !in 200..299) {
                        // Gateway statuses throw ConnectException so they reach withFailover as
                        // connection failures; other non-2xx codes give null.
                        if (ApiBaseUrls.isGatewayStatus(code)) throw ConnectException("HTTP $code")
                        return@withFailover null
                    }
                    val body =
                        conn.inputStream.bufferedReader().use { it.readText() }
                    // The body is cached and its ETag saved only after parsing succeeds, so a
                    // malformed response never replaces a good cache.
                    val doc = parse(body) ?: return@withFailover null
                    writeCache(context, tag, body)
                    conn.getHeaderField("ETag")?.takeIf { it.isNotBlank() }
                        ?.let { prefs.edit().putString(etagKey, it).apply() }
                    doc
                } finally {
                    conn.disconnect()
                }
            }
        } catch (_: Exception) {
            // Any exception escaping the failover, including a rethrown gateway error, makes the
            // refresh report null.
            null
        }
    }

    private fun parse(json: String): HelpDocument? {
        return try {
            val obj = JSONObject(json)
            // A document without a non-empty topics array counts as invalid, which also makes
            // loadLocal return an empty document.
            val topics = obj.optJSONArray("topics") ?: return null
            if (topics.length() == 0) return null
            HelpDocument(
                intro = obj.optString("intro"),
                topics =
                    (0 until topics.length()).map { i ->
                        val t = topics.getJSONObject(i)
                        // A missing paragraphs array, id or title throws and rejects the whole
                        // document, while shots are optional.
                        val paras = t.getJSONArray("paragraphs")
                        HelpTopic(
                            id = t.getString("id"),
                            title = t.getString("title"),
                            paragraphs = (0 until paras.length()).map { j -> paras.getString(j) },
                            shots = parseShots(t.optJSONArray("shots")),
                        )
                    },
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun parseShots(array: JSONArray?): List<String> {
        if (array == null || array.length() == 0) return emptyList()
        return (0 until array.length())
            .mapNotNull { i -> array.optString(i)?.trim()?.takeIf { it.startsWith("http://") || it.startsWith("https://") } }
    }

    private fun cacheFile(context: Context, languageTag: String): File {
        // Also runs for reads, so the cache directory is created on the first lookup even when
        // nothing is written.
        val dir = File(context.applicationContext.filesDir, CACHE_DIR).apply { if (!exists()) mkdirs() }
        return File(dir, "$languageTag.json")
    }

    private fun readCache(context: Context, languageTag: String): String? =
        cacheFile(context, languageTag).takeIf { it.isFile }?.let {
            try {
                it.readText()
            } catch (_: Exception) {
                null
            }
        }

    private fun writeCache(context: Context, languageTag: String, json: String) {
        try {
            cacheFile(context, languageTag).writeText(json)
        } catch (_: Exception) {
        }
    }

    private fun readAssets(context: Context, languageTag: String): String? =
        try {
            context.assets.open("help/$languageTag.json").bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
}
