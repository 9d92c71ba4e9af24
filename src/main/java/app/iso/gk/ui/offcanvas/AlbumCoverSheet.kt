/*
 * Shows a bottom sheet where the user picks images from one folder as its album cover, then saves
 * the pick through the library view model. The folder path and title come from the arguments set
 * by choose(). Each emission of the media list refreshes the images and prunes the selection. The
 * first emission also seeds the selection from AlbumCoverChoices, unless a saved state already
 * restored it. The Compose picker edits the selection, and save() validates it before calling
 * setAlbumCoverSelection in a coroutine.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.AlbumCoverChoices
import app.iso.gk.utils.setMediaThumbnail
import app.obvoto.shared.screens.AlbumCoverCandidate
import app.obvoto.shared.screens.AlbumCoverPicker
import app.obvoto.shared.screens.canSaveAlbumCover
import app.obvoto.shared.screens.toggleAlbumCover
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.launch

class AlbumCoverSheet : BottomSheetDialogFragment() {
    private val library get() = (requireActivity().application as App).libraryViewModel
    /**
     * Falls back to an empty path if the argument is missing; choose() always sets it.
     */
    private val rootPath: String get() = requireArguments().getString("root") ?: ""
    /**
     * Both lists are Compose state, so assigning them from the observer or a toggle recomposes the
     * sheet; selection holds media ids as strings.
     */
    private var images: List<MediaItemObj> by mutableStateOf(emptyList())
    private var selection: List<String> by mutableStateOf(emptyList())
    /**
     * Plain flag, not state: once true, later media emissions only prune the selection and never
     * reload the stored choice over the user's edits.
     */
    private var choiceLoaded = false
    /**
     * True while a save runs; it disables the picker and the OK button.
     */
    private var saving by mutableStateOf(false)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        state?.getStringArrayList(KEY_SELECTED)?.let {
            // Duplicates go first, then the list is cut to four, e.g. [a, a, b, c, d, e] becomes
            // [a, b, c, d].
            selection = it.distinct().take(4)
            choiceLoaded = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, state: Bundle?,
    ): View = ComposeView(inflater.context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            // With the limit in the comment below, an 800dp screen gives min(440, 668) = 440dp,
            // and a 150dp screen gives min(82.5, 48) = 48dp.
            SharedAndroidTheme(this) {
                // Picker height: 55% of the screen, but never more than the screen minus the surrounding chrome
                val listMax = (LocalConfiguration.current.screenHeightDp * 0.55f)
                    .coerceAtMost((LocalConfiguration.current.screenHeightDp - 132).coerceAtLeast(48).toFloat())
                // Keyed by the string id, so the picker's string ids resolve to items; rebuilt
                // only when images changes.
                val byId = remember(images) { images.associateBy { it.id.toString() } }
                val candidates = remember(byId) {
                    // The label prefers nameRaw and falls back to name.
                    byId.map { (id, item) -> AlbumCoverCandidate(id, item.nameRaw ?: item.name) }
                }
                Column(
                    modifier = Modifier
                        .nestedScroll(rememberNestedScrollInteropConnection())
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
                ) {
                    Text(requireArguments().getString("title") ?: "", fontSize = 22.sp)
                    Text("${getString(R.string.album_cover_choose)} · ${selection.size}/4")
                    // Thumbnail ids come from byId's own keys, so getValue finds each one; Glide
                    // loads are cleared when a view is reset for reuse or released.
                    AlbumCoverPicker(
                        candidates, selection,
                        onToggle = { id ->
                            val next = toggleAlbumCover(selection, id)
                            if (next == selection) {
                                // An unchanged list from toggleAlbumCover means the toggle was
                                // refused, so a toast explains it; the assignment below then
                                // stores the same list.
                                Toast.makeText(this@apply.context, R.string.album_cover_limit, Toast.LENGTH_SHORT).show()
                            }
                            selection = next
                        },
                        thumbnail = { id, modifier ->
                            val item = byId.getValue(id)
                            AndroidView(
                                factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
                                modifier = modifier,
                                onReset = { view -> Glide.with(view).clear(view) },
                                onRelease = { view -> Glide.with(view.context.applicationContext).clear(view) },
                                update = { view -> view.setMediaThumbnail(item) },
                            )
                        },
                        modifier = Modifier.fillMaxWidth().height(listMax.dp),
                        enabled = !saving,
                    ) {}
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Button(onClick = { dismiss() }, modifier = Modifier.weight(1f)) {
                            Text(getString(android.R.string.cancel))
                        }
                        // OK is enabled only when no save is running and canSaveAlbumCover accepts
                        // the selection.
                        Button(
                            onClick = { save() },
                            enabled = !saving && canSaveAlbumCover(selection),
                            modifier = Modifier.weight(1f),
                        ) { Text(getString(android.R.string.ok)) }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to the view lifecycle, so it stops when the sheet's view is
        // destroyed.
        library.mediaItems.observe(viewLifecycleOwner) { all ->
            images = all.filter { it.folderPath == rootPath && it.isImage }
            if (!choiceLoaded) {
                // Stored choices are matched by AlbumCoverChoices.identity; unmatched entries drop
                // out, e.g. stored [x, y] with only y present gives [y's id].
                val byIdentity = images.associateBy(AlbumCoverChoices::identity)
                selection = AlbumCoverChoices.load(requireContext(), rootPath)
                    .mapNotNull { byIdentity[it]?.id?.toString() }
                choiceLoaded = true
            }
            val currentIds = images.map { it.id.toString() }.toSet()
            // Keeps the order but removes ids whose image left the folder or is no longer an
            // image.
            selection = selection.filter(currentIds::contains)
        }
    }

    override fun onStart() {
        super.onStart()
        // Does nothing if the dialog is not a BottomSheetDialog.
        val sheet = dialog as? BottomSheetDialog ?: return
        sheet.behavior.apply {
            // The sheet opens fully expanded, and dragging down dismisses it without stopping at a
            // collapsed height.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        // Skipped before the first data arrives, so a recreated sheet still loads the stored
        // choice.
        if (choiceLoaded) out.putStringArrayList(KEY_SELECTED, ArrayList(selection))
        super.onSaveInstanceState(out)
    }

    private fun save() {
        // Repeats the button's checks so a second tap during a save does nothing.
        if (saving || !canSaveAlbumCover(selection)) return
        val ids = selection.mapNotNull(String::toLongOrNull)
        // Aborts if any id fails to parse or its image is gone, e.g. ["12", "abc"] parses to [12],
        // and 1 ≠ 2 stops the save.
        if (ids.size != selection.size || ids.any { id -> images.none { it.id == id } }) return
        saving = true
        // Runs in the view's lifecycle scope, so the save is cancelled if the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A true result closes the sheet; false keeps it open with a toast so the user can
                // pick again.
                if (library.setAlbumCoverSelection(rootPath, ids)) dismiss()
                else Toast.makeText(
                    requireContext(), "Some selected images are no longer in this album", Toast.LENGTH_SHORT,
                ).show()
            } finally {
                // In finally, so the controls come back even after an exception or cancellation.
                saving = false
            }
        }
    }

    companion object {
        private const val KEY_SELECTED = "selected"
        /**
         * Builds the sheet with the root and title arguments; the caller still has to show it.
         */
        fun choose(root: String, title: String) = AlbumCoverSheet().apply {
            arguments = bundleOf("root" to root, "title" to title)
        }
    }
}
