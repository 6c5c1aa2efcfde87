package com.example.artzavod_gps_family_tracker.network

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

/**
 * Sticky host: после успешного хоста используем его ~30 мин; latency по хостам считается как EMA.
 */
object ApiHostRouter {
    const val STICKY_TTL_MS: Long = 30L * 60L * 1000L

    private const val PREFS = "api_host_router"
    private const val KEY_BASE = "sticky_base"
    private const val KEY_UNTIL = "sticky_until_ms"

    private val avgMs = ConcurrentHashMap<String, Long>()
    private val lastMs = ConcurrentHashMap<String, Long>()
    private val lastFailed = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var lastSuccess: String? = null

    @Volatile
    private var clock: () -> Long = { System.currentTimeMillis() }

    @Volatile
    private var prefs: SharedPreferences? = null

    @Volatile
    private var stickyBase: String? = null

    @Volatile
    private var stickyUntilMs: Long = 0L

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { p ->
            val base = p.getString(KEY_BASE, null)?.trimEnd('/')
            val until = p.getLong(KEY_UNTIL, 0L)
            if (!base.isNullOrBlank() && until > clock()) {
                stickyBase = base
                stickyUntilMs = until
            }
        }
    }

    fun preferredBase(): String? {
        val base = stickyBase ?: return null
        if (clock() >= stickyUntilMs) return null
        return base
    }

    /** Сколько осталось жить sticky-зеркалу (мс). 0 — не активен. */
    fun stickyRemainingMs(): Long {
        val remaining = stickyUntilMs - clock()
        if (preferredBase() == null) return 0L
        return remaining.coerceAtLeast(0L)
    }

    fun beginAttempt() {
        lastFailed.clear()
        lastSuccess = null
    }

    fun markResult(url: String, ok: Boolean, latencyMs: Long) {
        val base = recordLatency(url, latencyMs) ?: return
        if (ok) {
            lastFailed.remove(base)
            lastSuccess = base
            rememberSuccess(base)
        } else {
            lastFailed.add(base)
            if (lastSuccess == base) lastSuccess = null
        }
    }

    fun recordLatency(url: String, durationMs: Long): String? {
        val base = ApiBaseUrls.extractBase(url)?.trimEnd('/')
            ?: url.trimEnd('/').takeIf { it.isNotBlank() }
            ?: return null
        val safeMs = durationMs.coerceAtLeast(0L)
        lastMs[base] = safeMs
        avgMs[base] = avgMs[base]?.let { prev -> (prev * 7 + safeMs * 3) / 10 } ?: safeMs
        return base
    }

    fun rememberSuccess(baseOrUrl: String) {
        val base = ApiBaseUrls.extractBase(baseOrUrl)?.trimEnd('/') ?: baseOrUrl.trimEnd('/')
        if (base !in ApiBaseUrls.pool().toSet()) return
        stickyBase = base
        stickyUntilMs = clock() + STICKY_TTL_MS
        prefs?.edit()
            ?.putString(KEY_BASE, base)
            ?.putLong(KEY_UNTIL, stickyUntilMs)
            ?.apply()
    }

    fun debugRows(primary: String = ApiBaseUrls.ORIGIN): List<ApiHostDebugRow> {
        val pool = ApiBaseUrls.pool(primary)
        val sticky = preferredBase()
        val success = when {
            sticky != null && sticky in pool -> sticky
            else -> pool.firstOrNull()
        }
        return pool.map { base ->
            ApiHostDebugRow(
                base = base,
                host = ApiBaseUrls.hostOf(base) ?: base,
                status = when {
                    base in lastFailed -> ApiHostAttemptStatus.FAILED
                    base == success -> ApiHostAttemptStatus.SUCCESS
                    else -> ApiHostAttemptStatus.QUEUED
                },
                avgMs = avgMs[base],
                lastMs = lastMs[base],
            )
        }
    }

    internal fun clearForTests(clockFn: () -> Long = { System.currentTimeMillis() }) {
        clock = clockFn
        prefs = null
        stickyBase = null
        stickyUntilMs = 0L
        avgMs.clear()
        lastMs.clear()
        lastFailed.clear()
        lastSuccess = null
    }
}
