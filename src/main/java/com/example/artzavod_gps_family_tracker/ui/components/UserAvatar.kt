/*
 * Draws a member's round avatar and holds the shared avatar caches, with MD5 helpers for hashing
 * strings and downloaded files. UserAvatar starts a load on IO only when the URL is not blank,
 * keyed by member id and URL. It hands AvatarResultLoader a "$id|$url" key, six new empty states,
 * the context, the URL and the token. Only the bitmap the loader returns is shown, and it replaces
 * the name's initial. The three maps are plain HashMaps, so every read or write must hold
 * avatarDownloadMutex.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Guards the avatar caches below, which AvatarResultLoader shares between all avatars. */
internal val avatarDownloadMutex = Mutex()
internal val avatarMemoryCache: MutableMap<String, ImageBitmap> = HashMap()
internal val avatarMetaCache: MutableMap<String, AvatarMeta> = HashMap()
internal val avatarInFlight: MutableMap<String, Deferred<ImageBitmap?>> = HashMap()

/** What the last load of an avatar reported: HTTP status, expected length, file size, server's size and MD5. */
internal data class AvatarMeta(val http: Int?, val len: Long?, val file: Long?, val serverLen: Long?, val serverMd5: String?)

/**
 * Hashes the string's UTF-8 bytes into 32 lowercase hex characters.
 */
internal fun md5String(value: String): String = MessageDigest.getInstance("MD5").digest(value.toByteArray()).toHex()

/** The MD5 of a file's bytes in hex, or null when it cannot be read. */
internal fun md5File(file: File): String? = try {
    // Reads in 8 KiB chunks so a large file is never held in memory whole. Only the n bytes just
    // read are added, since the last chunk is usually short, and -1 marks the end.
    val digest = MessageDigest.getInstance("MD5")
    file.inputStream().use { input ->
        val buf = ByteArray(8 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n == -1) break
            digest.update(buf, 0, n)
        }
    }
    digest.digest().toHex()
} catch (_: Exception) {
    // Any failure, such as a missing or unreadable file, gives null rather than an exception.
    null
}

/**
 * Two lowercase digits per byte. Formatter treats a negative byte as unsigned, so -1 becomes "ff"
 * and 10 becomes "0a".
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * A member's round avatar: the image at [avatarUrl] loaded through AvatarResultLoader, or the name's
 * initial while there is none. [selected] rings it; a green or grey dot shows [isOnline].
 */
@Composable
fun UserAvatar(
    name: String,
    size: Dp,
    avatarUrl: String?,
    authToken: String?,
    id: Long,
    selected: Boolean,
    isOnline: Boolean = false,
    showOnlineIndicator: Boolean = false,
    dimmed: Boolean = false,
) {
    val context = LocalContext.current
    // Reset to null when the id or URL changes, so the initial shows until the new image arrives.
    var bitmap by remember(id, avatarUrl) { mutableStateOf<ImageBitmap?>(null) }
    if (!avatarUrl.isNullOrBlank()) {
        // A change of id or URL cancels the running load and starts another.
        LaunchedEffect(id, avatarUrl) {
            bitmap = withContext(Dispatchers.IO) {
                // The empty states are created for each call and are never read here.
                AvatarResultLoader(
                    "$id|$avatarUrl", mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
                    mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), context, avatarUrl, authToken,
                )(this)
            }
        }
    }
    Box(modifier = Modifier.size(size).alpha(if (dimmed) 0.4f else 1f)) {
        val ring = if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier
        Box(
            modifier = Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer).then(ring),
            contentAlignment = Alignment.Center,
        ) {
            val image = bitmap
            if (image != null) {
                Image(image, contentDescription = name, contentScale = ContentScale.Crop, modifier = Modifier.size(size))
            } else {
                // An empty name shows no letter.
                Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
        if (showOnlineIndicator) {
            // A quarter of the avatar's size at the bottom end. It lies outside the clipped inner
            // circle, so it is not cut off, and dimmed fades it with the rest.
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).size(size / 4).clip(CircleShape)
                    .background(if (isOnline) Color(0xFF2E7D32) else Color(0xFF9E9E9E)),
            )
        }
    }
}
