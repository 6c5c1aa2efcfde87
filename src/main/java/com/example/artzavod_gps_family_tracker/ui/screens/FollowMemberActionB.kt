/*
 * Turns one call to selectMemberToFollow into a no-argument callback bound to a single member.
 * Each constructor value goes through unchanged. The one computed argument is memberId, read from
 * member.id, and no other property of member is used here. The MutableState holders are shared, so
 * anything the called function writes to them is seen by every composable that reads those same
 * holders. The list, map, strings, scope and context are fixed at construction, so switching to
 * other ones requires creating a new instance.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import kotlinx.coroutines.CoroutineScope

/** Выбор участника для follow. */
internal class FollowMemberActionB(
    private val member: GroupMember,
    private val members: List<GroupMember>,
    private val isOwner: Boolean,
    private val lockedOwnerHint: String,
    private val lockedMemberHint: String,
    private val scope: CoroutineScope,
    private val followEnabledByMember: Map<Long, Boolean>,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val lockedTitle: String,
    private val followedMemberIdState: MutableState<Long>,
    private val isHistoryModeState: MutableState<Boolean>,
    private val isTripsModeState: MutableState<Boolean>,
    private val selectedTripIndexState: MutableState<Int>,
    private val historyPointsState: MutableState<List<MemberTrackPoint>>,
    private val historyCameraCenteredState: MutableState<Boolean>,
    private val lastHistoryFollowPointIdState: MutableState<Long>,
    private val historyFollowArmedState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Has the () -> Unit shape, so an instance can be handed to any parameter that takes such a
     * callback, such as a click handler.
     */
    override fun invoke() {
        selectMemberToFollow(
            members = members,
            isOwner = isOwner,
            lockedOwnerHint = lockedOwnerHint,
            lockedMemberHint = lockedMemberHint,
            scope = scope,
            followEnabledByMember = followEnabledByMember,
            context = context,
            snackbarHostState = snackbarHostState,
            lockedTitle = lockedTitle,
            followedMemberIdState = followedMemberIdState,
            isHistoryModeState = isHistoryModeState,
            isTripsModeState = isTripsModeState,
            selectedTripIndexState = selectedTripIndexState,
            historyPointsState = historyPointsState,
            historyCameraCenteredState = historyCameraCenteredState,
            lastHistoryFollowPointIdState = lastHistoryFollowPointIdState,
            historyFollowArmedState = historyFollowArmedState,
            memberId = member.id,
        )
    }
}
