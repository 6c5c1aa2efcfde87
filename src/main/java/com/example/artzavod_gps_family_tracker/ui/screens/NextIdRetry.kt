/*
 * Wraps a download retry as a suspend lambda over CoroutineScope, binding the context and release
 * so a caller can run it later. Its Long result is whatever
 * AppUpdateManager.retryDownloadOnNextHost returns.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager
import kotlinx.coroutines.CoroutineScope

/** Retries downloading the current release from the next host. */
internal class NextIdRetry(
    private val context: Context,
    private val current: AppRelease,
) {
    val nextId: suspend CoroutineScope.() -> Long = {
        AppUpdateManager.retryDownloadOnNextHost(context, current)
    }
}
