/*
 * A bottom sheet fragment that shows photo or video actions as a Compose tree hosted inside native
 * Android views. onCreateView reads the video and recycled flags, builds a native section, and
 * fills the slots of ViewerActionsLayout with tiles, controls, preferences, organize actions and
 * tabs. Tile, organize and wallpaper choices go through dispatch, which dismisses the sheet and
 * forwards a view id. The Compose state fields selectedVideo and revision drive recomposition, and
 * refresh bumps revision to rebuild the keyed sections. The companion functions create the sheet
 * under the tag "viewerActions" and skip when a fragment with that tag already exists.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentManager
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.ui.custom.SwipeTabsLayout
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.screens.ViewerActionTiles
import app.obvoto.shared.screens.ViewerActionsLayout
import app.obvoto.shared.screens.ViewerAdjustmentPage
import app.obvoto.shared.screens.ViewerControlAction
import app.obvoto.shared.screens.ViewerControlMenuState
import app.obvoto.shared.screens.ViewerOrganizeAction
import app.obvoto.shared.screens.ViewerQuickAction
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors

// Bottom sheet for the viewer's context-sensitive actions.
class ViewerActionsSheet : BottomSheetDialogFragment() {

    /**
     * Implemented by the parent fragment or the activity; when either implements it, it is used
     * instead of the onAction callback.
     */
    interface Host { fun onViewerAction(id: Int) }

    /**
     * Set only by show and kept in this instance rather than in arguments; dispatch uses it only
     * when neither the parent fragment nor the activity is a Host.
     */
    private var onAction: ((Int) -> Unit)? = null
    /**
     * Compose state, so reading it inside setContent makes the content recompose when the
     * Photo/Video choice changes.
     */
    private var selectedVideo by mutableStateOf(false)
    /**
     * Read from arguments on each access; getBoolean returns false when the key is absent, so
     * sheets created by show are not settings-only.
     */
    private val settingsOnly get() = requireArguments().getBoolean("settingsOnly")
    /**
     * The index order matters: 0 means Photo and 1 means Video, both here and in configureSwipes.
     */
    private val viewerTabs = listOf("Photo", "Video")
    /**
     * Used as a key for several sections, so each increment discards their composition and builds
     * it again.
     */
    private var revision by mutableIntStateOf(0)

    /**
     * Dismisses first, then tries the parent fragment's Host, then the activity's Host.
     * onViewerAction returns Unit, which is non-null, so onAction runs only when no Host is found.
     */
    private fun dispatch(id: Int) {
        dismiss()
        (parentFragment as? Host ?: activity as? Host)?.onViewerAction(id) ?: onAction?.invoke(id)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, saved: Bundle?): View {
        // On first creation this reads "video" from the arguments. After recreation it reads
        // "selectedVideo" from the saved bundle, so a switch to Video survives rotation.
        selectedVideo = (saved ?: requireArguments()).getBoolean(if (saved != null) "selectedVideo" else "video")
        // False for sheets opened by showSettings, which never put this key.
        val recycled = requireArguments().getBoolean("recycled")
        val ui = GroupedMenuUi(requireContext())
        // Built in a separate GroupedMenuUi and shown later through an AndroidView slot. The pro
        // card opens ProSheet on the parent fragment manager.
        val sectionContainer = nativeSection {
            proCard { ProSheet.showOnce(parentFragmentManager) }
            SheetNavigationActions.addTo(this, this@ViewerActionsSheet)
        }
        // Native text views whose look the Compose content mirrors.
        val titleView = TextView(ui.context).apply { textSize = 22f }
        // These views are never added to the layout; they are only read for their default text
        // colour, size and typeface.
        val sectionView = TextView(ui.context).apply { textSize = 12f }
        val bodyView = TextView(ui.context)
        // Resolves the theme's colorPrimary against the column and reuses it for headings and
        // icons.
        val accent = Color(MaterialColors.getColor(ui.column, R.attr.colorPrimary))
        val tabs = SwipeTabsLayout(ui.context)
        // The early return stops repeat work when the tab is already selected. Otherwise it
        // rebuilds the swipe pages so the current page matches, and scrolls back to the top.
        fun choose(video: Boolean) {
            if (selectedVideo == video) return; selectedVideo = video
            tabs.configureSwipes(::choose); ui.scroll.scrollTo(0, 0)
        }
        // Sets up the initial swipe pages from the selectedVideo value read above.
        tabs.configureSwipes(::choose)
        ui.column.addView(ComposeView(ui.context).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, which ties it
            // to the fragment's view rather than to window detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Reading both state values here subscribes the whole content to them.
                val video = selectedVideo
                val currentRevision = revision
                val density = LocalDensity.current
                // textSize is in pixels, so it is converted to sp with the current density; a 22sp
                // title at density 2 reads as 44px and converts back to 22sp.
                fun style(source: TextView) = TextStyle(
                    color = Color(source.currentTextColor),
                    fontSize = with(density) { source.textSize.toSp() },
                    fontFamily = FontFamily(source.typeface),
                )
                // The title style also sets the tint of the close icon through titleView's colour
                // below.
                val titleStyle = style(titleView)
                ViewerActionsLayout(
                    video,
                    titleStyle,
                    { AndroidView(factory = { sectionContainer }, modifier = Modifier.fillMaxWidth()) },
                    { title -> SettingsSectionHeading(title, style(sectionView).copy(color = accent)) },
                    {
                        // Tile clicks map each quick action to a view id through tileId and then
                        // go through dispatch.
                        ViewerActionTiles(recycled, !settingsOnly, false, style(sectionView), { dispatch(tileId(it)) }) { action, modifier ->
                            Icon(painterResource(tileIcon(action, video)), null, modifier, accent)
                        }
                    },
                    { key(currentRevision) { viewerControls(ui, video, recycled) } },
                    { key(currentRevision, video) { SharedViewerChromePreferences.Content(ui, !video, ::refresh) } },
                    {
                        // Keyed on revision, so a refresh recreates the organize section with
                        // current values.
                        key(currentRevision) {
                            // Only RENAME, DETAILS and DELETE are forwarded; any other organize
                            // action is ignored here.
                            SharedViewerOrganize.Content(ui, recycled, !settingsOnly) { action ->
                                when (action) {
                                    ViewerOrganizeAction.RENAME -> dispatch(R.id.actionRename)
                                    ViewerOrganizeAction.DETAILS -> dispatch(R.id.btnDetails)
                                    ViewerOrganizeAction.DELETE -> dispatch(R.id.btnDelete)
                                    else -> Unit
                                }
                            }
                        }
                    },
                    {
                        // Close dismisses directly without dispatching an id.
                        HeaderAction("Close", ::dismiss) {
                            Icon(painterResource(R.drawable.ic_close), null, Modifier.size(24.dp),
                                Color(titleView.currentTextColor))
                        }
                    },
                    settingsOnly = settingsOnly,
                    tabs = {
                        SharedConnectedChoiceTabs.Content(ui, viewerTabs, if (video) 1 else 0) { choose(it == 1) }
                    },
                    switchMode = {
                        AndroidView(factory = { ui.shortcutButton("") { choose(!selectedVideo) } },
                            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                            update = { it.text = if (video) "Switch to Photo settings" else "Switch to Video settings" })
                    },
                    previewHint = {
                        BasicText("Open a ${if (video) "video" else "photo"} to use media actions and live controls.",
                            Modifier.padding(vertical = 8.dp), style(bodyView))
                    },
                )
            }
        }, LinearLayout.LayoutParams(-1, -2))
        // The tabs layout wraps the scroll view and becomes the fragment's root view.
        tabs.addView(ui.scroll)
        return tabs
    }

    /**
     * Swipe pages are offered only in settings-only mode; otherwise the list is empty. The current
     * page name comes from selectedVideo, and the callback treats "Video" as true.
     */
    private fun SwipeTabsLayout.configureSwipes(choose: (Boolean) -> Unit) {
        pages(
            if (settingsOnly) viewerTabs else emptyList(),
            viewerTabs[if (selectedVideo) 1 else 0],
        ) { choose(it == "Video") }
    }

    /**
     * The column is detached from its own scroll view because a View can have only one parent, and
     * the AndroidView slot must attach it elsewhere.
     */
    private fun nativeSection(build: GroupedMenuUi.() -> Unit): LinearLayout {
        val source = GroupedMenuUi(requireContext()).apply(build)
        source.scroll.removeView(source.column)
        return source.column.apply { setPadding(0, 0, 0, 0) }
    }

    @Composable
    private fun viewerControls(ui: GroupedMenuUi, video: Boolean, recycled: Boolean) {
        // Looks up the controls host in the same order as dispatch: parent fragment first, then
        // activity.
        val host = (parentFragment as? ViewerControlsSheet.Host)
            ?: (activity as? ViewerControlsSheet.Host)
        // Settings-only sheets never ask for controls, so the menu is built as if none exist.
        val controls = if (settingsOnly) null else host?.viewerControls()
        // Zoom falls back to 1f for video or when there are no controls; for example, a photo
        // sheet with no host reports zoom 1.
        val menuState = ViewerControlMenuState(
            video,
            settingsOnly,
            recycled,
            controls != null,
            controls?.playback != null,
            controls?.ab != null,
            true,
            controls?.muted?.invoke() == true,
            if (video || controls == null) 1f else controls.zoom(),
        )
        // Actions that map to an adjustment page dismiss this sheet, open ViewerControlsSheet on
        // that page's route, and stop there.
        SharedViewerControlMenu.Content(ui, menuState) { action ->
            ViewerAdjustmentPage.forAction(action)?.let { page ->
                dismiss()
                ViewerControlsSheet.show(parentFragmentManager, page.route)
                return@Content
            }
            when (action) {
                ViewerControlAction.PLAYBACK, ViewerControlAction.SLIDESHOW -> {
                    dismiss(); controls?.playback?.invoke()
                }
                ViewerControlAction.AB_LOOP -> {
                    dismiss(); controls?.ab?.invoke()
                }
                // The zoom is reset before dismissing; the call is skipped when there are no
                // controls.
                ViewerControlAction.RESET -> { controls?.setZoom?.invoke(1f); dismiss() }
                // Wallpaper is the only control action that goes through dispatch to a Host or
                // callback.
                ViewerControlAction.WALLPAPER ->
                    dispatch(R.id.btnSetAsWallpaper)
                else -> Unit
            }
        }
    }

    /**
     * Exhaustive when with no else branch, so a new ViewerQuickAction value fails compilation
     * until it is mapped here and in tileIcon.
     */
    private fun tileId(action: ViewerQuickAction): Int = when (action) {
        ViewerQuickAction.FAVORITE -> R.id.btnFavorite
        ViewerQuickAction.SHARE -> R.id.btnShare
        ViewerQuickAction.EDIT -> R.id.btnEdit
        ViewerQuickAction.MOVE -> R.id.btnMove
        ViewerQuickAction.COPY -> R.id.btnCopy
        ViewerQuickAction.RESTORE -> R.id.btnRestore
    }

    /**
     * Only EDIT depends on the mode, with separate video and photo icons.
     */
    private fun tileIcon(action: ViewerQuickAction, video: Boolean): Int = when (action) {
        ViewerQuickAction.FAVORITE -> R.drawable.ic_favorites
        ViewerQuickAction.SHARE -> R.drawable.ic_share
        ViewerQuickAction.EDIT -> if (video) R.drawable.ic_edit_video else R.drawable.ic_edit_photo
        ViewerQuickAction.MOVE -> R.drawable.ic_viewer_move
        ViewerQuickAction.COPY -> R.drawable.ic_duplicates
        ViewerQuickAction.RESTORE -> R.drawable.ic_undo
    }

    /**
     * Writes the key that onCreateView reads back when it receives a saved bundle.
     */
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putBoolean("selectedVideo", selectedVideo)
    }
    /**
     * Also passed to the chrome preferences section so it can ask for a rebuild.
     */
    fun refresh() { revision++ }
    /**
     * Rebuilds the keyed sections each time the sheet resumes, so values changed elsewhere show
     * up.
     */
    override fun onResume() { super.onResume(); refresh() }
    /**
     * Opens the sheet fully expanded and skips the collapsed state when it is dragged down.
     */
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply { state = BottomSheetBehavior.STATE_EXPANDED; skipCollapsed = true }
    }

    companion object {
        /**
         * Opens a settings-only sheet with no callback, so its actions reach only a Host.
         */
        fun showSettings(manager: FragmentManager, isVideo: Boolean) {
            // Showing after the state is saved would throw, and the tag check avoids stacking a
            // second sheet.
            if (manager.isStateSaved || manager.findFragmentByTag("viewerActions") != null) return
            ViewerActionsSheet().apply {
                arguments = Bundle().apply {
                    putBoolean("video", isVideo)
                    putBoolean("settingsOnly", true)
                }
            }.show(manager, "viewerActions")
        }
        fun show(manager: FragmentManager, isVideo: Boolean,
                 fromFavorites: Boolean = false, recycled: Boolean = false, onAction: (Int) -> Unit) {
            // Skip when state is already saved or a sheet is already showing.
            if (manager.isStateSaved || manager.findFragmentByTag("viewerActions") != null) return
            ViewerActionsSheet().also {
                it.arguments = Bundle().apply {
                    putBoolean("video", isVideo)
                    putBoolean("recycled", recycled)
                }
                // Stored only in memory; a recreated sheet has no callback and relies on a Host.
                it.onAction = onAction
            }.show(manager, "viewerActions")
        }
    }
}
