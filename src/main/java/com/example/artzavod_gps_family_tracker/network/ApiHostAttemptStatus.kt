package com.example.artzavod_gps_family_tracker.network

enum class ApiHostAttemptStatus { SUCCESS, FAILED, QUEUED }
