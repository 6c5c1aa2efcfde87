package com.example.artzavod_gps_family_tracker.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The quiet background of the menu screens and their top bars. */
val ColorScheme.lowContrastSurface: Color
    get() = surfaceVariant.copy(alpha = 0.35f).compositeOver(surface)

/** The tonal elevation of cards that lie on [lowContrastSurface]. */
val lowContrastSurfaceElevation: Dp = 1.dp

/** The colour of a card on a menu screen. */
@Composable
fun menuCardSurface(): Color = MaterialTheme.colorScheme.surface
