/*
 * Renders two full-width buttons, one above the other, and passes each click straight to the
 * caller's callback. It keeps no state of its own.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * **Create group** + **Join group** — vertical stack at **gap 8 dp**, both **full width** of the parent.
 */
@Composable
fun GroupCreateJoinButtons(
    onCreateClick: () -> Unit,
    onJoinClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained after the caller's modifier rather than replacing it, so any caller
    // padding or sizing still applies.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each button needs its own fillMaxWidth because a Column's width alone does not stretch
        // its children.
        Button(onClick = onCreateClick, modifier = Modifier.fillMaxWidth()) {
            Text("Create group")
        }
        Button(onClick = onJoinClick, modifier = Modifier.fillMaxWidth()) {
            Text("Join group")
        }
    }
}
