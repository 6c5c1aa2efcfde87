/*
 * Calls the group endpoints of the API through HttpClient.requestJson and turns each JSON answer
 * into the model types, returning a Result. Parsing runs inside Result.map, which does not catch,
 * so a body without the expected key throws from the call instead of giving a failure. Create and
 * join read the single group under "group"; list and members read arrays.
 */
package com.example.artzavod_gps_family_tracker.groups

import com.example.artzavod_gps_family_tracker.network.ApiBaseUrls
import com.example.artzavod_gps_family_tracker.network.HttpClient
import org.json.JSONArray
import org.json.JSONObject

/** The user's groups on the API: list, create, join, and a group's members. */
object GroupsRepository {
    /**
     * Base of all four URLs: join appends /join, and members appends /{id}/members.
     */
    private val groupsUrl = "${ApiBaseUrls.ORIGIN}/api/groups"

    /** GET /api/groups */
    fun list(token: String): Result<List<GroupInfo>> =
        HttpClient.requestJson(url = groupsUrl, method = "GET", token = token, payload = null, errorPrefix = "Load groups failed")
            .map { response -> JSONObject(response).getJSONArray("groups").objects().map(::parseGroup) }

    /** POST /api/groups */
    fun create(token: String, name: String): Result<GroupInfo> =
        HttpClient.requestJson(
            url = groupsUrl,
            method = "POST",
            token = token,
            payload = JSONObject().put("name", name),
            errorPrefix = "Create group failed",
        ).map { response -> parseGroup(JSONObject(response).getJSONObject("group")) }

    /** POST /api/groups/join */
    fun join(token: String, code: String): Result<GroupInfo> =
        HttpClient.requestJson(
            url = "$groupsUrl/join",
            method = "POST",
            token = token,
            payload = JSONObject().put("code", code),
            errorPrefix = "Join group failed",
        ).map { response -> parseGroup(JSONObject(response).getJSONObject("group")) }

    /** GET /api/groups/{id}/members */
    fun members(token: String, groupId: Long): Result<List<GroupMember>> =
        HttpClient.requestJson(
            url = "$groupsUrl/$groupId/members",
            method = "GET",
            token = token,
            payload = null,
            errorPrefix = "Load members failed",
        ).map { response ->
            JSONObject(response).getJSONArray("members").objects().map { m ->
                GroupMember(
                    id = m.getLong("id"),
                    name = m.optString("name"),
                    avatarUrl = m.optString("avatar_url").takeIf { it.isNotBlank() },
                    isOnline = m.optBoolean("is_online"),
                    viewAllowed = m.optBoolean("view_allowed", true),
                )
            }
        }

    /**
     * Shared by list, create and join. Only id is required. A missing name or role becomes an
     * empty string, member_count becomes 0 and view_allowed becomes true, so a group without a
     * role is never treated as owned.
     */
    private fun parseGroup(g: JSONObject): GroupInfo = GroupInfo(
        id = g.getLong("id"),
        name = g.optString("name"),
        memberCount = g.optInt("member_count"),
        role = g.optString("role"),
        viewAllowed = g.optBoolean("view_allowed", true),
    )

    /**
     * Indexes from 0 until length, so an empty array gives an empty list; an element that is not
     * an object throws.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
