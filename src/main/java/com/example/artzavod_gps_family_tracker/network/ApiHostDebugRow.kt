package com.example.artzavod_gps_family_tracker.network

/** Состояние зеркал после последнего запроса. */
data class ApiHostDebugRow(
    val base: String,
    val host: String,
    val status: ApiHostAttemptStatus,
    val avgMs: Long?,
    val lastMs: Long?,
)
