/*
 * Adds one lazy-list item per visible group member, each a clickable avatar, and must be called
 * from a LazyColumn or LazyRow content block because it extends LazyListScope. Drawing an item
 * uses only that member's own fields plus the shared avatar size and auth token. A tap forwards
 * the full parameter set to onMemberClick, including the whole members list and the MutableState
 * holders for following, history and trips modes. Those holders are passed as the same instances
 * the screen reads, so the handler works with live screen state rather than copies.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.ui.components.UserAvatar
import kotlinx.coroutines.CoroutineScope

/**
 * Avatar list of group members; tapping an avatar is handled by [onMemberClick].
 */
internal fun LazyListScope.memberAvatarItems(
    visibleMembers: List<GroupMember>,
    members: List<GroupMember>,
    isOwner: Boolean,
    lockedOwnerHint: String,
    lockedMemberHint: String,
    scope: CoroutineScope,
    lockedTitle: String,
    context: Context,
    followEnabledByMember: Map<Long, Boolean>,
    snackbarHostState: SnackbarHostState,
    followedMemberId: MutableState<Long>,
    isHistoryMode: MutableState<Boolean>,
    isTripsMode: MutableState<Boolean>,
    selectedTripIndex: MutableState<Int>,
    historyPoints: MutableState<List<MemberTrackPoint>>,
    historyCameraCentered: MutableState<Boolean>,
    lastHistoryFollowPointId: MutableState<Long>,
    historyFollowArmed: MutableState<Boolean>,
    memberAvatarSize: Dp,
    authToken: String?,
) {
    // Emits items in the order of visibleMembers, and an empty list adds nothing to the
    // surrounding lazy list.
    items(visibleMembers) { member ->
        Box(
            modifier = Modifier.clickable {
                // The clickable modifier sits on the Box around the avatar, so the whole avatar is
                // the tap target. The handler receives members, the complete list, which can
                // differ from visibleMembers, together with every state holder.
                onMemberClick(
                    member,
                    members,
                    isOwner,
                    lockedOwnerHint,
                    lockedMemberHint,
                    scope,
                    followEnabledByMember,
                    context,
                    snackbarHostState,
                    lockedTitle,
                    followedMemberId,
                    isHistoryMode,
                    isTripsMode,
                    selectedTripIndex,
                    historyPoints,
                    historyCameraCentered,
                    lastHistoryFollowPointId,
                    historyFollowArmed,
                )
            },
        ) {
            // Every member gets the online indicator, with its state taken from isOnline. A member
            // whose viewAllowed is false is drawn dimmed but stays clickable.
            UserAvatar(
                member.name,
                memberAvatarSize,
                member.avatarUrl,
                authToken,
                member.id,
                false,
                isOnline = member.isOnline,
                showOnlineIndicator = true,
                dimmed = !member.viewAllowed,
            )
        }
    }
}

/**
 * Click handler for member avatars in the bottom panel.
 */
private fun onMemberClick(
    member: GroupMember,
    members: List<GroupMember>,
    isOwner: Boolean,
    lockedOwnerHint: String,
    lockedMemberHint: String,
    scope: CoroutineScope,
    followEnabledByMember: Map<Long, Boolean>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    lockedTitle: String,
    followedMemberId: MutableState<Long>,
    isHistoryMode: MutableState<Boolean>,
    isTripsMode: MutableState<Boolean>,
    selectedTripIndex: MutableState<Int>,
    historyPoints: MutableState<List<MemberTrackPoint>>,
    historyCameraCentered: MutableState<Boolean>,
    lastHistoryFollowPointId: MutableState<Long>,
    historyFollowArmed: MutableState<Boolean>,
) {
    FollowMemberActionA(
        member, members, isOwner, lockedOwnerHint, lockedMemberHint, scope, followEnabledByMember, context,
        snackbarHostState, lockedTitle, followedMemberId, isHistoryMode, isTripsMode, selectedTripIndex,
        historyPoints, historyCameraCentered, lastHistoryFollowPointId, historyFollowArmed,
    )()
}
