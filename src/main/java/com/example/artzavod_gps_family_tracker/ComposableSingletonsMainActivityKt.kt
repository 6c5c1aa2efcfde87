/*
 * Holds one shared composable lambda that renders a SnackbarData through AppSnackbar, so every use
 * passes the same instance.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbar

internal object ComposableSingletonsMainActivityKt {
    @JvmField
    val snackbar: @Composable (SnackbarData) -> Unit = { snackbarData -> AppSnackbar(snackbarData) }
}
