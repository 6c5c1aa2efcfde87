/*
 * Shows the caller's list of groups as tappable cards, with a back button in the top bar and a
 * create button that stays at the bottom. The screen keeps no group data of its own: all
 * navigation goes through the callbacks it is given. A row for a group that is open to view, or
 * that the user owns, calls onGroupClick. A row for a locked group where the user is a member
 * posts a message through the one SnackbarHostState and coroutine scope that every row shares.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurfaceElevation
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface

import kotlinx.coroutines.launch

// Экран списка созданных групп. Top bar, список групп или сообщение при отсутствии групп, кнопка «Создать».

@Composable
fun GroupsListScreen(
    groups: List<GroupInfo>,
    onGroupClick: (GroupInfo) -> Unit,
    onCreateClick: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same low-contrast color is used for the top bar and the Scaffold background, so the two
    // blend into one surface.
    val screenBackground = MaterialTheme.colorScheme.lowContrastSurface
    val cardColor = menuCardSurface()
    // The host state is remembered, so it survives recomposition. Every row posts to it, and the
    // SnackbarHost in the Scaffold below displays what they post.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar is a suspend function, so row clicks launch it in this scope. The scope is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Both strings are resolved here because stringResource is composable and cannot be called
    // inside the plain click lambda built below.
    val premiumMenuTitle = stringResource(R.string.menu_premium)
    val lockedGroupMemberMsg = stringResource(R.string.premium_locked_group_member_hint)
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = ComposableSingletonsGroupsListScreen.title,
                navigationIcon = {
                    // Tapping the back button only calls onBackClick.
                    IconButton(onClick = onBackClick, content = ComposableSingletonsGroupsListScreen.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = screenBackground)
            )
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState, snackbar = ComposableSingletonsGroupsListScreen.snackbar)
        },
        containerColor = screenBackground
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // weight(1f) lets this column take all height left over by the create button, and it
            // scrolls on its own. This keeps the button pinned below the list however many groups
            // there are.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // An empty list shows one card with a message and no rows.
                if (groups.isEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        color = cardColor,
                        tonalElevation = lowContrastSurfaceElevation,
                        content = ComposableSingletonsGroupsListScreen.emptyHint
                    )
                } else {
                    // Each group becomes one card, in list order. forEach is not lazy, so every
                    // row is composed at once.
                    groups.forEach { group ->
                        val viewLocked = !group.viewAllowed
                        // Only the exact string "owner" counts as owner. Any other role value is
                        // treated as member, both for the click rule and for the role label below.
                        val isOwner = group.role == "owner"
                        val grayInk = MaterialTheme.colorScheme.onSurfaceVariant
                        // The lambda is rebuilt only when one of these keys changes, so the
                        // clickable modifier gets a stable callback across recompositions.
                        // snackbarHostState is not a key, because it is remembered for the whole
                        // screen.
                        val onRowClick = remember(viewLocked, isOwner, scope, premiumMenuTitle, lockedGroupMemberMsg, onGroupClick, group) {
                            {
                                // Example: viewAllowed=false with role "member" shows the
                                // snackbar. viewAllowed=false with role "owner" opens the group.
                                // viewAllowed=true opens it for any role.
                                if (!viewLocked || isOwner) {
                                    onGroupClick(group)
                                } else {
                                    // Закрытая группа для участника: плашка о Premium в формате "INFO|заголовок|текст"
                                    scope.launch {
                                        // The message packs a type, a title and a text separated
                                        // by "|". The host here renders it with AppSnackbar,
                                        // which shows the title and the text. Each
                                        // tap launches a new call, and SnackbarHostState shows
                                        // calls one after another.
                                        snackbarHostState.showSnackbar(
                                            "INFO|$premiumMenuTitle|$lockedGroupMemberMsg"
                                        )
                                    }
                                }
                                // launch returns a Job, so without this explicit Unit the lambda's
                                // type would not be () -> Unit, which clickable needs.
                                Unit
                            }
                        }
                        // The whole card is clickable, including locked rows, so a tap on a locked
                        // row still gets a response.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = onRowClick),
                            shape = MaterialTheme.shapes.medium,
                            color = cardColor,
                            tonalElevation = lowContrastSurfaceElevation
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    Icons.Default.Groups,
                                    contentDescription = null,
                                    modifier = Modifier.padding(end = 12.dp).size(22.dp),
                                    tint = if (viewLocked) grayInk else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                // weight(1f) gives the text the remaining width, so the lock and
                                // arrow icons stay at the right edge. A long name wraps to two
                                // lines, then ends in an ellipsis.
                                Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                                    Text(
                                        group.name,
                                        style = MaterialTheme.typography.bodyLarge,
                                        fontWeight = FontWeight.Medium,
                                        color = if (viewLocked) grayInk else MaterialTheme.colorScheme.onSurface,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // The singular string is used only when memberCount is exactly
                                    // 1. Any other count, including 0, uses the "many" string. For
                                    // example, a group with 3 members owned by the user uses
                                    // group_member_line_many with 3 and the owner label.
                                    Text(
                                        stringResource(
                                            if (group.memberCount == 1) R.string.group_member_line_one
                                            else R.string.group_member_line_many,
                                            group.memberCount,
                                            stringResource(if (isOwner) R.string.role_owner else R.string.role_member)
                                        ),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = grayInk
                                    )
                                }
                                // The lock icon depends only on viewAllowed, so owners also see it
                                // on locked groups even though their tap still opens the group.
                                if (viewLocked) {
                                    Icon(
                                        Icons.Default.Lock,
                                        contentDescription = stringResource(R.string.premium_locked_cd),
                                        modifier = Modifier.padding(end = 4.dp),
                                        tint = grayInk
                                    )
                                }
                                // The arrow is drawn on every row, locked or not, at 60% alpha of
                                // onSurface.
                                Icon(
                                    Icons.Default.KeyboardArrowRight,
                                    contentDescription = stringResource(R.string.map_edit_group),
                                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                                )
                            }
                        }
                    }
                }
            }
            // The button sits outside the scrolling column, so it is always visible. It calls
            // onCreateClick directly; the screen applies no check of its own first.
            Button(
                onClick = onCreateClick,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsGroupsListScreen.addGroupLabel
            )
        }
    }
}
