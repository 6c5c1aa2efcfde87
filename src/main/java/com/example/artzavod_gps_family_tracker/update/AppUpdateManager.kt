package com.example.artzavod_gps_family_tracker.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import com.example.artzavod_gps_family_tracker.network.ApiBaseUrls
import com.example.artzavod_gps_family_tracker.network.HttpClient
import com.example.artzavod_gps_family_tracker.savedAuthToken
import org.json.JSONObject

/** Finds the latest release and downloads it with DownloadManager, host after host of the API's pool. */
object AppUpdateManager {
    /** The base that the last download of the release used. */
    @Volatile
    private var lastBase: String? = null

    /** GET /api/releases/latest */
    fun latestRelease(token: String): Result<AppRelease> =
        HttpClient.requestJson(
            url = "${ApiBaseUrls.ORIGIN}/api/releases/latest",
            method = "GET",
            token = token,
            payload = null,
            errorPrefix = "Check for updates failed",
        ).map { response ->
            val r = JSONObject(response).getJSONObject("release")
            AppRelease(version = r.getString("version"), notes = r.optString("notes"), fileUrl = r.getString("file_url"))
        }

    /** Enqueues the release's file from the current host and returns the download id. */
    fun startDownload(context: Context, release: AppRelease): Long =
        enqueue(context, release, ApiBaseUrls.candidates(release.fileUrl).first())

    /** Enqueues the same file from the pool's next base after the one last used, and returns the new id. */
    fun retryDownloadOnNextHost(context: Context, release: AppRelease): Long {
        val pool = ApiBaseUrls.pool()
        val fileBase = ApiBaseUrls.extractBase(release.fileUrl)
        val next = pool[(pool.indexOf(lastBase ?: fileBase) + 1).mod(pool.size)]
        return enqueue(context, release, next + release.fileUrl.removePrefix(fileBase ?: ""))
    }

    /** The status of a download, one of DownloadManager's STATUS_ values, or null when it is unknown. */
    fun status(context: Context, id: Long): Int? =
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).query(DownloadManager.Query().setFilterById(id)).use { c ->
            if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else null
        }

    private fun enqueue(context: Context, release: AppRelease, url: String): Long {
        lastBase = ApiBaseUrls.extractBase(url)
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("Family Tracker ${release.version}")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        savedAuthToken(context)?.let { request.addRequestHeader("Authorization", "Bearer $it") }
        return (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}
