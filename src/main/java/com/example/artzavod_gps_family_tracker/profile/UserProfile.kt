package com.example.artzavod_gps_family_tracker.profile

/** The signed-in user as the API's {"user": {...}} gives it. */
data class UserProfile(
    val id: Long,
    val name: String,
    val email: String,
    val phone: String?,
    val phoneCountry: String?,
    val avatarUrl: String?,
    val appLanguage: String?,
    val preferredCurrency: String?,
)
