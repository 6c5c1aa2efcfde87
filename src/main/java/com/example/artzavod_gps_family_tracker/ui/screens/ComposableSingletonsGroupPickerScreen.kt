/*
 * Holds three composable lambdas for the group picker screen as fields of one object, so each is
 * created once and the same instance is reused wherever it is passed. They are the screen title
 * text, the back-arrow icon and the snackbar content, and none of them keeps state.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbar

// Shared composable lambdas used by the group picker screen.
internal object ComposableSingletonsGroupPickerScreen {
  internal val title: @Composable () -> Unit = {
    Text(text = stringResource(R.string.menu_groups))
  }

  /**
   * The content description is the label read out by accessibility services, taken from the shared
   * back string.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = stringResource(R.string.settings_back)
    )
  }

  /**
   * Receives the snackbar data from the host and passes it on unchanged to AppSnackbar.
   */
  internal val snackbar: @Composable (SnackbarData) -> Unit = { data ->
    AppSnackbar(data)
  }

}
