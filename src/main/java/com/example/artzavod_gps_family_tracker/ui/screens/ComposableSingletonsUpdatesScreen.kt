/*
 * Holds four stateless composable lambdas for the updates screen as fields of one object, so each
 * is created once and reused. They are the title text, the back icon and two action labels, each
 * read from string resources.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.artzavod_gps_family_tracker.R

// Shared composable lambdas used by the updates screen.
internal object ComposableSingletonsUpdatesScreen {
  internal val title: @Composable () -> Unit = {
    Text(text = stringResource(R.string.menu_updates))
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = stringResource(R.string.settings_back)
    )
  }

  /**
   * Both action labels take a RowScope receiver, so they can be passed only where a row content
   * slot is expected, such as button content.
   */
  internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_later))
  }

  /**
   * Uses the default Text settings, unlike the add-group label, so a long translation wraps onto
   * more lines.
   */
  internal val updateLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_update))
  }

}
