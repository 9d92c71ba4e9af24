/*
 * Shows the gallery profiles in a bottom sheet where the user can switch profile, create one, or
 * open a per-profile options menu, and holds the shared logic for activating a profile on the host
 * activity. Each call to render() empties root and rebuilds it. It shows the options menu when
 * focusedProfile still matches a listed profile, and the profile list otherwise. Between onStart
 * and onStop, a listener on the "gallery_profiles" preferences re-renders the sheet whenever
 * profile data changes. Opening a profile's options and activating a profile both pass through
 * ProfileAuthentication.require first.
 */
package app.iso.gk.ui.offcanvas

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.iso.gk.utils.SettingsSharedPrefs
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.screens.ProfileChooserRow
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ProfilesSheet : BottomSheetDialogFragment() {
    /**
     * Id of the profile whose options menu is showing; null means the list. If the id no longer
     * matches any listed profile, for example after deletion, render() falls back to the list.
     */
    private var focusedProfile: String? = null
    private lateinit var root: FrameLayout

    /**
     * Kept in a field so the same instance is registered in onStart and unregistered in onStop;
     * SharedPreferences holds registered listeners only weakly, so a temporary lambda could be
     * collected.
     */
    private val listener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            // Re-render later on the view's queue, only while the view still exists.
            view?.post { if (view != null) render() }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        state: Bundle?,
    ): View {
        // root stays the same container for the view's life, and render() swaps its single child
        // between the list and the options menu. It must be assigned before render() runs, since
        // render() clears and fills it.
        root = FrameLayout(requireContext())
        root.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        render()
        return root
    }

    override fun onStart() {
        super.onStart()
        // Mode 0 is Context.MODE_PRIVATE; this must name the same file as the unregister call in
        // onStop.
        requireContext().getSharedPreferences("gallery_profiles", 0)
            .registerOnSharedPreferenceChangeListener(listener)
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // Opens fully expanded, and skipCollapsed makes a downward drag dismiss the sheet
            // rather than stop at peek height.
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
    }

    override fun onStop() {
        requireContext().getSharedPreferences("gallery_profiles", 0)
            .unregisterOnSharedPreferenceChangeListener(listener)
        super.onStop()
    }

    private fun render() {
        val context = requireContext()
        // Looks the id up in the current list, so a focused profile that has since been deleted
        // yields null and the list is shown.
        val focused = focusedProfile?.let { id -> GalleryProfiles.list(context).find { it.id == id } }
        if (focused != null) {
            renderOptions(focused)
            return
        }
        val menu = GroupedMenuUi(context)
        menu.header("Profiles") { dismiss() }
        menu.navigationButton("Create profile") {
            // Without room for another profile, creating one opens the Pro sheet instead.
            if (GalleryProfiles.canCreate(context)) {
                ProfileAlbumsSheet.show(parentFragmentManager)
            } else {
                showPro()
            }
        }

        menu.column.addView(TextView(context).apply {
            // The dev-preview suffix is appended only when LIMITS_PREVIEW_ONLY is set.
            text = "Free: 1 custom profile · Pro: unlimited profiles" +
                if (ReleaseCapabilities.LIMITS_PREVIEW_ONLY) " · Dev preview" else ""
            textSize = 13f
        })

        menu.column.addView(TextView(context).apply {
            text = "Choose albums for each profile. Other app settings and your files stay unchanged."
            setPadding(0, menu.dp(8), 0, menu.dp(8))
        })

        // These are snapshots taken at render time; the Compose content does not observe
        // preferences, so updates depend on render() being called again.
        val active = GalleryProfiles.active(context)
        val profiles = GalleryProfiles.list(context)
        menu.column.addView(
            ComposeView(context).apply {
                // When a later render removes this view from root it detaches, and its composition
                // is disposed then.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                setContent {
                    SharedAndroidTheme(this) {
                        val typography = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp)
                        Column {
                            // The summary reads "All albums" only for an "all-media" profile with
                            // no albums; any other profile shows its count, e.g. 3 albums gives "3
                            // albums" and an empty custom profile "0 albums".
                            profiles.forEach { profile ->
                                ProfileChooserRow(
                                    name = profile.name,
                                    albumSummary =
                                        if (profile.id == "all-media" && profile.albums.isEmpty()) {
                                            "All albums"
                                        } else {
                                            "${profile.albums.size} albums"
                                        },
                                    active = profile.id == active.id,
                                    onOpen = { activate(requireActivity(), profile.id) },
                                    options = { description ->
                                        HeaderAction(description, { options(profile) }) {
                                            // The overflow action goes through options(), which
                                            // may ask for authentication before focusing the
                                            // profile.
                                            Text("⋮")
                                        }
                                    },
                                    nameStyle = typography,
                                    summaryStyle = typography,
                                    contentPadding = PaddingValues(horizontal = 8.dp),
                                )
                            }
                        }
                    }
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // Clearing first keeps exactly one menu inside root.
        root.removeAllViews()
        root.addView(
            menu.scroll,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    private fun showPro() {
        // The tag check stops repeated taps from stacking a second Pro sheet.
        if (parentFragmentManager.findFragmentByTag("obvoto-pro") == null) {
            ProSheet().show(parentFragmentManager, "obvoto-pro")
        }
    }

    private fun avatar(profile: GalleryProfiles.Profile) {
        // The request key matches the "result" argument given to ProfileAvatarSheet, and the
        // listener is bound to this view's lifecycle. A result without "avatar" changes nothing; a
        // saved avatar on the active profile is re-applied through activate().
        parentFragmentManager.setFragmentResultListener(
            "profile-avatar-edit",
            viewLifecycleOwner,
        ) { _, result ->
            result.getString("avatar")?.let {
                GalleryProfiles.avatar(requireContext(), profile.id, it)
                if (GalleryProfiles.active(requireContext()).id == profile.id) {
                    activate(requireActivity(), profile.id)
                }
            }
        }
        ProfileAvatarSheet().apply {
            arguments =
                Bundle().apply {
                    putString("result", "profile-avatar-edit")
                    putString("name", profile.name)
                    putString("avatar", profile.avatar)
                    putInt("mode", profile.mode)
                    // A Bundle cannot hold a null int, so color is written as 0 when absent and
                    // hasColor tells the receiver whether it is set.
                    putBoolean("hasColor", profile.color != null)
                    putInt("color", profile.color ?: 0)
                }
        }.show(parentFragmentManager, "profile-avatar")
    }

    private fun options(profile: GalleryProfiles.Profile) {
        // After successful authentication, options() is retried only if the fragment is still
        // added, and the retry checks authorization again.
        if (!ProfileSecurity.authorized(requireContext(), profile.id)) {
            ProfileAuthentication.require(requireActivity(), profile.id) {
                if (isAdded) options(profile)
            }
            return
        }
        focusedProfile = profile.id
        render()
    }

    private fun renderOptions(profile: GalleryProfiles.Profile) {
        // When "all-media" is the only profile, just theme and security are offered; "all-media"
        // is never offered for deletion.
        val onlyProfile = profile.id == "all-media" && GalleryProfiles.list(requireContext()).size == 1
        val actions = if (onlyProfile) {
            listOf("Theme & color", "Security & lock")
        } else {
            listOf("Edit name & albums", "Theme & color", "Avatar", "Security & lock", "Move up", "Move down") +
                if (profile.id == "all-media") emptyList() else listOf("Delete profile")
        }
        val context = requireContext()
        val menu = GroupedMenuUi(context)
        // The header's back action clears the focus and returns to the list.
        menu.header(profile.name) { focusedProfile = null; render() }
        for (action in actions) {
            menu.sharedRow(action, destructive = action == "Delete profile") {
                // The sheet returns to the list before the action runs, so the list is what
                // remains beneath any sheet or dialog the action opens.
                focusedProfile = null
                render()
                when (action) {
                    "Edit name & albums" -> ProfileAlbumsSheet.show(parentFragmentManager, profile.id)
                    "Theme & color" -> ThemeChooserSheet.show(parentFragmentManager, profileId = profile.id)
                    "Avatar" -> avatar(profile)
                    "Security & lock" -> ProfileSecuritySheet.open(requireActivity(), profile.id)
                    "Move up" -> GalleryProfiles.move(requireContext(), profile.id, -1)
                    "Move down" -> GalleryProfiles.move(requireContext(), profile.id, 1)
                    "Delete profile" -> showSharedConfirmation(
                        activity = requireActivity(),
                        title = "Delete ${profile.name}?",
                        message = "Only this profile will be removed. Its albums and files will stay on your device.",
                        confirmLabel = "Delete profile",
                        dismissLabel = getString(android.R.string.cancel),
                        owner = viewLifecycleOwner,
                        tag = "profile-delete-confirmation",
                    ) {
                        // Read before deleting, because afterwards the active profile may no
                        // longer be this one.
                        val deletingActive = GalleryProfiles.active(requireContext()).id == profile.id
                        try {
                            GalleryProfiles.delete(requireContext(), profile.id)
                        } catch (_: ProfileSecurity.StorageFailure) {
                            MaterialAlertDialogBuilder(requireContext())
                                .setTitle(R.string.profile_cleanup_incomplete)
                                .setMessage(R.string.profile_cleanup_incomplete_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                        }
                        // Deleting the active profile switches to "all-media", which passes
                        // through authentication; otherwise the list is redrawn.
                        if (deletingActive) activate(requireActivity(), "all-media") else render()
                    }
                }
            }
        }
        root.removeAllViews()
        root.addView(
            menu.scroll,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    companion object {
        const val TAG = "gallery-profiles"

        fun show(manager: FragmentManager) {
            // Showing a dialog after state is saved would throw when its transaction commits, so
            // the call is skipped then, as it is when the sheet is already present.
            if (!manager.isStateSaved && manager.findFragmentByTag(TAG) == null) {
                ProfilesSheet().show(manager, TAG)
            }
        }

        /**
         * Opens a profile's options directly after authentication, reusing an existing sheet if
         * one is present.
         */
        fun showSettings(host: FragmentActivity, id: String) {
            ProfileAuthentication.require(host, id) {
                val manager = host.supportFragmentManager
                if (!manager.isStateSaved) {
                    var sheet = manager.findFragmentByTag(TAG) as? ProfilesSheet
                    if (sheet == null) {
                        sheet = ProfilesSheet()
                        // showNow adds the fragment synchronously, so its view and root exist
                        // before options() calls render().
                        sheet.showNow(manager, TAG)
                    }
                    // An unknown id leaves the sheet on the list.
                    GalleryProfiles.list(host).firstOrNull { it.id == id }?.let(sheet::options)
                }
            }
        }

        fun activate(host: FragmentActivity, id: String) {
            // Every activation is gated by authentication for the target profile.
            ProfileAuthentication.require(host, id) { activateAuthorized(host, id) }
        }

        private fun activateAuthorized(host: FragmentActivity, id: String) {
            // Profile id and night mode are captured before the switch so they can be compared
            // inside the callback.
            val previous = GalleryProfiles.active(host).id
            val previousTheme = AppCompatDelegate.getDefaultNightMode()
            ProfileActivation.switch(host, id) {
                // Dismisses every dialog fragment, this sheet included; state loss is allowed so
                // it still works after state has been saved.
                host.supportFragmentManager.fragments
                    .filterIsInstance<DialogFragment>()
                    .forEach { it.dismissAllowingStateLoss() }
                CrossAlbumSelection.clear()
                // The extra is set only on a real change and carries the new active profile's
                // name.
                if (previous != id) {
                    host.intent.putExtra(
                        "app.iso.gk.PROFILE_SWITCHED",
                        GalleryProfiles.active(host).name,
                    )
                }
                // Leave an open album's info screen for the albums list.
                (host as? MainActivity)?.let { activity ->
                    val navigationHost = activity.supportFragmentManager
                        .findFragmentById(R.id.main_nav_host_fragment)
                        as? NavHostFragment
                    val navigation = navigationHost?.navController
                    if (navigation?.currentDestination?.id == R.id.albumInfoFragment) {
                        // Pops back to albumsFragment and keeps it, since inclusive is false.
                        navigation.popBackStack(R.id.albumsFragment, false)
                    }
                }
                // Apply the active profile's theme if it differs. AppCompat recreates the activity
                // only when the light/dark state changes; otherwise it is recreated here.
                val sameNight = AppAppearance.dark(host, previousTheme) ==
                    AppAppearance.dark(host, SettingsSharedPrefs.getTheme(host))
                if (previousTheme != SettingsSharedPrefs.getTheme(host)) {
                    AppCompatDelegate.setDefaultNightMode(
                        SettingsSharedPrefs.getTheme(host),
                    )
                }
                if (sameNight) host.recreate()
            }
        }
    }
}
