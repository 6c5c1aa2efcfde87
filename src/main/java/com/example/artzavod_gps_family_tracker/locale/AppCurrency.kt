package com.example.artzavod_gps_family_tracker.locale

import android.content.Context

/** The user's preferred currency: kept in SharedPreferences and sent with every request. */
object AppCurrency {
    private const val PREFS = "app_locale"
    private const val KEY = "currency"
    private const val DEFAULT = "USD"

    @Volatile
    var currentCode: String = DEFAULT
        private set

    /** Reads the saved code into [currentCode]. */
    fun apply(context: Context) {
        currentCode = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: DEFAULT
    }
}
