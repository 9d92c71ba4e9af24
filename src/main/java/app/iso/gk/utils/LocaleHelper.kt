/*
 * Stores the user's chosen language and country in the AppPreferences store and returns a context
 * whose configuration uses that locale. onAttach reads the stored pair, falling back to the
 * current default locale, and passes it to setLocale. setLocale saves the pair again and builds
 * the localized context.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"
    private const val SELECTED_COUNTRY = "Locale.Helper.Selected.Country"

    fun onAttach(context: Context): Context {
        // updateResources itself changes Locale.getDefault, so this fallback follows the last
        // locale applied in the process.
        val lang = getPersistedData(context, Locale.getDefault().language)
        val country = getPersistedCountry(context, Locale.getDefault().country)
        return setLocale(context, lang, country)
    }

    fun setLocale(context: Context, language: String, country: String): Context {
        persist(context, language, country)
        return updateResources(context, language, country)
    }

    private fun getPersistedData(context: Context, defaultLanguage: String): String {
        return getPreferences(context).getString(SELECTED_LANGUAGE, defaultLanguage) ?: defaultLanguage
    }

    private fun getPersistedCountry(context: Context, defaultCountry: String): String {
        return getPreferences(context).getString(SELECTED_COUNTRY, defaultCountry) ?: defaultCountry
    }

    private fun persist(context: Context, language: String, country: String) {
        val preferences = getPreferences(context)
        val editor = preferences.edit()
        editor.putString(SELECTED_LANGUAGE, language)
        editor.putString(SELECTED_COUNTRY, country)
        // apply saves in the background, so the values may not be on disk yet when this returns.
        editor.apply()
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
    }

    private fun updateResources(context: Context, language: String, country: String): Context {
        val locale = Locale(language, country)
        // Changes the process-wide default, which affects any formatting that uses
        // Locale.getDefault, not just this context.
        Locale.setDefault(locale)

        // A fresh Configuration carries only the locale and layout direction as overrides;
        // createConfigurationContext applies them over the context's own configuration, so callers
        // must use the returned context.
        val configuration = Configuration()
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)

        return context.createConfigurationContext(configuration)
    }
}
