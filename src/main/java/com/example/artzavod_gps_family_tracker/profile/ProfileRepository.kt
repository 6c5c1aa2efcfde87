/*
 * Sends authenticated profile requests to the API and turns each JSON reply into a Result holding
 * a UserProfile or an error. Most calls go through HttpClient.requestJson and then read the
 * reply's "user" object with parseUser. uploadAvatar instead builds a multipart POST by hand
 * inside HttpClient.withFailover, which hands it a url, and uses readResponse and parseMessage for
 * the body and error text. The object holds only constant URLs and timeouts and no mutable state,
 * so its calls need no particular order.
 */
package com.example.artzavod_gps_family_tracker.profile

import com.example.artzavod_gps_family_tracker.network.ApiBaseUrls
import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import com.example.artzavod_gps_family_tracker.network.HttpClient
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.use
import org.json.JSONObject

object ProfileRepository {

    private val meUrl = "${ApiBaseUrls.ORIGIN}/api/profile"

    private val profileUrl = "${ApiBaseUrls.ORIGIN}/api/profile"

    private val avatarUrl = "${ApiBaseUrls.ORIGIN}/api/profile/avatar"

    /**
     * Used only by the hand-built avatar connection: three seconds to connect, ten seconds to
     * read.
     */
    private const val connectTimeoutMs = 3_000

    private const val readTimeoutMs = 10_000

    fun getProfile(token: String): Result<UserProfile> =
        HttpClient.requestJson(
            url = meUrl,
            method = "GET",
            token = token,
            payload = null,
            errorPrefix = "Load profile failed",
        ).map { response ->
            val root = JSONObject(response)
            // Result.map does not catch what its transform throws, so a successful reply without a
            // "user" object throws out of the call instead of returning a failure; the same holds
            // for the other requestJson calls below.
            parseUser(root.getJSONObject("user"))
        }

    /** PUT /api/profile/language */
    fun setLanguage(token: String, languageTag: String): Result<UserProfile> =
        HttpClient.requestJson(
            url = "$profileUrl/language",
            method = "PUT",
            token = token,
            payload = JSONObject().put("language", languageTag),
            errorPrefix = "Save language failed",
        ).map { response ->
            val root = JSONObject(response)
            parseUser(root.getJSONObject("user"))
        }

    fun updateProfile(
        token: String,
        name: String,
        email: String,
        phone: String?,
        phoneCountry: String?,
        password: String?,
    ): Result<UserProfile> {
        // A null phone or phoneCountry is sent as an explicit JSON null, not left out, so the key
        // is always present in the payload.
        val payload = JSONObject()
            .put("name", name)
            .put("email", email)
            .put("phone", phone ?: JSONObject.NULL)
            .put("phone_country", phoneCountry ?: JSONObject.NULL)
        // The password key is added only when it has text, so null, "" or "   " all leave it out
        // of the request.
        if (!password.isNullOrBlank()) payload.put("password", password)

        return HttpClient.requestJson(
            url = profileUrl,
            method = "PUT",
            token = token,
            payload = payload,
            errorPrefix = "Save profile failed",
        ).map { response ->
            val root = JSONObject(response)
            parseUser(root.getJSONObject("user"))
        }
    }

    // =====================================================
    // AVATAR UPLOAD
    // =====================================================

