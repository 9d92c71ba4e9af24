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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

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

    @Test
    @Config(shadows = [NoColorOverride::class], instrumentedPackages = ["com.google.android.material.color"])
    fun firstRunSeedColourAppliesItsPaletteToTheScreens() {
        val first = FromStart.start()
        first.tap("Not now")
        first.tap("Use color #006C4C")
        first.tap("Continue")
        val main = FromStart.resumed<MainActivity>()
        val primary = TypedValue().also { main.theme.resolveAttribute(R.attr.colorPrimary, it, true) }.data
        assertEquals(0xFF006C4C.toInt(), primary)
    }
}

/**
 * Robolectric's resources take Material's runtime colour table into colours but not into theme
 * attributes (the next Material view fails on ?android:textColorLink), so here the override reports
 * that it can't apply, as on a device where the loader can't be added: the app's preset palette
 * styles apply instead.
 */
@Implements(className = "com.google.android.material.color.ResourcesLoaderColorResourcesOverride", isInAndroidSdk = false)
class NoColorOverride {
    @Implementation
    fun applyIfPossible(context: android.content.Context, colors: Map<Int, Int>) = false
}
