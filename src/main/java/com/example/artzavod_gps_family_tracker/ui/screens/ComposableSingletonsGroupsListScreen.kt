/*
 * Holds five stateless composable lambdas for the groups list screen as fields of one object, so
 * each instance is built once and reused. They are the title, the back icon, the snackbar content,
 * a hint text and an add-group label. Every text comes from string resources when it is composed,
 * so the lambdas follow the current locale.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbar

// Shared composable lambdas used by the groups list screen.
internal object ComposableSingletonsGroupsListScreen {
  internal val title: @Composable () -> Unit = {
    Text(text = stringResource(R.string.menu_groups))
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = stringResource(R.string.settings_back)
    )
  }

  internal val snackbar: @Composable (SnackbarData) -> Unit = { data ->
    AppSnackbar(data)
  }

  /**
   * Pads the hint by 16 dp on every side and draws it in the theme's onSurfaceVariant colour with
   * the bodyMedium style, so it appears as secondary text.
   */
  internal val emptyHint: @Composable () -> Unit = {
    Text(text = stringResource(R.string.group_empty_hint), modifier = Modifier.padding(all = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
  }

  /**
   * The RowScope receiver means this lambda fits a row content slot. With softWrap false and
   * maxLines 1, a label too long for the row is clipped rather than wrapped.
   */
  internal val addGroupLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.map_add_group), softWrap = false, maxLines = 1)
  }

}
