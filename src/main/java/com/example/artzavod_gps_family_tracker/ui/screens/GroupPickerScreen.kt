/*
 * Shows the user's groups as tappable cards, or, when the list is empty, a centred message with
 * create and join buttons. A card is locked when its group's viewAllowed is false. Tapping a
 * locked card shows a premium hint in a snackbar instead of calling onSelectGroup. The snackbar
 * state, coroutine scope and hint strings are set up once at the top and shared by every card's
 * click handler. The top bar and the screen container use the same background colour.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.components.GroupCreateJoinButtons
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurfaceElevation
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface

import kotlinx.coroutines.launch

/**
 * Экран выбора группы.
 * Кнопки «Создать группу» и «Присоединиться к группе» вызывают соответствующие callback'и.
 */
@Composable
fun GroupPickerScreen(
    groups: List<GroupInfo>,
    onSelectGroup: (Long) -> Unit,
    onCreateClick: () -> Unit,
    onJoinClick: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so that every showSnackbar call from a card reaches the same host that the
    // Scaffold's snackbarHost displays.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar is a suspend function and click lambdas are not, so it is launched in this
    // scope, which is tied to the composition and cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // The hint strings are resolved here during composition because stringResource is composable
    // and cannot be called inside the clickable lambda.
    val lockedTitle = stringResource(R.string.menu_premium)
    val lockedOwnerHint = stringResource(R.string.premium_locked_group_owner_hint)
    val lockedMemberHint = stringResource(R.string.premium_locked_group_member_hint)
    /** Единый фон экрана и верхней панели. */
    val screenBackground = MaterialTheme.colorScheme.lowContrastSurface
    // Computed once and reused as the colour of every group card.
    val card = menuCardSurface()

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = ComposableSingletonsGroupPickerScreen.title,
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = ComposableSingletonsGroupPickerScreen.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = screenBackground)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsGroupPickerScreen.snackbar) },
        containerColor = screenBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (groups.isEmpty()) {
                // This spacer and the one below the message have equal weight, so they split the
                // free height evenly and centre the message vertically.
                Spacer(Modifier.weight(1f))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.groups_none),
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // In the empty state, the create and join actions are the only way forward
                    // from this screen besides going back.
                    GroupCreateJoinButtons(onCreateClick = onCreateClick, onJoinClick = onJoinClick)
                }
                Spacer(Modifier.weight(1f))
            } else {
                // weight(1f) gives the list all height left after the buttons, so the list scrolls
                // on its own and the buttons stay visible below it.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying by id keeps each card's identity stable when the list changes order.
                    // LazyColumn requires keys to be unique, so two groups with the same id would
                    // throw.
                    items(groups, key = { it.id }) { group ->
                        val locked = !group.viewAllowed
                        // Only the exact role string "owner" selects the owner hint. Every other
                        // role value gets the member hint.
                        val isOwner = group.role == "owner"
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Tapping a locked card never navigates. It only shows the
                                    // hint, which differs for owners and members.
                                    if (locked) {
                                        // Закрытая группа: вместо перехода показываем подсказку о премиуме
                                        val text = if (isOwner) lockedOwnerHint else lockedMemberHint
                                        scope.launch {
                                            // The kind, title and body are joined with '|' into
                                            // the single message string that showSnackbar accepts,
                                            // and the snackbar slot hands that data to
                                            // AppSnackbar. showSnackbar suspends until the
                                            // snackbar is dismissed, so rapid taps queue their
                                            // messages one after another.
                                            snackbarHostState.showSnackbar("INFO|$lockedTitle|$text")
                                        }
                                    } else {
                                        // Only unlocked groups reach this branch, and the caller
                                        // receives just the group's id.
                                        onSelectGroup(group.id)
                                    }
                                },
                            shape = MaterialTheme.shapes.medium,
                            color = card,
                            tonalElevation = lowContrastSurfaceElevation
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // The group icon is decorative, so it has no content description.
                                // The text next to it carries the meaning.
                                Icon(
                                    imageVector = Icons.Default.Groups,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .padding(end = 12.dp)
                                        .size(22.dp),
                                    tint = if (locked) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                // A group named "Family" with memberCount 3 shows as "Family (3)".
                                // weight(1f) lets the text fill the space between the two icons,
                                // and long names are cut after two lines with an ellipsis. Locked
                                // groups use the muted onSurfaceVariant colour.
                                Text(
                                    text = "${group.name} (${group.memberCount})",
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(end = 8.dp),
                                    color = if (locked) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // The trailing icon shows the card's state: a lock with its own
                                // description for locked groups, and a forward arrow for groups
                                // that can be opened.
                                if (locked) {
                                    Icon(
                                        imageVector = Icons.Filled.Lock,
                                        contentDescription = stringResource(R.string.premium_locked_cd),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                } else {
                                    Icon(
                                        imageVector = Icons.Default.KeyboardArrowRight,
                                        contentDescription = stringResource(R.string.map_select_group)
                                    )
                                }
                            }
                        }
                    }
                }
                // Placed after the weighted list inside the Column, so the create and join buttons
                // stay pinned at the bottom and are available whether or not groups exist.
                GroupCreateJoinButtons(
                    onCreateClick = onCreateClick,
                    onJoinClick = onJoinClick
                )
            }
        }
    }
}
