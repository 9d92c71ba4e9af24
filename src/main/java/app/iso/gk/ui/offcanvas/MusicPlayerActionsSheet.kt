/*
 * Shows a music player bottom sheet that hosts a view-based menu column inside a Compose layout,
 * with sections for navigation, playback settings bound to the shared player, and organize
 * actions. A Host, looked up on the parent fragment first and then the activity, decides whether
 * actions and playback controls are enabled and receives each chosen action's label. A
 * Compose-observed revision counter is bumped on resume and by the playback section's refresh
 * callback, which rebuilds that section against the current player. The companion show method
 * refuses to add a second sheet or to show one after the manager's state is saved.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentManager
import androidx.media3.common.Player
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.ui.viewer.ViewerMusicBridge
import app.obvoto.shared.screens.MusicPlayerAction
import app.obvoto.shared.screens.MusicPlayerSettingsLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors

class MusicPlayerActionsSheet : BottomSheetDialogFragment() {

    /**
     * Callbacks the sheet queries while composing; musicControlsAvailable defaults to true, so
     * implementers override it only to hide playback controls.
     */
    interface Host {
        fun musicActionsAvailable(): Boolean
        fun musicControlsAvailable(): Boolean = true
        fun musicItemRecycled(): Boolean
        fun onMusicAction(action: String)
    }

    /**
     * Resolved on each access; when neither parent fragment nor activity implements Host, actions
     * compose as disabled and chosen actions are reported nowhere.
     */
    private val host: Host? get() = parentFragment as? Host ?: activity as? Host
    /**
     * Compose state, so reading it inside setContent makes the composition depend on it and
     * recompose whenever it changes.
     */
    private var revision by mutableIntStateOf(0)
    /**
     * Read again on every access, so a rebuilt playback section gets whatever player the bridge
     * holds at that moment.
     */
    private val player: Player? get() = ViewerMusicBridge.music

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = inflater.context
        // The column is built as a plain view menu and then detached from its scroll container,
        // because the navigation slot's AndroidView factory returns this same column and a view
        // can have only one parent.
        val grouped = GroupedMenuUi(context).apply {
            // The compose modifier provides the padding around the column.
            column.setPadding(0, 0, 0, 0)
            proCard { ProSheet.showOnce(parentFragmentManager) }
            SheetNavigationActions.addTo(this, this@MusicPlayerActionsSheet)
            // Detach the column so the compose AndroidView can host it.
            scroll.removeView(column)
        }
        // Never shown; these templates only turn the theme's text color, typeface and size into
        // Compose TextStyles. textSize is set in sp but read back in pixels, so textStyle converts
        // it back through the density.
        val titleTemplate = TextView(grouped.context).apply {
            textSize = 22f
        }
        val captionTemplate = TextView(grouped.context).apply {
            textSize = 12f
        }
        // Resolved once, from the column's theme, when the view is created.
        val iconColor = Color(
            MaterialColors.getColor(grouped.column, R.attr.colorPrimary)
        )
        val compose = ComposeView(context).apply {
            // Ties the composition's disposal to the destruction of the fragment's view lifecycle
            // rather than to window detachment.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                val density = LocalDensity.current

                fun TextView.textStyle() = TextStyle(
                    color = Color(currentTextColor),
                    fontSize = with(density) { textSize.toSp() },
                    fontFamily = FontFamily(typeface)
                )

                // Reading revision here subscribes the composition to it; the captured value then
                // keys the playback section.
                val currentRevision = revision
                // Recomputed on each recomposition; a missing host yields false, disabling the
                // item actions.
                val actionsAvailable = host?.musicActionsAvailable() == true
                MusicPlayerSettingsLayout(
                    titleStyle = titleTemplate.textStyle(),
                    actionStyle = captionTemplate.textStyle(),
                    actionsEnabled = actionsAvailable,
                    onAction = { action(it.label) },
                    onClose = ::dismiss,
                    closeIcon = {
                        Icon(
                            painter = painterResource(R.drawable.ic_close),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = Color(titleTemplate.currentTextColor)
                        )
                    },
                    actionIcon = { action, modifier ->
                        Icon(
                            painter = painterResource(
                                when (action) {
                                    // Because this when is an expression with no else branch, it
                                    // must cover every MusicPlayerAction value, so a new action
                                    // needs an icon here before the code compiles.
                                    MusicPlayerAction.FAVORITE ->
                                        R.drawable.ic_favorites
                                    MusicPlayerAction.PLAYLIST ->
                                        R.drawable.ic_music_playlist_add
                                    MusicPlayerAction.UP_NEXT ->
                                        R.drawable.ic_library_list
                                    MusicPlayerAction.ALBUMS ->
                                        R.drawable.ic_music_album
                                    MusicPlayerAction.SHARE -> R.drawable.ic_share
                                }
                            ),
                            contentDescription = null,
                            modifier = modifier,
                            tint = iconColor
                        )
                    },
                    navigation = {
                        AndroidView(
                            factory = { grouped.column },
                            modifier = Modifier.fillMaxWidth()
                        )
                    },
                    playback = {
                        key(currentRevision) {
                            // key(currentRevision) throws away this subtree's remembered state on
                            // each bump and builds it again. The player is withheld only when the
                            // host explicitly reports controls unavailable; with no host, != false
                            // holds, so the player is still passed.
                            SharedMusicPlaybackSettings.Content(
                                ui = grouped,
                                player = player?.takeIf { host?.musicControlsAvailable() != false },
                                ::refresh
                            )
                        }
                    },
                    organize = {
                        val recycled = host?.musicItemRecycled() == true
                        SharedMusicOrganize.Content(
                            ui = grouped,
                            itemAvailable = actionsAvailable,
                            recycled = recycled,
                            onAction = ::action
                        )
                    },
                    modifier = Modifier
                        .nestedScroll(rememberNestedScrollInteropConnection())
                        .verticalScroll(rememberScrollState())
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
                    closeLabel = "Close"
                )
            }
        }
        return compose
    }

    /**
     * Passed to the playback content so it can force its own rebuild through the revision key.
     */
    private fun refresh() {
        revision++
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the playback section whenever the sheet resumes, so it reflects player changes
        // made while the sheet was paused.
        refresh()
    }

    override fun onStart() {
        super.onStart()
        // Does nothing unless the dialog is a BottomSheetDialog, since only that type exposes
        // behavior.
        val behavior = (dialog as? BottomSheetDialog)?.behavior ?: return
        // Show all rows immediately, without a collapsed state.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed set, dragging the sheet down hides it instead of leaving it at the
        // peek height.
        behavior.skipCollapsed = true
    }

    private fun action(name: String) {
        // The dismiss is requested before the host hears about the action, so whatever the host
        // does next starts with this sheet already on its way out.
        dismiss()
        host?.onMusicAction(name)
    }

    companion object {
        /**
         * Matches the literal tag that show uses for its lookup and its commit.
         */
        const val TAG = "music-player-actions"

        fun show(manager: FragmentManager) {
            // isStateSaved avoids committing a transaction after onSaveInstanceState, which
            // FragmentManager rejects; the tag lookup keeps repeated taps from stacking a second
            // sheet.
            if (manager.isStateSaved || manager.findFragmentByTag("music-player-actions") != null) return
            MusicPlayerActionsSheet().show(manager, "music-player-actions")
        }
    }
}
