package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** No followed member, no selected trip, no last history point. */
internal const val NO_ID = -1L

/**
 * Follows the member [memberId] of [members]. A member whose follow is not enabled gets the premium
 * hint ("INFO|lockedTitle|hint") and nothing changes; otherwise the map follows that member and
 * leaves history and trips mode, clearing their states.
 */
@Suppress("UNUSED_PARAMETER")
internal fun selectMemberToFollow(
    members: List<GroupMember>,
    isOwner: Boolean,
    lockedOwnerHint: String,
    lockedMemberHint: String,
    scope: CoroutineScope,
    followEnabledByMember: Map<Long, Boolean>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    lockedTitle: String,
    followedMemberIdState: MutableState<Long>,
    isHistoryModeState: MutableState<Boolean>,
    isTripsModeState: MutableState<Boolean>,
    selectedTripIndexState: MutableState<Int>,
    historyPointsState: MutableState<List<MemberTrackPoint>>,
    historyCameraCenteredState: MutableState<Boolean>,
    lastHistoryFollowPointIdState: MutableState<Long>,
    historyFollowArmedState: MutableState<Boolean>,
    memberId: Long,
) {
    if (members.none { it.id == memberId }) return
    if (followEnabledByMember[memberId] != true) {
        val hint = if (isOwner) lockedOwnerHint else lockedMemberHint
        scope.launch { snackbarHostState.showSnackbar("INFO|$lockedTitle|$hint") }
        return
    }
    followedMemberIdState.value = memberId
    isHistoryModeState.value = false
    isTripsModeState.value = false
    selectedTripIndexState.value = -1
    historyPointsState.value = emptyList()
    historyCameraCenteredState.value = false
    lastHistoryFollowPointIdState.value = NO_ID
    historyFollowArmedState.value = false
}
