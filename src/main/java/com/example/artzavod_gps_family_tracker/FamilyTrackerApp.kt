/*
 * Sets up app-wide state once per process: the base context gets the saved language, and onCreate
 * then configures locales, currency and the networking singletons in a fixed sequence.
 */
package com.example.artzavod_gps_family_tracker

import android.app.Application
import android.content.Context
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.network.ApiHostRouter
import com.example.artzavod_gps_family_tracker.network.HttpClient

class FamilyTrackerApp : Application() {
    override fun attachBaseContext(base: Context) {
        // Whatever AppLanguage.wrap returns from the raw base context becomes the application's
        // base context, before onCreate runs.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        AppLanguage.syncFrameworkLocales(this, AppLanguage.savedTag(this))
        AppCurrency.apply(this)
        HttpClient.init(this)
        ApiHostRouter.init(this)
    }
}
