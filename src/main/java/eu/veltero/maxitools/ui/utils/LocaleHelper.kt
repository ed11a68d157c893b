package eu.veltero.maxitools.ui.utils

import android.content.Context
import android.content.res.Configuration
import eu.veltero.maxitools.core.Settings
import java.util.Locale

object LocaleHelper {
    /**
     * Stores the language and makes it the locale of the app and of the given context.
     */
    fun setLocale(context: Context, code: String) {
        // The language is stored first, so MainActivity applies it again on every start.
        Settings.setSelectedLanguage(context, code)
        val locale = Locale(code)
        Locale.setDefault(locale)
        // The set holds one entry when both contexts share one Resources, so each Resources object
        // is updated once.
        for (resources in setOf(context.resources, context.applicationContext.resources)) {
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }

    /**
     * Clears the stored language, so the next start keeps the system's locale.
     */
    fun setDefaultLocale(context: Context) {
        Settings.setSelectedLanguage(context, null)
    }
}
