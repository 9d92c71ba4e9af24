/*
 * Keeps the app's theme mode and accent seed: first-run chooser state in the "Settings"
 * preferences, saving through GalleryProfiles, and turning a seed into colors. On Android 11 and
 * later applyToActivity builds a tonal-spot palette from the seed and applies it as a runtime
 * color-resource override. The palette is cached by seed and dark mode. If that override fails, or
 * on older versions, a fixed palette style is applied instead, chosen by the seed's position among
 * the presets. signature lets callers notice when mode, seed or active profile changed.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.util.LruCache
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.obvoto.shared.controls.appearancePresetHexes
import com.google.android.material.color.ColorResourcesOverride
import com.google.android.material.color.MaterialColorUtilitiesHelper
import com.google.android.material.color.utilities.Hct
import com.google.android.material.color.utilities.SchemeTonalSpot

object AppAppearance {
    private const val THEME = "Theme"
    private const val SEED = "ThemeAccentSeed"
    /**
     * Stays absent until initialize runs; true means the chooser needs no showing, false means it
     * is still due.
     */
    private const val SEEN = "ThemeChooserSeen"

    // Preset accents from the shared catalog's hex strings, made opaque.
    val presets: IntArray =
        appearancePresetHexes.map { 0xFF000000.toInt() or it.toInt(16) }.toIntArray()
    /**
     * Holds at most four palettes keyed "seed:dark", e.g. one seed in light and dark plus two
     * more.
     */
    private val palettes = LruCache<String, Map<Int, Int>>(4)

    /**
     * Indexed by a preset's position in presets, so both lists must stay in the same order for
     * applyPresetPalette to pick the matching style.
     */
    private val legacyStyles = intArrayOf(
        R.style.ThemePalette0,
        R.style.ThemePalette1,
        R.style.ThemePalette2,
        R.style.ThemePalette3,
        R.style.ThemePalette4,
        R.style.ThemePalette5,
        R.style.ThemePalette6,
        R.style.ThemePalette7,
        R.style.ThemePalette8,
        R.style.ThemePalette9,
        R.style.ThemePalette10,
        R.style.ThemePalette11,
    )

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("Settings", Context.MODE_PRIVATE)

    /** Marks whether the theme chooser is still due and applies the saved night mode. */
    fun initialize(c: Context) {
        val p = prefs(c)
        if (!p.contains(SEEN)) {
            // Existing preferences or databases mean the app was used before, so the
            // chooser counts as seen; only a fresh install gets it.
            val existingApp = p.all.isNotEmpty() ||
                c.databaseList().any { !it.endsWith("-journal") }
            p.edit().putBoolean(SEEN, existingApp).apply()
        }
        // Sets the process-wide night mode from the stored setting, so later activities start in
        // it.
        AppCompatDelegate.setDefaultNightMode(SettingsSharedPrefs.getTheme(c))
    }

    /** True while the theme chooser has not been seen yet. */
    fun pending(c: Context): Boolean = !prefs(c).getBoolean(SEEN, true)

    /** Only a [MainActivity] that is not opened as a picker may offer the chooser. */
    fun offerSetup(a: Activity): Boolean =
        a is MainActivity && pending(a) &&
            !a.intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false) &&
            !a.intent.getBooleanExtra("app.iso.gk.SOURCE_PICKER", false)

    /**
     * Null means no accent seed, and wrap, applyToActivity and applyPresetPalette then leave
     * themes untouched.
     */
    fun seed(c: Context): Int? = ProfilePersistence.seed(c)

    /** Combines theme mode, accent seed and the active profile's identity and albums. */
    fun signature(c: Context): String {
        val mode = SettingsSharedPrefs.getTheme(c)
        val seed = seed(c)
        val active = GalleryProfiles.active(c)
        // Albums are sorted first, so the same set in a different order yields the same string; a
        // missing seed prints as "null".
        return "$mode:$seed:${active.id}${active.avatar}${active.albums.sorted().joinToString()}"
    }

    /**
     * MODE_NIGHT_FOLLOW_SYSTEM and any other value fall back to the night bit of this context's
     * current configuration.
     */
    fun dark(c: Context, mode: Int = SettingsSharedPrefs.getTheme(c)): Boolean = when (mode) {
        AppCompatDelegate.MODE_NIGHT_YES -> true
        AppCompatDelegate.MODE_NIGHT_NO -> false
        else -> (c.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    fun save(c: Context, mode: Int, seed: Int?) {
        // Any other mode, such as MODE_NIGHT_AUTO_BATTERY, throws IllegalArgumentException before
        // anything is saved.
        require(mode in listOf(
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_NO,
            AppCompatDelegate.MODE_NIGHT_YES,
        ))
        // The seed is normalized before saving, so older devices store one of the presets; null
        // passes through as null.
        GalleryProfiles.saveAppearance(c, mode, seed?.let { normalize(it) })
    }

    /** White or black, whichever contrasts more with [seed]. */
    fun onPrimary(seed: Int): Int =
        if (ColorUtils.calculateContrast(Color.WHITE, seed) >=
            ColorUtils.calculateContrast(Color.BLACK, seed)
        ) Color.WHITE else Color.BLACK

    /** Makes [seed] opaque; before Android 11 it snaps to the nearest preset by RGB distance. */
    fun normalize(seed: Int): Int {
        // Forces full alpha, e.g. 0x00336699 becomes 0xFF336699.
        val opaque = seed or 0xFF000000.toInt()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return opaque
        // Squared RGB distance; the largest, 3 × 255², is 195075 and fits an Int, and on a tie
        // minBy keeps the earlier preset.
        return presets.minBy { preset ->
            val dr = Color.red(preset) - Color.red(opaque)
            val dg = Color.green(preset) - Color.green(opaque)
            val db = Color.blue(preset) - Color.blue(opaque)
            dr * dr + dg * dg + db * db
        }
    }

    fun defaultPrimary(c: Context, dark: Boolean): Int {
        // Copies the application configuration and replaces only the night bits, leaving the other
        // uiMode fields as they were.
        val override = Configuration(c.applicationContext.resources.configuration).apply {
            uiMode =
                (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        }
        // Reads the resource under the forced mode, so the result does not depend on the calling
        // activity's current night setting.
        return c.applicationContext.createConfigurationContext(override)
            .getColor(R.color.md_theme_primary)
    }

    /** Surface color of the tonal-spot scheme for [seed]. */
    fun previewSurface(seed: Int, dark: Boolean): Int =
        SchemeTonalSpot(Hct.fromInt(seed), dark, 0.0).surface

    /** Color resource id -> ARGB for a seed, cached per seed and mode. */
    @Synchronized
    fun palette(seed: Int, dark: Boolean): Map<Int, Int> {
        val key = "$seed:$dark"
        // Runs under the object lock, so concurrent callers share one cache; a miss builds the
        // palette while holding the lock.
        return palettes.get(key) ?: buildPalette(seed, dark).also { palettes.put(key, it) }
    }

    private fun buildPalette(seed: Int, dark: Boolean): Map<Int, Int> {
        // Contrast level 0.0 is the scheme's standard contrast.
        val scheme = SchemeTonalSpot(Hct.fromInt(seed), dark, 0.0)
        val built = buildMap {
            // The library's own resource mapping goes in first so the app's entries below
            // overwrite any ids they share.
            putAll(MaterialColorUtilitiesHelper.createColorResourcesIdsToColorValues(scheme))
            // The app's own md_theme_* colors from the same scheme.
            putAll(
                mapOf(
                R.color.md_theme_primary to scheme.primary,
                R.color.md_theme_onPrimary to scheme.onPrimary,
                R.color.md_theme_primaryContainer to scheme.primaryContainer,
                R.color.md_theme_onPrimaryContainer to scheme.onPrimaryContainer,
                R.color.md_theme_secondary to scheme.secondary,
                R.color.md_theme_onSecondary to scheme.onSecondary,
                R.color.md_theme_secondaryContainer to scheme.secondaryContainer,
                R.color.md_theme_onSecondaryContainer to scheme.onSecondaryContainer,
                R.color.md_theme_tertiary to scheme.tertiary,
                R.color.md_theme_onTertiary to scheme.onTertiary,
                R.color.md_theme_tertiaryContainer to scheme.tertiaryContainer,
                R.color.md_theme_onTertiaryContainer to scheme.onTertiaryContainer,
                R.color.md_theme_error to scheme.error,
                R.color.md_theme_onError to scheme.onError,
                R.color.md_theme_errorContainer to scheme.errorContainer,
                R.color.md_theme_onErrorContainer to scheme.onErrorContainer,
                R.color.md_theme_background to scheme.background,
                R.color.md_theme_onBackground to scheme.onBackground,
                R.color.md_theme_surface to scheme.surface,
                R.color.md_theme_onSurface to scheme.onSurface,
                R.color.md_theme_surfaceVariant to scheme.surfaceVariant,
                R.color.md_theme_onSurfaceVariant to scheme.onSurfaceVariant,
                R.color.md_theme_outline to scheme.outline,
                R.color.md_theme_outlineVariant to scheme.outlineVariant,
                R.color.md_theme_scrim to scheme.scrim,
                R.color.md_theme_inverseSurface to scheme.inverseSurface,
                R.color.md_theme_inverseOnSurface to scheme.inverseOnSurface,
                R.color.md_theme_inversePrimary to scheme.inversePrimary,
                R.color.md_theme_primaryFixed to scheme.primaryFixed,
                R.color.md_theme_onPrimaryFixed to scheme.onPrimaryFixed,
                R.color.md_theme_primaryFixedDim to scheme.primaryFixedDim,
                R.color.md_theme_onPrimaryFixedVariant to scheme.onPrimaryFixedVariant,
                R.color.md_theme_secondaryFixed to scheme.secondaryFixed,
                R.color.md_theme_onSecondaryFixed to scheme.onSecondaryFixed,
                R.color.md_theme_secondaryFixedDim to scheme.secondaryFixedDim,
                R.color.md_theme_onSecondaryFixedVariant to scheme.onSecondaryFixedVariant,
                R.color.md_theme_tertiaryFixed to scheme.tertiaryFixed,
                R.color.md_theme_onTertiaryFixed to scheme.onTertiaryFixed,
                R.color.md_theme_tertiaryFixedDim to scheme.tertiaryFixedDim,
                R.color.md_theme_onTertiaryFixedVariant to scheme.onTertiaryFixedVariant,
                R.color.md_theme_surfaceDim to scheme.surfaceDim,
                R.color.md_theme_surfaceBright to scheme.surfaceBright,
                R.color.md_theme_surfaceContainerLowest to scheme.surfaceContainerLowest,
                R.color.md_theme_surfaceContainerLow to scheme.surfaceContainerLow,
                R.color.md_theme_surfaceContainer to scheme.surfaceContainer,
                R.color.md_theme_surfaceContainerHigh to scheme.surfaceContainerHigh,
                R.color.md_theme_surfaceContainerHighest to scheme.surfaceContainerHighest,
                ),
            )
            // The seed itself is used as the primary color, with a readable color on it.
            put(R.color.md_theme_primary, seed)
            put(R.color.md_theme_onPrimary, onPrimary(seed))
            // Material's personalized primary pair gets the same override, so both resource sets
            // show the exact seed rather than the scheme's primary tone.
            put(R.color.material_personalized_color_primary, seed)
            put(R.color.material_personalized_color_on_primary, onPrimary(seed))
        }
        return built
    }

    /** Wraps [base] in the app theme when an accent seed is set. */
    fun wrap(base: Context): Context {
        // With no seed the base context is returned unchanged.
        seed(base) ?: return base
        val wrapped = ContextThemeWrapper(base, R.style.AppTheme)
        // ContextThemeWrapper only takes an override configuration before its resources are first
        // read, so this must stay directly after construction.
        wrapped.applyOverrideConfiguration(Configuration())
        return wrapped
    }

    /** Apply the runtime overlay where supported; otherwise use palette styles. */
    fun applyToActivity(a: Activity) {
        val seed = seed(a) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any exception is reported under "appearance.palette" and counts as not applied, so
            // the preset styles still take effect.
            val applied = runCatching {
                // A null override instance also yields false and leads to the fallback.
                ColorResourcesOverride.getInstance()?.applyIfPossible(a, palette(seed, dark(a)))
                    ?: false
            }.onFailure { AppDiagnostics.report("appearance.palette", it) }.getOrDefault(false)
            if (!applied) applyPresetPalette(a)
        } else applyPresetPalette(a)
    }

    private fun applyPresetPalette(a: Activity) {
        val seed = seed(a) ?: return
        // A seed not among the presets gives indexOf -1, clamped to 0, so it falls back to the
        // first style; on Android 11 and later normalize keeps custom seeds, so they always land
        // there.
        val index = presets.indexOf(normalize(seed)).coerceAtLeast(0)
        // Forced, so values from a previously applied palette are replaced.
        a.theme.applyStyle(legacyStyles[index], true)
    }
}
