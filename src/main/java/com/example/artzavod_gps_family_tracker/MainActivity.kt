/*
 * Starts the app's single Compose UI with the token read from SharedPreferences, and keeps all
 * navigation in TrackerApp's remembered state: one Screen value picks the content and one
 * GroupDialog value picks the overlay. Group data flows from GroupsRepository through groupsCall
 * into the groups list, which every screen and dialog reads. Create and join go through the same
 * call, so each success is followed by a fresh list. Opening a group sets groupId before switching
 * to GROUP, because the map screen finds its group by that id and draws nothing when it is
 * missing. GroupMapScreen loads that group's members and hands them, with its follow and history
 * states, to the avatar row beside a MapKit view bound to the lifecycle.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.GroupsRepository
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.ui.screens.CameraListenerDisposable
import com.example.artzavod_gps_family_tracker.ui.screens.CreateGroupDialog
import com.example.artzavod_gps_family_tracker.ui.screens.GroupPickerDialog
import com.example.artzavod_gps_family_tracker.ui.screens.GroupPickerScreen
import com.example.artzavod_gps_family_tracker.ui.screens.GroupsListScreen
import com.example.artzavod_gps_family_tracker.ui.screens.JoinGroupDialog
import com.example.artzavod_gps_family_tracker.ui.screens.MapViewLifecycleDisposable
import com.example.artzavod_gps_family_tracker.ui.screens.NO_ID
import com.example.artzavod_gps_family_tracker.ui.screens.UpdatesScreen
import com.example.artzavod_gps_family_tracker.ui.screens.memberAvatarItems
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The API token that sign-in (not part of this app) keeps in the app's SharedPreferences. */
internal fun savedAuthToken(context: Context): String? =
    context.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("token", null)

/**
 * PICKER is the root: back is intercepted only on the other screens, so on PICKER the system back
 * goes to the activity. GROUPS_LIST and UPDATES are reached from the group map's menu.
 */
private enum class Screen { PICKER, GROUP, GROUPS_LIST, UPDATES }

/**
 * One value for all dialogs, so at most one is shown at a time; switching from PICK to CREATE or
 * JOIN replaces the dialog in place.
 */
private enum class GroupDialog { NONE, CREATE, JOIN, PICK }

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing token becomes an empty string and is still passed to every request; nothing
        // here checks for sign-in.
        val token = savedAuthToken(this).orEmpty()
        // finish is handed down so that back on the picker screen closes the activity.
        setContent { MaterialTheme { TrackerApp(token, onFinish = ::finish) } }
    }
}

