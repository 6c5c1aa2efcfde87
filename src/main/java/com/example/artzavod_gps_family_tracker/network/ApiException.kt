package com.example.artzavod_gps_family_tracker.network

/** An error answer of the API: its HTTP status and the fields of its JSON body. */
class ApiException(
    message: String,
    val httpCode: Int?,
    val code: String?,
    val viewerRole: String?,
    val canPurchase: Boolean?,
) : Exception(message)
