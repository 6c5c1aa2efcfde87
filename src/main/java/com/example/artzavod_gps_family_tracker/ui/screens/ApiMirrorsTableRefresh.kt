/*
 * Refreshes a debug table of API mirrors. It times every host, passes each timing to
 * ApiHostRouter, and only afterwards copies the router's rows and remaining sticky time into
 * Compose state the caller observes.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.network.ApiBaseUrls
import com.example.artzavod_gps_family_tracker.network.ApiHostDebugRow
import com.example.artzavod_gps_family_tracker.network.ApiHostRouter
import com.example.artzavod_gps_family_tracker.network.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Probes every mirror in parallel, waits for all probes, then publishes the router's rows and sticky time.
suspend fun apiMirrorsTableRefresh(
    rows: MutableState<List<ApiHostDebugRow>>,
    stickyMs: MutableState<Long>,
) {
    // coroutineScope suspends until every launched probe finishes, so the reads below see all
    // recorded latencies. If a probe throws, its siblings are cancelled and neither state is
    // updated.
    coroutineScope {
        ApiBaseUrls.pool(ApiBaseUrls.ORIGIN).forEach { url ->
            launch(Dispatchers.IO) { ApiHostRouter.recordLatency(url, HttpClient.measureHost(url)) }
        }
    }
    rows.value = ApiHostRouter.debugRows(ApiBaseUrls.ORIGIN)
    // This is read after all probes finish, so it reflects the router's state once the new
    // latencies are recorded.
    stickyMs.value = ApiHostRouter.stickyRemainingMs()
}
