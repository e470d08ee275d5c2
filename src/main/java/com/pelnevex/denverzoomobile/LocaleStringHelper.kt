/*
 * Resolves a string resource in the language saved under the "Language" preference, defaulting to
 * "en", regardless of the context's current locale. On API 17 and above it reads from a temporary
 * configuration context. On older versions it switches the shared Resources locale, reads the
 * string and switches it back.
 */
package com.pelnevex.denverzoomobile

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager
import java.util.Locale

class LocaleStringHelper {

    companion object {
        fun localeStringResource(resourceId: Int, context: Context): String {
            // get locale from shared preferences
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val storedLanguage = preferences.getString("Language", "en")
            val locale = Locale(storedLanguage)

            // resolve the string in the stored locale
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The configuration is copied so that the caller's own resources keep their
                // locale.
                val configuration = Configuration(context.resources.configuration)
                configuration.setLocale(locale)
                context.createConfigurationContext(configuration).getText(resourceId).toString()
            } else {
                val resources = context.resources
                val conf = resources.configuration
                val savedLocale = conf.locale
                // This path changes the shared Resources, so the saved locale is restored after
                // the lookup to keep other reads in their original language.
                conf.locale = locale
                resources.updateConfiguration(conf, null)
                var result = resources.getString(resourceId)
                conf.locale = savedLocale
                resources.updateConfiguration(conf, null)
                result
            }
        }
    }
}
