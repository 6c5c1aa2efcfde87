package com.example.artzavod_gps_family_tracker.locale

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/** The app's language: its tag is kept in SharedPreferences and sent with every request. */
object AppLanguage {
    /** A language the app offers; help/<tag>.json uses the same tag. */
    data class Option(val tag: String, val title: String)

    val options: List<Option> = listOf(Option("en", "English"), Option("ru", "Русский"))

    private const val PREFS = "app_locale"
    private const val KEY = "language"

    @Volatile
    var currentTag: String = "en"
        private set

    /** The saved tag, or the device's language when the app offers it, else "en". */
    fun savedTag(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: Locale.getDefault().language.takeIf { lang -> options.any { it.tag == lang } }
            ?: "en"

    /** A context whose configuration has the saved locale. */
    fun wrap(base: Context): Context {
        val tag = savedTag(base)
        currentTag = tag
        val config = Configuration(base.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
        return ContextWrapper(base.createConfigurationContext(config))
    }

    /** Saves [tag] and makes it the locale of the app's requests and resources. */
    fun syncFrameworkLocales(context: Context, tag: String) {
        val chosen = options.find { it.tag == tag }?.tag ?: "en"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, chosen).apply()
        currentTag = chosen
        Locale.setDefault(Locale.forLanguageTag(chosen))
    }
}