    fun uploadAvatar(token: String, bytes: ByteArray, mimeType: String): Result<UserProfile> = try {
        HttpClient.withFailover(avatarUrl) { url ->
            val boundary = "----gps-family-${System.currentTimeMillis()}"
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("User-Agent", AppUserAgent.value)
                HttpClient.applyApiHostHeader(this, url)
                if (!HttpClient.PROXY_HOST_HEADER.isBlank()) setRequestProperty("Host", HttpClient.PROXY_HOST_HEADER)
                doOutput = true
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
            }

            try {
                // The filename always ends in .jpg, whatever mimeType says; the part's real type
                // comes from the Content-Type header written below.
                val filename = "avatar_${System.currentTimeMillis()}.jpg"
                val output = conn.outputStream
                // The body holds one part named "avatar": an opening boundary, headers, a blank
                // line, the raw bytes, CRLF, then the closing boundary with a trailing "--".
                output.write("--$boundary\r\n".toByteArray())
                output.write("Content-Disposition: form-data; name=\"avatar\"; filename=\"$filename\"\r\n".toByteArray())
                output.write("Content-Type: $mimeType\r\n\r\n".toByteArray())
                output.write(bytes)
                output.write("\r\n".toByteArray())
                output.write("--$boundary--\r\n".toByteArray())
                output.flush()

                // Reading responseCode finishes sending the request and waits for the status line,
                // so the body must be fully written and flushed before it.
                val code = conn.responseCode
                if (ApiBaseUrls.isGatewayStatus(code)) {
                    // A gateway status is thrown as an exception, not returned as a Result. If it
                    // escapes withFailover, the outer catch turns it into a failure.
                    throw ConnectException("HTTP $code")
                }
                val response = readResponse(conn, code)
                // Any 2xx reply is parsed as a profile. Other codes use the server's message, or
                // for example "Upload avatar failed: HTTP 413" when the body has none.
                if (code in 200..299) {
                    Result.success(parseUser(JSONObject(response).getJSONObject("user")))
                } else {
                    Result.failure<UserProfile>(
                        IllegalStateException(parseMessage(response, code, "Upload avatar failed"))
                    )
                }
            } finally {
                // Runs on every path out of the try, including the gateway throw and any parse
                // error.
                conn.disconnect()
            }
        }
    } catch (e: Exception) {
        // Catches connection, stream and JSON errors alike, so the caller always gets a Result
        // rather than an exception.
        Result.failure(e)
    }

    // =====================================================
    // AVATAR DELETE
    // =====================================================

    fun deleteAvatar(token: String): Result<UserProfile> =
        HttpClient.requestJson(
            url = avatarUrl,
            method = "DELETE",
            token = token,
            payload = null,
            errorPrefix = "Delete avatar failed",
        ).map { response ->
            val root = JSONObject(response)
            parseUser(root.getJSONObject("user"))
        }

    fun deleteAccount(token: String, password: String): Result<Unit> =
        HttpClient.requestJson(
            url = profileUrl,
            method = "DELETE",
            token = token,
            payload = JSONObject().put("password", password),
            errorPrefix = "Could not delete the account",
        ).map { }

    // =====================================================
    // HELPERS
    // =====================================================

    private fun readResponse(conn: HttpURLConnection, code: Int): String {
        // An error response without a body has no error stream.
        val stream = (if (code in 200..299) conn.inputStream else conn.errorStream) ?: return ""
        // use closes the stream once the text is read.
        return stream.bufferedReader().use { it.readText() }
    }

    /**
     * optLong gives 0 for a missing id and optString gives "" for a missing name or email; the
     * optional fields become null when missing or blank.
     */
    private fun parseUser(user: JSONObject): UserProfile = UserProfile(
        id = user.optLong("id"),
        name = user.optString("name"),
        email = user.optString("email"),
        phone = user.optString("phone").takeIf { it.isNotBlank() },
        phoneCountry = user.optString("phone_country").takeIf { it.isNotBlank() },
        avatarUrl = user.optString("avatar_url").takeIf { it.isNotBlank() },
        appLanguage = user.optString("app_language").takeIf { it.isNotBlank() },
        preferredCurrency = user.optString("preferred_currency").takeIf { it.isNotBlank() },
    )

    private fun parseMessage(response: String, code: Int, fallback: String): String {
        // runCatching covers a body that is not JSON, and an empty body from readResponse falls
        // through to the fallback text.
        val parsed = runCatching { JSONObject(response).optString("message") }.getOrNull()
        if (!parsed.isNullOrBlank()) return parsed
        return "$fallback: HTTP $code"
    }
}