@Composable
private fun TrackerApp(token: String, onFinish: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Replaced as a whole by each successful groupsCall. It is empty until the first list arrives,
    // so the picker starts with no groups.
    var groups by remember { mutableStateOf(emptyList<GroupInfo>()) }
    var screen by remember { mutableStateOf(Screen.PICKER) }
    // Null until a group is opened. It survives leaving the map, which lets back from the list or
    // updates screen return to that group.
    var groupId by remember { mutableStateOf<Long?>(null) }
    var dialog by remember { mutableStateOf(GroupDialog.NONE) }
    var groupNameInput by remember { mutableStateOf("") }
    var joinCodeInput by remember { mutableStateOf("") }
    // True from the start of a groupsCall until its result is back; the create and join dialogs
    // receive it to show that a request is running.
    var busy by remember { mutableStateOf(false) }

    // Runs a groups call off the main thread; a success refreshes the list, a failure shows its message.
    fun groupsCall(call: () -> Result<GroupInfo>?) {
        // Set before launching, so the dialogs see it in the same frame as the click.
        busy = true
        scope.launch {
            // Runs on IO because the repository calls block. map drops the call's own GroupInfo,
            // and a null call counts as success; only then is the list fetched. mapCatching skips
            // the list after a failed call and turns a thrown list error into a failure. Example:
            // a join that fails yields its own exception and makes no list request, while a create
            // that succeeds yields the new full list.
            val result = withContext(Dispatchers.IO) {
                (call()?.map { } ?: Result.success(Unit)).mapCatching { GroupsRepository.list(token).getOrThrow() }
            }
            // Cleared on both outcomes, back in the composition's scope where state may change.
            busy = false
            // Success closes whatever dialog is open. A failure keeps the dialog open and shows
            // the error text, or the exception's string when it has no message.
            result.onSuccess { groups = it; dialog = GroupDialog.NONE }
                .onFailure { snackbarHostState.showSnackbar(it.message ?: it.toString()) }
        }
    }
    // The initial load, restarted if the token changes; the null call means list only.
    LaunchedEffect(token) { groupsCall { null } }
    // GROUP goes back to PICKER. GROUPS_LIST and UPDATES go back to the opened group, or to PICKER
    // when none was opened. Example: with group 5 open, choosing Updates from the menu and
    // pressing back shows group 5's map again.
    BackHandler(enabled = screen != Screen.PICKER) { screen = if (screen == Screen.GROUP) Screen.PICKER else Screen.GROUP.takeIf { groupId != null } ?: Screen.PICKER }
    // Order matters: groupId must be set before the screen turns to GROUP. The dialog is closed
    // here so that choosing from the picker dialog also dismisses it.
    val openGroup: (Long) -> Unit = { groupId = it; dialog = GroupDialog.NONE; screen = Screen.GROUP }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsMainActivityKt.snackbar) }) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // Only the current screen is composed, so leaving a screen drops its remembered state
            // and ends its effects, such as the members load and the map's lifecycle observer.
            when (screen) {
                Screen.PICKER -> GroupPickerScreen(
                    groups = groups,
                    onSelectGroup = openGroup,
                    onCreateClick = { dialog = GroupDialog.CREATE },
                    onJoinClick = { dialog = GroupDialog.JOIN },
                    onBackClick = onFinish,
                )
                // When groupId is not in the current list, for example after a refresh that no
                // longer holds it, this branch draws nothing; back still leads to PICKER.
                Screen.GROUP -> groups.find { it.id == groupId }?.let { group ->
                    GroupMapScreen(
                        group = group,
                        token = token,
                        snackbarHostState = snackbarHostState,
                        onPickGroup = { dialog = GroupDialog.PICK },
                        onMenu = { screen = it },
                    )
                }
                // Its back button goes straight to PICKER, unlike the system back, which returns
                // to the open group.
                Screen.GROUPS_LIST -> GroupsListScreen(
                    groups = groups,
                    onGroupClick = { openGroup(it.id) },
                    onCreateClick = { dialog = GroupDialog.CREATE },
                    onBackClick = { screen = Screen.PICKER },
                )
                // Gets the token so it can load the latest release itself.
                Screen.UPDATES -> UpdatesScreen(token = token, onBackClick = { screen = Screen.PICKER })
            }
        }
    }
    // Composed after the Scaffold, so the chosen dialog lies over whichever screen is shown.
    when (dialog) {
        GroupDialog.NONE -> Unit
        // groupName is the open group's name, or null when none is open. The input is cleared
        // right after the request starts, before its result, so a failed create leaves the dialog
        // open with an empty field.
        GroupDialog.CREATE -> CreateGroupDialog(
            groupNameInput = groupNameInput,
            onGroupNameChange = { groupNameInput = it },
            groups = groups,
            busy = busy,
            groupName = groups.find { it.id == groupId }?.name,
            onCreate = { name -> groupsCall { GroupsRepository.create(token, name) }; groupNameInput = "" },
            onDismiss = { dialog = GroupDialog.NONE },
        )
        // Same flow as create: the code goes to join, the field is cleared at once, and a success
        // re-lists the groups and closes the dialog.
        GroupDialog.JOIN -> JoinGroupDialog(
            joinCodeInput = joinCodeInput,
            onJoinCodeChange = { joinCodeInput = it },
            busy = busy,
            joinCode = null,
            onJoin = { code -> groupsCall { GroupsRepository.join(token, code) }; joinCodeInput = "" },
            onDismiss = { dialog = GroupDialog.NONE },
        )
        // Picking a group goes through openGroup, which closes this dialog; create and join swap
        // it for their own dialog.
        GroupDialog.PICK -> GroupPickerDialog(
            groups = groups,
            selectedGroupName = groups.find { it.id == groupId }?.name,
            onSelectGroup = openGroup,
            onCreateClick = { dialog = GroupDialog.CREATE },
            onJoinClick = { dialog = GroupDialog.JOIN },
            onDismiss = { dialog = GroupDialog.NONE },
        )
    }
}

