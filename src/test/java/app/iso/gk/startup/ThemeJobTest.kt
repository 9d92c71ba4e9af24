package app.iso.gk.startup

import android.content.res.Configuration
import android.util.TypedValue
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The first-run theme choice, made where the user makes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ThemeJobTest {
    private fun MainActivity.surface() = TypedValue().also { theme.resolveAttribute(R.attr.colorSurface, it, true) }.data

    @Test
    fun firstRunDarkThemeAppliesToTheScreens() {
        val first = FromStart.start()
        first.tap("Not now")
        first.tap("Dark theme")
        first.tap("Continue")
        val main = FromStart.resumed<MainActivity>()
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // Its colours come from the night resources, and Settings shows the choice.
        assertEquals(main.getColor(R.color.md_theme_surface), main.surface())
        main.tap("Settings")
        assertTrue("Dark" in main.onScreen())
    }
}
