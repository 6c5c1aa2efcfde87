package com.example.artzavod_gps_family_tracker.network

import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Ротация хостов: origin (api.) + зеркала edge1/2/3. */
object ApiBaseUrls {
    /** Setting: the system property api.bases ("origin,mirror,...", e.g. a local stand-in) replaces the hosts below. */
    private val configured: List<String>? =
        System.getProperty("api.bases")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.ifEmpty { null }

    val ORIGIN = configured?.first() ?: "https://api.demo-host.example"

    val MIRRORS: List<String> = configured?.drop(1) ?: listOf(
        "https://edge1.demo-host.example",
        "https://edge2.demo-host.example",
        "https://edge3.demo-host.example",
    )

    fun pool(primary: String = ORIGIN): List<String> {
        val p = primary.trimEnd('/')
        return listOf(p) + MIRRORS.map { it.trimEnd('/') }.filter { it != p }
    }

    /** Варианты URL по приоритету (sticky → primary → зеркала). */
    fun candidates(url: String, primary: String = ORIGIN): List<String> {
        val trimmed = url.trim()
        val base = extractBase(trimmed) ?: return listOf(trimmed)
        if (base.trimEnd('/') !in pool(primary).toSet()) return listOf(trimmed)
        val path = trimmed.removePrefix(base).ifEmpty { "/" }.let {
            if (it.startsWith("/")) it else "/$it"
        }
        return orderedPool(primary).map { root -> "$root$path" }
    }

    private fun orderedPool(primary: String): List<String> {
        val base = pool(primary)
        val preferred = ApiHostRouter.preferredBase() ?: return base
        val norm = preferred.trimEnd('/')
        if (norm !in base) return base
        return listOf(norm) + base.filter { it != norm }
    }

    fun isNetworkFailover(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            when (current) {
                is ApiException -> return isGatewayStatus(current.httpCode ?: 0)
                is SocketTimeoutException,
                is ConnectException,
                is UnknownHostException,
                is NoRouteToHostException,
                is SSLException,
                -> return true
                is IOException -> return current !is FileNotFoundException
                else -> current = current.cause
            }
        }
        return false
    }

    fun isGatewayStatus(httpCode: Int): Boolean = httpCode == 502 || httpCode == 504

    fun hostOf(url: String): String? {
        val base = extractBase(url) ?: return null
        return URI(base).host
    }

    internal fun extractBase(url: String): String? {
        return try {
            val u = URI(url)
            val scheme = u.scheme ?: return null
            val host = u.host ?: return null
            val port = u.port
            if (port > 0 && port != 80 && port != 443) "$scheme://$host:$port" else "$scheme://$host"
        } catch (_: Exception) {
            null
        }
    }
}
