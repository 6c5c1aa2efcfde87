package com.example.artzavod_gps_family_tracker.groups

/** A group of the user; role is "owner" or "member", viewAllowed is false for a locked group. */
data class GroupInfo(val id: Long, val name: String, val memberCount: Int, val role: String, val viewAllowed: Boolean)

/** A member of a group. */
data class GroupMember(val id: Long, val name: String, val avatarUrl: String?, val isOnline: Boolean, val viewAllowed: Boolean)

/** One point of a member's location history. */
data class MemberTrackPoint(val id: Long, val lat: Double, val lon: Double, val time: Long)
