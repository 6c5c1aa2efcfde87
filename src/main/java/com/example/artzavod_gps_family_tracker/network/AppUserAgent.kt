package com.example.artzavod_gps_family_tracker.network

object AppUserAgent {
    val value: String by lazy {
        val base = System.getProperty("http.agent") ?: "Android"
        "gps-family-tracker/0.4.1096 ($base)"
    }
}
