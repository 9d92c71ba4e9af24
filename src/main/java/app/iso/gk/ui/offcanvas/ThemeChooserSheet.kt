/*
 * Shows a bottom sheet where the user picks a night mode and an optional accent seed color,
 * previews the result, and then applies it. The Compose-observed fields mode, seed, hexDraft,
 * hexError and previewColors are shared between the view-based host and both ComposeViews, so
 * changing one recomposes the form. onCreate resolves the starting values, onCreateView builds the
 * form and action bar, and most edits go through updatePreview. applyAppearance does one of three
 * things: it returns a fragment result for the draft flow, saves to a non-active profile, or saves
 * globally and refreshes the activity.
 */
package app.iso.gk.ui.offcanvas

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.SettingsSharedPrefs
import app.obvoto.shared.controls.AppearanceActions
import app.obvoto.shared.controls.AppearanceForm
import app.obvoto.shared.controls.AppearanceIntro
import app.obvoto.shared.controls.isAppearanceHex
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ThemeChooserSheet : BottomSheetDialogFragment() {
    /**
     * False when arguments are missing or lack the key, so only show(initial = true) makes this
     * true.
     */
    private val initial get() = arguments?.getBoolean("initial") == true
    /**
     * Guards against a second apply. It is reset only on the paths that keep the sheet open for a
     * retry.
     */
    private var applying = false
    /**
     * Stays null until updatePreview runs, and the form draws nothing while it is null.
     */
    private var previewColors by mutableStateOf<PreviewColors?>(null)
    /**
     * onCreate always overwrites this before any view is built.
     */
    private var mode by mutableStateOf(-1)
    /**
     * Null means the default color with no custom seed. Otherwise it holds an ARGB color.
     */
    private var seed by mutableStateOf<Int?>(null)
    private var hexDraft by mutableStateOf("")
    private var hexError by mutableStateOf<String?>(null)
    /**
     * A counter rather than a flag, so each increment retriggers the LaunchedEffect keyed on it,
     * even for repeated errors.
     */
    private var hexFocusRequest by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first-run sheet cannot be dismissed by back or an outside touch, so a choice must be
        // made.
        isCancelable = !initial
        val profileId = arguments?.getString("profile")
        val draft = profileId?.let { id -> GalleryProfiles.list(requireContext()).find { it.id == id } }
        // Precedence is saved state, then the named profile, then draftMode, then the stored
        // theme. The saved state always carries "mode" because onSaveInstanceState writes it.
        mode =
            savedInstanceState?.getInt("mode")
                ?: draft?.mode
                ?: arguments?.takeIf { it.containsKey("draftMode") }?.getInt("draftMode")
                ?: SettingsSharedPrefs.getTheme(requireContext())
        // A Bundle cannot hold a null Int, so the "custom" and "draftCustom" flags encode it. For
        // example, custom=false with seed=0 restores null. Arguments without draftCustom come from
        // show(), so the stored app seed is used.
        seed =
            if (savedInstanceState != null) {
                savedInstanceState.getInt("seed").takeIf { savedInstanceState.getBoolean("custom") }
            } else if (draft != null) {
                draft.color
            } else if (arguments?.containsKey("draftCustom") != true) {
                AppAppearance.seed(requireContext())
            } else {
                requireArguments().getInt("draftColor").takeIf { requireArguments().getBoolean("draftCustom") }
            }
        // A restored draft keeps the user's unfinished text, including invalid text.
        hexDraft = savedInstanceState?.getString("hexDraft") ?: currentColorHex()
        hexError = savedInstanceState?.getString("hexError")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("mode", mode)
        outState.putBoolean("custom", seed != null)
        outState.putInt("seed", seed ?: 0)
        outState.putString("hexDraft", hexDraft)
        outState.putString("hexError", hexError)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        val ui = GroupedMenuUi(context)
        if (!initial) {
            // The header's close action just dismisses the sheet without applying anything.
            ui.header(if (arguments?.containsKey("draftResult") == true) "Step 2 of 3 · Theme & color" else "Theme & color") { dismiss() }
        }
        // Insertion order fixes the System, Light, Dark order that the form receives. Labels are
        // mapped back to AppCompat constants through value lookup.
        val modes = linkedMapOf("System" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, "Light" to AppCompatDelegate.MODE_NIGHT_NO, "Dark" to AppCompatDelegate.MODE_NIGHT_YES)
        val form = ComposeView(context).apply {
            tag = "theme.appearance.form"
            // Disposes the composition with the view tree's lifecycle, so it is not torn down on a
            // mere detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this@apply) {
                    val hexFocus = remember { FocusRequester() }
                    // Skips the initial 0, so focus moves to the hex field only after a failed
                    // validation.
                    LaunchedEffect(hexFocusRequest) { if (hexFocusRequest > 0) hexFocus.requestFocus() }
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        if (initial) AppearanceIntro(true)
                        // The callbacks set the mode from its label, set a normalized wheel color,
                        // route text to editHex, take a preset's color, or clear the seed. All of
                        // them except editHex then refresh the preview.
                        previewColors?.let { colors ->
                            AppearanceForm(modes.entries.find { it.value == mode }?.key, Color(colors.accent), Color(colors.foreground), hexDraft, seed?.formatColorHex(),
                                { mode = modes.getValue(it); updatePreview() },
                                { seed = AppAppearance.normalize(it.toArgb()); updatePreview() },
                                ::editHex,
                                { seed = it.color.toArgb(); updatePreview() },
                                { seed = null; updatePreview() },
                                modifier = Modifier.focusRequester(hexFocus), hexError = hexError, wheelColor = Color(seed ?: AppAppearance.presets[0]), previewSurface = Color(colors.surface),
                                description = if (seed == null) "Default blue · follows your chosen appearance" else if (Build.VERSION.SDK_INT < 30) "This Android version uses the nearest of 12 color palettes." else "Your color will be used throughout obvoTo.",
                                sheetStyle = true,
                            )
                        }
                    }
                }
            }
        }
        ui.column.addView(form, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // The draft flow wins over initial, because draft() never sets "initial".
        val action = if (arguments?.containsKey("draftResult") == true) "Next: avatar" else if (initial) "Continue" else "Apply theme"
        val actions = ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this@apply) {
                    // The action bar sits outside the scroll so it stays visible. A defaults
                    // button is offered only on first run.
                    AppearanceActions(action, ::validateAndApply, Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp), onDefaults = if (initial) ::applyDefaults else null, sheetStyle = true)
                }
            }
        }
        // Passing false keeps a hexDraft and hexError that were restored from saved state.
        updatePreview(false)
        // The height is the smaller of ui.dp(900) and 90% of the screen. On a 2000 px screen the
        // cap is 1800 px. The scroll takes the remaining space above the action bar.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val screenHeight = resources.displayMetrics.heightPixels
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                minOf(ui.dp(900), (screenHeight * 0.9f).toInt()),
            )
            addView(ui.scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    /**
     * Opens fully expanded so the tall layout is not shown at peek height.
     */
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Builds the preview from the seed when one is set. Otherwise the surface and accent come from
     * the theme defaults for the resolved dark state, and the foreground is derived from the
     * accent. With updateHex true, the text field snaps to the current color and clears its error.
     */
    private fun updatePreview(updateHex: Boolean = true) {
        val context = requireContext()
        val dark = AppAppearance.dark(context, mode)
        val surface = seed?.let { AppAppearance.previewSurface(it, dark) } ?: run {
            // Resolve the default surface color for the chosen day/night mode
            val configuration = Configuration(resources.configuration)
            // Clears only the night bits of uiMode and forces yes or no, so the color resource
            // resolves for the previewed mode rather than the current one.
            configuration.uiMode = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                (if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
            requireContext().applicationContext.createConfigurationContext(configuration).getColor(R.color.md_theme_surface)
        }
        val accent = seed ?: AppAppearance.defaultPrimary(requireContext(), dark)
        previewColors = PreviewColors(surface, accent, AppAppearance.onPrimary(accent))
        if (updateHex) {
            hexDraft = currentColorHex()
            hexError = null
        }
    }

    /**
     * Drops the alpha byte and pads to six uppercase digits, so 0xFF365E9D becomes "365E9D".
     */
    private fun Int.formatColorHex(): String = "%06X".format(this and 0xffffff)

    /**
     * Shows presets[0] when no seed is set, though seed itself stays null.
     */
    private fun currentColorHex(): String = "#" + (seed ?: AppAppearance.presets[0]).formatColorHex()

    /**
     * The raw text is always kept. Only a valid six-digit value changes the seed, and invalid text
     * leaves the seed and any error untouched. updateHex is false so the user's typing is not
     * reformatted under them.
     */
    private fun editHex(value: String) {
        hexDraft = value
        val digits = value.trim().removePrefix("#")
        if (!isAppearanceHex(digits)) return
        // Six digits parse as an opaque color, which is then normalized like wheel picks.
        seed = AppAppearance.normalize(android.graphics.Color.parseColor("#$digits"))
        hexError = null
        updatePreview(updateHex = false)
    }

    /**
     * Checks the visible text, not the seed, so stale invalid text blocks applying even though the
     * seed still holds the last valid color.
     */
    private fun validateAndApply() {
        if (!isAppearanceHex(hexDraft.trim().removePrefix("#"))) {
            hexError = "Enter a six-digit color, such as #365E9D"
            hexFocusRequest++
            return
        }
        applyAppearance()
    }

    /**
     * Applies the system mode and the default color without validating the hex field.
     */
    private fun applyDefaults() {
        mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        seed = null
        applyAppearance()
    }

    private fun applyAppearance() {
        if (applying) return
        applying = true
        // The draft flow only reports the choice to its caller and dismisses. Nothing is saved
        // here, and applying stays set.
        arguments?.getString("draftResult")?.let { key ->
            parentFragmentManager.setFragmentResult(key, bundleOf("mode" to mode, "custom" to (seed != null), "color" to (seed ?: 0)))
            dismiss()
            return
        }
        val activity = requireActivity()
        // A refusal resets the guard so the button works again.
        if (!BackupReadOnly.allow(activity)) {
            applying = false
            return
        }
        val profileId = arguments?.getString("profile")
        // Read before saving, so the night comparison below sees the previous value.
        val oldMode = SettingsSharedPrefs.getTheme(activity)
        try {
            // A profile other than the active one gets the appearance stored on it, with no change
            // to the running UI.
            if (profileId != null && GalleryProfiles.active(activity).id != profileId) {
                GalleryProfiles.appearance(activity, profileId, mode, seed)
                dismiss()
                return
            }
            AppAppearance.save(activity, mode, seed)
        } catch (e: Exception) {
            // Resets the guard, reports the error and keeps the sheet open for another try.
            applying = false
            AppDiagnostics.report("profile.appearance.save.failed", e)
            Toast.makeText(activity, R.string.profile_switch_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // Closes this sheet and any open SettingsOffCanvas before the activity may be recreated.
        parentFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach {
            if (it is SettingsOffCanvas || it == this) it.dismiss()
        }
        // When the resolved light/dark state changes, AppCompat applies it to running activities.
        // Otherwise the activity is recreated here so the new seed takes effect.
        val sameNight = AppAppearance.dark(activity, oldMode) == AppAppearance.dark(activity, mode)
        if (oldMode != mode) AppCompatDelegate.setDefaultNightMode(mode)
        // Example: oldMode System on a device in dark mode and new mode Dark both resolve to dark,
        // so only recreation applies the new seed.
        if (sameNight) activity.recreate()
    }

    companion object {
        /**
         * Shared by show and draft to find an existing sheet and avoid stacking duplicates.
         */
        const val TAG = "theme_chooser"

        /**
         * Does nothing after the manager's state is saved. showNow commits synchronously, so a
         * quick second call finds the tag and is ignored.
         */
        fun show(manager: FragmentManager, initial: Boolean = false, profileId: String? = null) {
            if (!manager.isStateSaved && manager.findFragmentByTag(TAG) == null) {
                ThemeChooserSheet().apply {
                    arguments = bundleOf("initial" to initial, "profile" to profileId)
                }
                    .showNow(manager, TAG)
            }
        }

        /**
         * A null color is sent as draftCustom=false with draftColor 0, which onCreate turns back
         * into a null seed.
         */
        fun draft(manager: FragmentManager, result: String, mode: Int, color: Int?) {
            if (!manager.isStateSaved && manager.findFragmentByTag(TAG) == null) {
                ThemeChooserSheet().apply {
                    arguments =
                        bundleOf(
                            "draftResult" to result,
                            "draftMode" to mode,
                            "draftCustom" to (color != null),
                            "draftColor" to (color ?: 0),
                        )
                }
                    .showNow(manager, TAG)
            }
        }
    }

    /**
     * All three are ARGB ints. Foreground is the color drawn on top of the accent.
     */
    private data class PreviewColors(val surface: Int, val accent: Int, val foreground: Int)
}
