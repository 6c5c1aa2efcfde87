package com.example.artzavod_gps_family_tracker.update

/** The latest release as the API gives it; fileUrl is where its APK lies. */
data class AppRelease(val version: String, val notes: String, val fileUrl: String)
