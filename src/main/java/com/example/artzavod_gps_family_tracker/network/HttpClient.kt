/*
 * Sends JSON requests over HttpURLConnection and tries each API base from ApiBaseUrls.candidates
 * in order, moving to the next only when ApiBaseUrls.isNetworkFailover accepts the error.
 * requestJson and withFailover both call ApiHostRouter.beginAttempt once, then markResult once per
 * base tried. requestJsonOnce opens a connection through openConnection, which stamps the shared
 * headers. It writes any body, reads the status and text, and turns failures into Result.failure.
 * init should run before the first request so that the X-Android-Id header can be added.
 */
package com.example.artzavod_gps_family_tracker.network

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.time.ZoneId
import org.json.JSONObject

object HttpClient {

    /**
     * Used by openConnection only when callers keep the default connect (3 s) and read (10 s)
     * timeouts.
     */
    private const val CONNECT_TIMEOUT_MS = 3_000
    private const val READ_TIMEOUT_MS = 10_000

    /** Optional Host header override; empty means none is sent. */
    internal const val PROXY_HOST_HEADER = ""

    /**
     * Volatile so that an ID stored by init on one thread is seen by request threads.
     */
    @Volatile
    private var androidId: String = ""

    /** Install / Android ID — adds X-Android-Id header. */
    fun init(context: Context) {
        // Only the first non-empty ID is kept. If the lookup gave null, orEmpty leaves this empty,
        // so a later call looks it up again.
        if (androidId.isNotEmpty()) return
        androidId = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty()
    }

    /**
     * Run [block] for each API base candidate. Moves to the next one only on network failover errors.
     */
    fun <T> withFailover(url: String, block: (String) -> T): T {
        // If bases is empty the loop never runs, and the method throws the "No API hosts"
        // IOException below.
        val bases = ApiBaseUrls.candidates(url, ApiBaseUrls.ORIGIN)
        ApiHostRouter.beginAttempt()
        var last: Exception? = null
        for ((i, base) in bases.withIndex()) {
            val started = System.currentTimeMillis()
            try {
                val result = block(base)
                ApiHostRouter.markResult(base, ok = true, latencyMs = System.currentTimeMillis() - started)
                return result
            } catch (e: Exception) {
                last = e
                val retry = ApiBaseUrls.isNetworkFailover(e)
                // An exception that is not a failover error still marks the base ok, because the
                // host answered. For example, with three bases and a failover error on the first,
                // that base is marked not ok and the second is tried; if the second succeeds, its
                // result is returned.
                ApiHostRouter.markResult(base, ok = !retry, latencyMs = System.currentTimeMillis() - started)
                // Non-failover errors, and any error from the last base, are rethrown at once, so
                // the caller sees the original exception.
                if (i == bases.lastIndex || !retry) {
                    throw e
                }
                Log.w(TAG, "Failover after ${e.javaClass.simpleName} from $base")
            }
        }
        throw last ?: IOException("No API hosts")
    }

    /** Sends the target API host of [url] in the X-App-Api-Host header. */
    fun applyApiHostHeader(connection: HttpURLConnection, url: String) {
        // Without a non-blank host the header is left out.
        val targetHost = ApiBaseUrls.hostOf(url)?.takeIf { it.isNotBlank() } ?: return
        try {
            connection.setRequestProperty("X-App-Api-Host", targetHost)
        } catch (e: Exception) {
        }
    }

    fun requestJson(
        url: String,
        method: String,
        token: String? = null,
        payload: JSONObject? = null,
        errorPrefix: String,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): Result<String> {
        Log.d(TAG, "Request: $method $url")
        payload?.let { Log.d(TAG, "Body: $it") }

        // Works like withFailover but on Result values. fold is inline, so each return inside its
        // lambdas leaves requestJson itself.
        val bases = ApiBaseUrls.candidates(url, ApiBaseUrls.ORIGIN)
        ApiHostRouter.beginAttempt()
        var lastFailure: Result<String>? = null
        for ((i, base) in bases.withIndex()) {
            val started = System.currentTimeMillis()
            val result = requestJsonOnce(base, method, token, payload, errorPrefix, connectTimeoutMs, readTimeoutMs)
            val latency = System.currentTimeMillis() - started
            result.fold(
                onSuccess = {
                    ApiHostRouter.markResult(base, ok = true, latencyMs = latency)
                    return result
                },
                onFailure = { e ->
                    val retry = ApiBaseUrls.isNetworkFailover(e)
                    ApiHostRouter.markResult(base, ok = !retry, latencyMs = latency)
                    lastFailure = result
                    if (i == bases.lastIndex || !retry) return result
                    Log.w(TAG, "Failover after ${e.javaClass.simpleName} from $base")
                }
            )
        }
        return lastFailure ?: Result.failure(IllegalStateException("No API hosts"))
    }

    /** Single GET round-trip latency for host probing (success or HTTP error both measure RTT). */
    fun measureHost(base: String): Long {
        val url = "${base.trimEnd('/')}/api/help/en"
        val started = System.currentTimeMillis()
        // The result is ignored: an HTTP error or an exception still ends the round trip, so the
        // elapsed time still counts.
        requestJsonOnce(url, method = "GET", token = null, body = null, errorPrefix = "mirror")
        // coerceAtLeast guards against a wall clock that moves backwards during the call.
        return (System.currentTimeMillis() - started).coerceAtLeast(0L)
    }

