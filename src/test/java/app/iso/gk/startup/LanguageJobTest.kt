/*
 * Picks a language in the settings panel and checks the locale of the MainActivity started next.
 * Not now and Continue first dismiss the first-start sheets. The panel is then taken as the single
 * SettingsOffCanvas fragment, whose language button opens the chooser.
 */
package app.iso.gk.startup

import android.view.View
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The language chosen in Settings, applied when the app restarts its main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LanguageJobTest {
    @Test
    fun languageChoiceAppliesAfterTheRestart() {
        FromStart.start().tap("Not now")
        FromStart.resumed<MainActivity>().tap("Continue")
        val main = FromStart.resumed<MainActivity>()
        main.tap("Settings")
        val settings = main.supportFragmentManager.fragments.filterIsInstance<SettingsOffCanvas>().single()
        // The button is clicked on the view itself, and idle lets the chooser show before Français
        // is tapped.
        settings.requireView().findViewById<View>(R.id.btnLanguage).performClick()
        FromStart.idle()
        main.tap("Français")
        val restarted = FromStart.next(main, MainActivity::class.java)
        // The restart is a new MainActivity launch, and its first configured locale must be
        // French.
        assertEquals("fr", restarted.resources.configuration.locales[0].language)
    }
}