/** A group: the map area, the members to follow, and the menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupMapScreen(
    group: GroupInfo,
    token: String,
    snackbarHostState: SnackbarHostState,
    onPickGroup: () -> Unit,
    onMenu: (Screen) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the group id, so switching groups starts from an empty row until the new members
    // arrive.
    var members by remember(group.id) { mutableStateOf(emptyList<GroupMember>()) }
    // Restarts when the group changes, cancelling a load still running for the previous group. A
    // failure leaves the list empty and shows a snackbar.
    LaunchedEffect(group.id) {
        withContext(Dispatchers.IO) { GroupsRepository.members(token, group.id) }
            .onSuccess { members = it }
            .onFailure { snackbarHostState.showSnackbar(it.message ?: it.toString()) }
    }
    // Keyed on the group, so a new group starts with no followed member. The history and trip
    // states below have no key and keep their values when the group changes while this screen
    // stays shown.
    val followedMemberId = remember(group.id) { mutableStateOf(NO_ID) }
    // These are passed to the avatar row as MutableState objects, so changes made there recompose
    // this screen. selectMemberToFollow takes the same set of states and resets them when
    // following succeeds.
    val isHistoryMode = remember { mutableStateOf(false) }
    val isTripsMode = remember { mutableStateOf(false) }
    val selectedTripIndex = remember { mutableStateOf(-1) }
    val historyPoints = remember { mutableStateOf(emptyList<MemberTrackPoint>()) }
    val historyCameraCentered = remember { mutableStateOf(false) }
    val lastHistoryFollowPointId = remember { mutableStateOf(NO_ID) }
    val historyFollowArmed = remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Resolved here in composition and passed down as plain strings for the locked-follow
    // snackbar.
    val lockedTitle = stringResource(R.string.menu_premium)
    val lockedOwnerHint = stringResource(R.string.premium_locked_group_owner_hint)
    val lockedMemberHint = stringResource(R.string.premium_locked_group_member_hint)

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(group.name) },
            actions = {
                TextButton(onClick = onPickGroup) { Text(stringResource(R.string.map_select_group)) }
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = null) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // The menu closes before navigating. onMenu only sets the screen, and the
                    // system back from there returns to this group.
                    DropdownMenuItem(text = { Text(stringResource(R.string.menu_groups)) }, onClick = { menuOpen = false; onMenu(Screen.GROUPS_LIST) })
                    DropdownMenuItem(text = { Text(stringResource(R.string.menu_updates)) }, onClick = { menuOpen = false; onMenu(Screen.UPDATES) })
                }
            },
        )
        // weight(1f) gives the map all the height left between the top bar and the 72 dp avatar
        // row.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            MapArea()
            // The label appears only while the followed id matches a loaded member; a member
            // missing from the list shows nothing.
            members.find { it.id == followedMemberId.value }?.let { Text("→ ${it.name}", modifier = Modifier.padding(16.dp)) }
        }
        LazyRow(modifier = Modifier.fillMaxWidth().height(72.dp).padding(8.dp)) {
            // The whole list goes in as both the visible members and all members. isOwner holds
            // only when role is exactly "owner". followEnabledByMember maps each id to
            // viewAllowed, which GroupsRepository reads as true when the server omits it.
            memberAvatarItems(
                visibleMembers = members,
                members = members,
                isOwner = group.role == "owner",
                lockedOwnerHint = lockedOwnerHint,
                lockedMemberHint = lockedMemberHint,
                scope = scope,
                lockedTitle = lockedTitle,
                context = context,
                followEnabledByMember = members.associate { it.id to it.viewAllowed },
                snackbarHostState = snackbarHostState,
                followedMemberId = followedMemberId,
                isHistoryMode = isHistoryMode,
                isTripsMode = isTripsMode,
                selectedTripIndex = selectedTripIndex,
                historyPoints = historyPoints,
                historyCameraCentered = historyCameraCentered,
                lastHistoryFollowPointId = lastHistoryFollowPointId,
                historyFollowArmed = historyFollowArmed,
                memberAvatarSize = 48.dp,
                authToken = token,
            )
        }
    }
}

/** The MapKit view, started and stopped with the screen's lifecycle, with a camera listener while it is shown. */
@Composable
private fun MapArea() {
    val context = LocalContext.current
    // Remembered so that recompositions keep one MapView; the AndroidView factory below returns
    // this same instance.
    val mapView = remember { MapView(context) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the view and the lifecycle, so a new lifecycle owner re-registers. A
    // LifecycleRegistry replays events up to its current state to a new observer, so onStart is
    // called at once when the screen is already started.
    DisposableEffect(mapView, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) mapView.onStart()
            if (event == Lifecycle.Event.ON_STOP) mapView.onStop()
        }
        lifecycle.addObserver(observer)
        // The returned result holds the lifecycle, the observer and the view for this effect's
        // disposal.
        MapViewLifecycleDisposable(lifecycle, observer, mapView)
    }
    // A separate effect registers the camera listener on the map while the view is composed;
    // CameraListenerDisposable gets the view and the listener for its disposal.
    DisposableEffect(mapView) {
        val listener = object : CameraListener {}
        mapView.map.addCameraListener(listener)
        CameraListenerDisposable(mapView, listener)
    }
    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
}