    private fun requestJsonOnce(
        url: String,
        method: String,
        token: String?,
        body: JSONObject?,
        errorPrefix: String,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): Result<String> {
        return try {
            // Any exception from connecting, writing or reading is caught below and wrapped in an
            // IllegalStateException. Its message comes from mapNetworkError and the original
            // exception is kept as the cause.
            val connection = openConnection(url, method, token, connectTimeoutMs, readTimeoutMs)
            try {
                // Writing the body is what opens the connection. doOutput has been set in
                // openConnection for every method except GET and HEAD.
                body?.let {
                    connection.outputStream.use { out ->
                        out.write(it.toString().toByteArray(Charsets.UTF_8))
                    }
                }

                val responseCode = connection.responseCode
                Log.d(TAG, "Response code: $responseCode for $method $url")

                val responseText = readResponse(connection, responseCode)

                if (responseCode in 200..299) {
                    Log.d(TAG, "Success: $method $url")
                    Result.success(responseText)
                } else {
                    // A non-2xx status becomes an ApiException failure, not an exception, so the
                    // caller can read httpCode and the server's code fields.
                    val error = parseApiError(responseText, responseCode, errorPrefix)
                    Log.e(TAG, "Error $responseCode: ${error.message}")
                    Result.failure(error)
                }
            } finally {
                // Runs after the response has been fully read, on both success and error.
                connection.disconnect()
            }
        } catch (error: Exception) {
            Log.e(TAG, "Exception: ${error.javaClass.simpleName} - ${error.message}", error)
            Result.failure(IllegalStateException(mapNetworkError(error), error))
        }
    }

    private fun openConnection(
        url: String,
        method: String,
        token: String?,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): HttpURLConnection {
        // No network traffic happens here. Headers and timeouts must all be set before
        // requestJsonOnce first touches outputStream or responseCode.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", AppUserAgent.value)
        // Each optional header goes through this helper, so a rejected property does not stop the
        // others from being set.
        fun setIfSupported(name: String, value: String) {
            try {
                connection.setRequestProperty(name, value)
            } catch (e: Exception) {
            }
        }

        setIfSupported("X-App-Version", "0.4.1096")
        setIfSupported("X-App-Language", AppLanguage.currentTag)
        setIfSupported("X-App-Currency", AppCurrency.currentCode)
        setIfSupported("X-Timezone", ZoneId.systemDefault().id)
        setIfSupported("X-Device-Model", deviceModel)
        setIfSupported("X-Os-Version", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        applyApiHostHeader(connection, url)
        if (androidId.isNotBlank()) {
            setIfSupported("X-Android-Id", androidId)
        }
        PROXY_HOST_HEADER
            .takeIf { it.isNotBlank() }
            ?.let { setIfSupported("Host", it) }
        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        if (method != "GET" && method != "HEAD") {
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
        }
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        return connection
    }

    private fun readResponse(connection: HttpURLConnection, code: Int): String {
        val stream = if (code in 200..299) {
            connection.inputStream
        } else {
            // Some error responses have no errorStream. Reading inputStream on a 4xx/5xx code then
            // throws an IOException, and requestJsonOnce reports that as "Network error".
            connection.errorStream ?: connection.inputStream
        }
        return BufferedReader(InputStreamReader(stream)).use { it.readText() }
    }

    private fun parseApiError(response: String, httpCode: Int, fallback: String): ApiException {
        // A body that is not JSON gives null here. Every field then falls back, for example
        // errorPrefix "login" with a 404 gives the message "login: HTTP 404" and null codes.
        val json = runCatching { JSONObject(response) }.getOrNull()
        return ApiException(
            message = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "$fallback: HTTP $httpCode",
            httpCode = httpCode,
            code = json?.optString("code")?.takeIf { it.isNotBlank() },
            viewerRole = json?.optString("viewer_role")?.takeIf { it.isNotBlank() },
            canPurchase = json?.takeIf { it.has("can_purchase") && !it.isNull("can_purchase") }
                ?.optBoolean("can_purchase"),
        )
    }

    /**
     * SocketTimeoutException and ConnectException are IOException subclasses, so they must come
     * before the IOException case to get their own messages.
     */
    private fun mapNetworkError(error: Exception): String = when (error) {
        is SocketTimeoutException -> "Request timed out"
        is ConnectException -> "Backend unavailable"
        is IOException -> "Network error"
        else -> error.message ?: "Request failed"
    }

    private const val TAG = "HttpClient"

    /** Device model for the X-Device-Model header, without repeating the manufacturer. */
    private val deviceModel: String by lazy {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        // For example, manufacturer "Google" and model "Pixel 7" give "Google Pixel 7", while
        // model "samsung SM-X" under "Samsung" stays as it is. An empty manufacturer always
        // matches, so only the model is returned.
        if (model.startsWith(manufacturer, ignoreCase = true)) model
        else "$manufacturer $model".trim()
    }
}
