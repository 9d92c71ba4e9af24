/*
 * Shows a single-choice language picker built by SharedChoiceDialog, with the entry matching the
 * current configuration's first locale preselected. Picking an entry passes its code and country
 * to LocaleHelper.setLocale, then restarts MainActivity in a fresh task without a transition
 * animation. The companion's fixed list supplies the labels, the preselected index and
 * currentLanguageName, so its order defines the indices the callback receives.
 */
package app.iso.gk.ui.dialog

import android.app.ActivityOptions
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.offcanvas.SharedChoiceDialog
import app.iso.gk.utils.LocaleHelper

class LanguageDialog : DialogFragment() {
    private data class Language(
        val code: String,
        val country: String,
        val name: Int
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return SharedChoiceDialog.create(
            context = context,
            title = getString(R.string.select_language),
            labels = languages.map { getString(it.name) },
            selected = selectedIndex(context)
        ) { index ->
            val language = languages[index]
            // The locale is set before the restart, so the new MainActivity is started only after
            // the change.
            LocaleHelper.setLocale(context, language.code, language.country)
            startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle()
            )
        }
    }

    companion object {
        private val languages = listOf(
            Language("en", "US", R.string.english),
            Language("es", "ES", R.string.spanish),
            Language("fr", "FR", R.string.french),
            Language("de", "DE", R.string.german),
            Language("it", "IT", R.string.italian),
            Language("pt", "PT", R.string.portuguese),
            Language("ru", "RU", R.string.russian),
            Language("bg", "BG", R.string.bulgarian),
            Language("zh", "CN", R.string.chinese),
            Language("ro", "RO", R.string.romanian),
        )

        private fun selectedIndex(context: Context): Int {
            val currentLanguage = context.resources.configuration.locales[0]?.language
            // Only the language code is compared, not the country; a current locale of "zh" gives
            // index 8, while an unlisted language gives -1, which is coerced to 0 (English).
            return languages.indexOfFirst { it.code == currentLanguage }.coerceAtLeast(0)
        }

        /**
         * Uses the same lookup as the preselection, so it also falls back to English when nothing
         * matches.
         */
        internal fun currentLanguageName(context: Context): String =
            context.getString(languages[selectedIndex(context)].name)
    }
}
