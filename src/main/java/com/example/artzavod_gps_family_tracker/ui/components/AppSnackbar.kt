package com.example.artzavod_gps_family_tracker.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** A snackbar message: "KIND|title|text" gives a kind, a title and a text; any other is a plain text. */
data class SnackbarMessage(val kind: String?, val title: String?, val text: String) {
    companion object {
        fun parse(message: String): SnackbarMessage {
            val parts = message.split('|', limit = 3)
            return if (parts.size == 3) SnackbarMessage(parts[0], parts[1], parts[2]) else SnackbarMessage(null, null, message)
        }
    }
}

/** Shows a snackbar's message as a title and a text, or a plain message as it is. */
@Composable
fun AppSnackbar(data: SnackbarData) {
    val message = SnackbarMessage.parse(data.visuals.message)
    Snackbar(
        containerColor = if (message.kind == "ERROR") MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
        contentColor = if (message.kind == "ERROR") MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface,
    ) {
        Column {
            message.title?.let { Text(it, fontWeight = FontWeight.Bold) }
            Text(message.text)
        }
    }
}
