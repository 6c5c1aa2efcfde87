package com.example.artzavod_gps_family_tracker.feedback

import android.content.Context
import coil.ImageLoader
import coil.request.CachePolicy
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.network.ApiBaseUrls
import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import com.example.artzavod_gps_family_tracker.network.HttpClient
import java.io.IOException
import java.time.ZoneId
import okhttp3.OkHttpClient

/**
 * Builds a Coil image loader whose OkHttp client authenticates image requests with the given
 * bearer token and fails over across API base URLs. An interceptor stamps each request with auth,
 * app version, language, currency and timezone headers, then asks ApiBaseUrls for candidate URLs
 * and tries them in order. A gateway status or an IOException moves on to the next candidate,
 * while the last candidate's response or error is returned as is. Disk and memory caching are both
 * enabled, so repeat loads of the same image may skip the network.
 */
object FeedbackImageLoader {
    fun create(context: Context, token: String): ImageLoader {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val original = chain.request()
                // Language, currency and timezone are read on each request, so changes after
                // creation reach the next request; the token stays fixed for this loader.
                val request =
                    original.newBuilder()
                        .header("Authorization", "Bearer $token")
                        .header("Accept", "*/*")
                        .header("User-Agent", AppUserAgent.value)
                        .header("X-App-Version", "0.4.1096")
                        .header("X-App-Language", AppLanguage.currentTag)
                        .header("X-App-Currency", AppCurrency.currentCode)
                        .header("X-Timezone", ZoneId.systemDefault().id)
                        .apply {
                            val network = HttpClient.PROXY_HOST_HEADER
                            if (network.isNotBlank()) header("Host", network)
                        }
                        .build()
                val candidates = ApiBaseUrls.candidates(request.url.toString(), ApiBaseUrls.ORIGIN)
                var lastError: IOException? = null
                candidates.forEachIndexed { index, url ->
                    val allowFallback = index < candidates.lastIndex
                    val candidateRequest =
                        request
                            .newBuilder()
                            .url(url)
                            .apply {
                                ApiBaseUrls.hostOf(url)
                                    ?.takeIf { it.isNotBlank() }
                                    ?.let { header("X-App-Api-Host", it) }
                            }
                            .build()
                    try {
                        val response = chain.proceed(candidateRequest)
                        if (!ApiBaseUrls.isGatewayStatus(response.code) || !allowFallback) {
                            return@addInterceptor response
                        }
                        // The skipped gateway response is closed before the next attempt so its
                        // connection is released.
                        response.close()
                    } catch (error: IOException) {
                        lastError = error
                        if (!allowFallback) throw error
                    }
                }
                // Reached only when the candidate list is empty, since the last candidate always
                // returns or throws.
                throw lastError ?: IOException("No API hosts")
            }
            .build()

        return ImageLoader.Builder(context)
            .okHttpClient(client)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .build()
    }
}
