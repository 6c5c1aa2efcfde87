/*
 * Wraps one call to selectMemberToFollow as a no-argument callback bound to a single member. Every
 * constructor value is passed through unchanged. The only derived argument is memberId, taken from
 * member.id, and no other property of member is read here. The MutableState holders are shared
 * objects, so any writes the called function makes to them reach every composable that reads the
 * same holders. The list, map, strings, scope and context are fixed when the instance is built, so
 * using different ones needs a new instance.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import kotlinx.coroutines.CoroutineScope

/** Выбор участника для follow. */
internal class FollowMemberActionA(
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
     * Matches the () -> Unit signature, so an instance can be passed anywhere such a callback is
     * expected, for example as a click handler.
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
