/*
 * Runs the first step of a profile setup wizard in a bottom sheet: a name field, a summary of
 * chosen album folders, an embedded AlbumsFragment for picking them, and Back/Next actions. The
 * draft (name, folders, theme mode and color, avatar) lives in fields here and survives recreation
 * through onSaveInstanceState and onCreate. Next validates, then opens ThemeChooserSheet; its
 * fragment result opens ProfileAvatarSheet, whose result either goes back to the theme step or
 * saves the profile in finishProfile. In music mode the theme and avatar steps are skipped and
 * Next saves directly.
 */
package app.iso.gk.ui.offcanvas

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentManager
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.mainnavigation.AlbumsFragment
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.SettingsSharedPrefs
import app.obvoto.shared.screens.ProfileAlbumChoice
import app.obvoto.shared.screens.ProfileAlbumSelection
import app.obvoto.shared.screens.ProfileAlbumSelectionModes
import app.obvoto.shared.screens.ProfileDraftActions
import app.obvoto.shared.screens.ProfileDraftName
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File
import kotlin.math.min

class ProfileAlbumsSheet : BottomSheetDialogFragment(), AlbumChoiceHost {
    private val musicFolders get() = arguments?.getBoolean("musicFolders") == true
    private var editing: String? = null
    override val chosenAlbums = GallerySelection()
    private var name by mutableStateOf(TextFieldValue(""))
    private var nameError by mutableStateOf<String?>(null)
    var nameFocusRequest by mutableIntStateOf(0)
        private set
    /**
     * -1 only until onCreate fills it from saved state, the edited profile or the global theme
     * setting.
     */
    private var draftMode = -1
    private var draftColor: Int? = null
    private var draftAvatar = "person"
    private val themeKey = "profile-setup-theme"
    private val avatarKey = "profile-setup-avatar"
    /**
     * Null until onViewCreated commits the child AlbumsFragment into the content container.
     */
    private fun picker() =
        childFragmentManager.findFragmentById(R.id.profile_album_content) as? AlbumsFragment

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        editing = arguments?.getString("profile")
        // Null when creating, or when no stored profile has the edited id; the draft then starts
        // from defaults.
        val profile = GalleryProfiles.list(requireContext()).firstOrNull { it.id == editing }
        name = TextFieldValue(state?.getString("name") ?: profile?.name ?: "")
        nameError = state?.getString("nameError")
        // Saved state wins over the stored profile, which wins over the app-wide setting, so a
        // rotation keeps unsaved edits.
        draftMode = state?.getInt("mode") ?: profile?.mode ?: SettingsSharedPrefs.getTheme(requireContext())
        // With saved state the color is kept only if the custom flag is set, otherwise it is null.
        // Without saved state the profile's color is used, or the app's seed color for a new
        // profile.
        draftColor = if (state != null) state.getBoolean("custom").takeIf { it }?.let { state.getInt("color") }
        else if (profile != null) profile.color else AppAppearance.seed(requireContext())
        draftAvatar = state?.getString("avatar") ?: profile?.avatar ?: "person"
        chosenAlbums.rangeMode = state?.getBoolean("rangeMode") ?: false
        chosenAlbums.replace(state?.getStringArrayList("selected") ?: profile?.albums ?: emptySet())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val context = requireContext(); val ui = GroupedMenuUi(context)
        val root = LinearLayout(context).apply {
            // Height is the smaller of 900dp and 90% of the screen, e.g. a 2000px screen at 3x
            // density gives min(2700, 1800) = 1800px.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, min(ui.dp(900), (resources.displayMetrics.heightPixels * .9f).toInt()))
            orientation = LinearLayout.VERTICAL; setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
        }
        // A local counter shared by the header composition and the selection change listener
        // below; bumping it is what makes Compose redraw the selection summary.
        var albumChangeRevision by mutableIntStateOf(0)
        root.addView(ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool); setContent {
                SharedAndroidTheme(this) {
                    Column {
                        Text(if (musicFolders) "Add music to profile" else "Step 1 of 3 · ${if (editing == null) "Create profile" else "Edit profile"}", modifier = Modifier.padding(start = 4.dp, bottom = 12.dp), style = MaterialTheme.typography.headlineSmall.copy(fontSize = 22.sp))
                        if (musicFolders) Text("Choose music albums below, or tap the highlighted folder button to select a folder from your device.", modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp))
                        else {
                            val nameFocus = remember { FocusRequester() }
                            // Keyed on the request counter, so the field is focused only after a
                            // validation error raises it above 0, never on first display.
                            LaunchedEffect(nameFocusRequest) { if (nameFocusRequest > 0) nameFocus.requestFocus() }
                            ProfileDraftName(
                                name, { name = it; nameError = null }, Modifier.focusRequester(nameFocus),
                                nameError, "Give your profile a name you'll recognize", MaterialTheme.typography.bodyLarge.copy(fontSize = 21.sp)
                            )
                        }
                        // Reading the revision recomposes this block whenever the selection changes.
                        albumChangeRevision
                        val selectedCount = chosenAlbums.size()
                        ProfileAlbumSelection(
                            albums = chosenAlbums.keys.map { path -> ProfileAlbumChoice(path, File(path).name.ifBlank { path }) },
                            status = if (editing == "all-media" && selectedCount == 0) "All albums · select folders to limit"
                            else "$selectedCount ${if (selectedCount == 1) "album/folder" else "albums/folders"} selected",
                            onToggle = chosenAlbums::toggle, {}, modes = ProfileAlbumSelectionModes(
                            rangeMode = chosenAlbums.rangeMode, rangeLabel = getString(R.string.selection_range_mode),
                            singleLabel = getString(R.string.selection_single_mode), onRangeModeChange = { chosenAlbums.rangeMode = it }
                        )
                        )
                    }
                }
            }
        }, LinearLayout.LayoutParams(-1, -2))
        // Each selection change redraws the summary and asks the embedded picker to refresh its
        // marks. The listener is removed in onDestroyView.
        chosenAlbums.onChanged = { albumChangeRevision++; picker()?.refreshAlbumChoices() }
        // Weight 1 with height 0 lets the album picker fill whatever space the header and actions
        // leave.
        root.addView(FrameLayout(context).apply { id = R.id.profile_album_content }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedAndroidTheme(this) {
                    ProfileDraftActions(
                        if (musicFolders) "Save folders" else "Next: theme",
                        this@ProfileAlbumsSheet::dismiss,
                        {
                            // Validation runs before any next step. A profile limit error opens
                            // the Pro sheet instead; any other argument error is shown under the
                            // name field and refocuses it.
                            try {
                                GalleryProfiles.validate(
                                    context, editing, name.text, chosenAlbums.keys.toSet()
                                )
                                nameError = null
                                if (musicFolders) finishProfile() else openTheme()
                            } catch (reached: GalleryProfiles.ProfileLimitReached) {
                                showPro()
                            } catch (error: IllegalArgumentException) {
                                nameError = error.message; nameFocusRequest++
                            }
                        }
                    )
                }
            }
        }, LinearLayout.LayoutParams(-1, -2))
        return root
    }

    /**
     * Albums without a folder path are ignored. In range mode a tap starts a range instead of
     * toggling a single folder.
     */
    override fun chooseAlbum(album: Album) {
        album.folderPath?.let {
            if (chosenAlbums.rangeMode) chosenAlbums.startRange(it) else chosenAlbums.toggle(it)
        }
    }
    /**
     * A picked device folder is always selected rather than toggled, so picking it again never
     * removes it.
     */
    override fun chooseFolder(path: String, uri: Uri) {
        chosenAlbums.select(path)
        val context = requireContext()
        // The tree URI is stored and the library refreshed only the first time this URI is seen.
        if (uri !in SettingsSharedPrefs.getExternalMediaTreeUris(context)) {
            SettingsSharedPrefs.addExternalMediaTreeUri(uri, context)
            (requireActivity().application as App).libraryViewModel.refreshGrantedFolder(uri)
        }
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)
        // Both listeners are tied to the view lifecycle, so results arriving after the view is
        // gone are not delivered here.
        parentFragmentManager.setFragmentResultListener(themeKey, viewLifecycleOwner) { _, result ->
            draftMode = result.getInt("mode")
            draftColor = result.getBoolean("custom").takeIf { it }?.let { result.getInt("color") }
            // Posting lets the theme sheet's result dispatch finish before the avatar sheet is
            // shown; isAdded skips it if this sheet was dismissed meanwhile.
            view.post { if (isAdded) openAvatar() }
        }
        parentFragmentManager.setFragmentResultListener(
            avatarKey, viewLifecycleOwner
        ) { _, result ->
            draftAvatar = result.getString("avatar") ?: draftAvatar
            view.post {
                // The avatar sheet's back flag returns to the theme step; otherwise the wizard
                // ends and the profile is saved.
                if (isAdded) if (result.getBoolean("back")) openTheme() else finishProfile()
            }
        }
        // The picker is added only when the container is empty, so a restored child fragment is
        // reused after recreation. commitNow makes it findable at once by picker().
        if (childFragmentManager.findFragmentById(R.id.profile_album_content) == null) childFragmentManager.beginTransaction()
            .replace(R.id.profile_album_content, AlbumsFragment()).commitNow()
        // Posted so the picker's view exists before it is asked to focus its system folder button.
        if (musicFolders) view.post { if (isAdded) picker()?.focusSystemFolderPicker() }
    }

    private fun openTheme() = ThemeChooserSheet.draft(
        parentFragmentManager, themeKey, draftMode, draftColor
    )

    private fun openAvatar() {
        // The tag check keeps a second avatar sheet from stacking when results arrive twice.
        if (parentFragmentManager.findFragmentByTag("profile-setup-avatar") == null) {
            ProfileAvatarSheet()
                .apply {
                    arguments = Bundle().apply {
                        putString("result", avatarKey); putString("name", name.text)
                        putString("avatar", draftAvatar); putInt("mode", draftMode)
                        // A nullable color is passed as a hasColor flag plus an int, with 0 as
                        // filler when there is no color.
                        putBoolean("hasColor", draftColor != null); putInt(
                        "color",
                        draftColor ?: 0
                    ); putBoolean("wizard", true)
                    }
                }.showNow(parentFragmentManager, "profile-setup-avatar")
        }
    }

    private fun showPro() {
        if (parentFragmentManager.findFragmentByTag("obvoto-pro") == null) ProSheet().show(
            parentFragmentManager,
            "obvoto-pro"
        )
    }

    private fun finishProfile() {
        try {
            // Read before saving, because the save decides the profile's id.
            val created = editing == null;
            val saved = GalleryProfiles.save(
                requireContext(),
                editing,
                name.text,
                chosenAlbums.keys.toSet(),
                draftMode to draftColor,
                draftAvatar
            ); val activity = requireActivity(); dismiss()
            // A new profile is always switched to; an edited one only when it is the active one,
            // so its changes apply right away.
            if (created || GalleryProfiles.active(activity).id == saved.id) ProfilesSheet.activate(
                activity,
                saved.id
            )
        } catch (required: GalleryProfiles.ProfileAuthenticationRequired) {
            // Once authentication succeeds the save is retried, unless the sheet has been removed
            // by then.
            ProfileAuthentication.require(
                requireActivity(),
                required.profileId
            ) { if (isAdded) finishProfile() }
        } catch (reached: GalleryProfiles.ProfileLimitReached) {
            showPro()
        } catch (error: IllegalArgumentException) {
            nameError = error.message
        }
    }

    override fun onStart() {
        // Opens fully expanded and skips the collapsed state, so dragging down dismisses the sheet
        // rather than half-hiding it.
        super.onStart(); (dialog as? BottomSheetDialog)?.behavior?.let {
            it.state = BottomSheetBehavior.STATE_EXPANDED; it.skipCollapsed = true
        }
    }

    /**
     * Uses the same keys that onCreate reads back. The color is stored as a custom flag plus a
     * value, so a null color comes back as null.
     */
    override fun onSaveInstanceState(state: Bundle) {
        state.putBoolean("rangeMode", chosenAlbums.rangeMode)
        state.putString("name", name.text); state.putString("nameError", nameError)
        state.putStringArrayList("selected", ArrayList(chosenAlbums.keys))
        state.putInt("mode", draftMode)
        state.putInt("color", draftColor ?: 0); state.putBoolean("custom", draftColor != null)
        state.putString("avatar", draftAvatar); super.onSaveInstanceState(state)
    }

    override fun onDestroyView() {
        // Detaching the listener stops selection changes from touching a disposed composition or a
        // destroyed picker.
        chosenAlbums.onChanged = null; super.onDestroyView()
    }

    companion object {
        const val TAG = "profile-albums"

        /**
         * Skipped once state is saved, since showNow would fail then, and when a sheet with this
         * tag is already open. A null id starts a new profile.
         */
        fun show(manager: FragmentManager, id: String? = null) {
            if (!manager.isStateSaved && manager.findFragmentByTag(TAG) == null) {
                ProfileAlbumsSheet().apply { arguments = Bundle().apply { putString("profile", id) } }
                    .showNow(manager, TAG)
            }
        }

        /**
         * Music mode always edits an existing profile, so the id is required.
         */
        fun music(manager: FragmentManager, id: String) {
            if (!manager.isStateSaved && manager.findFragmentByTag(TAG) == null) {
                ProfileAlbumsSheet().apply {
                    arguments = Bundle().apply {
                        putString("profile", id); putBoolean("musicFolders", true)
                    }
                }.showNow(manager, TAG)
            }
        }
    }
}
