/*
 * Loads the latest release once per token on IO and shows its version, notes and two buttons, or
 * the load's error text. Update runs a loop on IO in the screen's coroutine scope: it starts a
 * download and polls its status once a second. On failure, the loop replaces the download id with
 * the one NextIdRetry gives. The loop ends on success, on a null status, or when the retries run
 * out. Leaving the screen cancels that scope, so the loop stops at its next delay.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.app.DownloadManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.network.ApiBaseUrls
import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the latest release. "Later" goes back; "Update" downloads it, and a failed download is
 * retried from the next host through NextIdRetry until every host of the pool was tried.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdatesScreen(token: String, onBackClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both stay null until the load ends; with neither set, only the top bar shows.
    var release by remember { mutableStateOf<AppRelease?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(token) {
        withContext(Dispatchers.IO) { AppUpdateManager.latestRelease(token) }
            .onSuccess { release = it }
            .onFailure { message = it.message }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsUpdatesScreen.title,
                navigationIcon = { IconButton(onClick = onBackClick, content = ComposableSingletonsUpdatesScreen.backIcon) },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            release?.let { r ->
                Text(r.version, style = MaterialTheme.typography.titleLarge)
                Text(r.notes)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onBackClick, content = ComposableSingletonsUpdatesScreen.laterLabel)
                    Button(
                        onClick = {
                            scope.launch(Dispatchers.IO) {
                                var id = AppUpdateManager.startDownload(context, r)
                                // One try per further host: with a pool of 3, the first download
                                // plus 2 retries makes 3 attempts.
                                var retries = ApiBaseUrls.pool().size - 1
                                while (true) {
                                    // Any status other than success, null or failure, such as
                                    // pending or running, waits a second and checks again.
                                    when (AppUpdateManager.status(context, id)) {
                                        // A null status ends polling just as success does.
                                        DownloadManager.STATUS_SUCCESSFUL, null -> break
                                        DownloadManager.STATUS_FAILED -> {
                                            // The post-decrement compares the old value: with 2
                                            // retries, the third failure sees 0 and stops.
                                            if (retries-- == 0) break
                                            // NextIdRetry starts the next download; its id
                                            // replaces the failed one and polling goes on.
                                            id = NextIdRetry(context, r).nextId(this)
                                        }
                                        else -> delay(1_000)
                                    }
                                }
                            }
                        },
                        content = ComposableSingletonsUpdatesScreen.updateLabel,
                    )
                }
            }
            // Shown below the release, or alone when the load failed.
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
