/*
 * Three Compose dialogs handle groups: choosing an existing group, creating one by name, and
 * joining one by code. The caller owns every input. Group lists, typed text and the busy flag come
 * in as parameters, and each choice or edit goes back out through a callback. None of the dialogs
 * closes itself after a selection, create or join; closing happens only through onDismiss. The
 * create dialog keeps local remembered flags, and only to decide when to show validation messages.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.components.GroupCreateJoinButtons
import com.example.artzavod_gps_family_tracker.ui.util.GroupCodeVisualTransformation

/**
 * Lists the groups as tappable rows. A tap only reports that group's id through onSelectGroup, so
 * whether the dialog then closes is up to the caller.
 */
@Composable
fun GroupPickerDialog(
    groups: List<GroupInfo>,
    selectedGroupName: String?,
    onSelectGroup: (Long) -> Unit,
    onCreateClick: () -> Unit,
    onJoinClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both the confirm button and an outside tap call onDismiss. The confirm button commits
    // nothing, because any selection has already been sent through onSelectGroup.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
            ) {
                Text(
                    text = stringResource(R.string.map_group_confirm),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        },
        title = { Text(text = stringResource(R.string.map_group_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With an empty list, a hint replaces the rows, but the create and join buttons
                // below are still shown, so the user has a way forward.
                if (groups.isEmpty()) {
                    Text(
                        text = stringResource(R.string.groups_none),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Each row passes group.id rather than the name, so two groups with the same
                    // name still lead to different selections. The whole row width is clickable.
                    groups.forEach { group ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelectGroup(group.id) },
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            tonalElevation = 1.dp,
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                // A group named Family with three members shows as "Family (3)".
                                Text(
                                    text = "${group.name} (${group.memberCount})",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // The Row fills the width, so this weighted Spacer takes all
                                // leftover space and pushes the arrow icon to the right edge.
                                Spacer(modifier = Modifier.weight(1f))
                                Icon(
                                    imageVector = Icons.Default.KeyboardArrowRight,
                                    contentDescription = stringResource(R.string.map_select_group),
                                )
                            }
                        }
                    }
                }
                // This sits after the if/else, so it renders whether or not any groups exist.
                GroupCreateJoinButtons(
                    onCreateClick = onCreateClick,
                    onJoinClick = onJoinClick,
                )
            }
        },
        shape = MaterialTheme.shapes.small,
    )
}

/**
 * Validates a new group name against the existing groups on every recomposition. The trimmed,
 * non-duplicate name goes to onCreate, and the raw text is kept by the caller through
 * onGroupNameChange.
 */
@Composable
fun CreateGroupDialog(
    groupNameInput: String,
    onGroupNameChange: (String) -> Unit,
    groups: List<GroupInfo>,
    busy: Boolean,
    groupName: String?,
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Becomes true the first time the field gains focus and is never reset while the dialog stays
    // in composition.
    var nameTouched by remember { mutableStateOf(false) }
    // Set only when focus is lost after the field has been focused. An unfocused report before any
    // focus therefore does not count as leaving the field.
    var nameBlurred by remember { mutableStateOf(false) }
    // Set by the create button, so errors can show after a submit even if the field was never
    // left.
    var submitAttempted by remember { mutableStateOf(false) }
    // The same trimmed value drives validation and is what onCreate receives: "  Home " becomes
    // "Home".
    val trimmedName = groupNameInput.trim()
    // The comparison ignores case, so typing "home" counts as a duplicate when a group "Home"
    // exists. The button is then disabled and the duplicate message can appear.
    val nameExists = groups.any { group -> group.name.equals(trimmedName, ignoreCase = true) }

    Box {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                    onClick = {
                        submitAttempted = true
                        if (trimmedName.isBlank() || busy || nameExists) return@Button
                        onCreate(trimmedName)
                    },
                    enabled = trimmedName.isNotBlank() && !busy && !nameExists,
                ) {
                    Text(
                        text = stringResource(R.string.map_group_create),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            },
            dismissButton = {
                Button(
                    onClick = onDismiss,
                ) {
                    Text(
                        text = stringResource(R.string.map_group_cancel),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            },
            title = { Text(text = stringResource(R.string.group_create_title)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    TextField(
                        value = groupNameInput,
                        onValueChange = onGroupNameChange,
                        label = { Text(text = stringResource(R.string.group_name_label)) },
                        singleLine = true,
                        modifier = Modifier.onFocusChanged { focusState ->
                            if (focusState.isFocused) {
                                // Only a gain of focus marks the field as touched. Later focus
                                // changes leave this flag as it is.
                                nameTouched = true
                            } else if (nameTouched) {
                                // Requiring nameTouched here keeps an unfocused state that was
                                // never preceded by focus from counting as a blur.
                                nameBlurred = true
                            }
                        },
                    )
                    // Errors appear only after the field was focused and then left, or a submit was tried
                    if ((nameBlurred || submitAttempted) && nameTouched) {
                        // Blank is checked before duplicate, so whitespace-only input shows the
                        // required message rather than the exists message. When the name is valid,
                        // neither branch matches and nothing is shown.
                        when {
                            trimmedName.isBlank() -> {
                                Text(
                                    text = stringResource(R.string.group_name_required),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            nameExists -> {
                                Text(
                                    text = stringResource(R.string.group_already_exists),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            },
            shape = MaterialTheme.shapes.small,
        )
    }
}

/**
 * Lets the user type a join code. The caller keeps the raw text through onJoinCodeChange, and
 * onJoin receives a normalized code only when the button is pressed.
 */
@Composable
fun JoinGroupDialog(
    joinCodeInput: String,
    onJoinCodeChange: (String) -> Unit,
    busy: Boolean,
    joinCode: String?,
    onJoin: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Box {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                    onClick = {
                        // Keep letters and digits only, uppercased, at most 6 characters
                        val normalized = joinCodeInput
                            .filter { it.isLetterOrDigit() }
                            .uppercase()
                            .take(6)
                        if (normalized.isBlank() || busy) {
                            // The enabled check looks at the raw input, which can be non-blank yet
                            // hold no letters or digits, such as "--". Normalizing that gives an
                            // empty string, and this return stops it. By contrast, "ab-12 cd"
                            // becomes "AB12CD", and "abc1234" is cut to "ABC123".
                            return@Button
                        }
                        onJoin(normalized)
                    },
                    enabled = joinCodeInput.isNotBlank() && !busy,
                ) {
                    Text(stringResource(R.string.map_group_join))
                }
            },
            dismissButton = {
                Button(
                    onClick = onDismiss,
                ) {
                    Text(
                        text = stringResource(R.string.map_group_cancel),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            },
            title = { Text(stringResource(R.string.group_join_title)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A VisualTransformation changes only how the text is drawn. The value handed
                    // to onJoinCodeChange stays exactly as typed, and normalization still happens
                    // in the join click. Monospace text gives every character of the code the same
                    // width.
                    TextField(
                        value = joinCodeInput,
                        onValueChange = onJoinCodeChange,
                        textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                        label = { Text(stringResource(R.string.group_join_code_hint)) },
                        singleLine = true,
                        visualTransformation = GroupCodeVisualTransformation(),
                    )
                }
            },
            shape = MaterialTheme.shapes.small,
        )
    }
}
