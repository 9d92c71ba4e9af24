/*
 * A bottom sheet that collects folders, media types and comparison modes, then starts a duplicate
 * scan. Folder URIs arrive from a picker activity into `folders`, and each toggle replaces `setup`
 * with an updated value. Most changes go through `render`, which rebinds the selection view,
 * enables or disables the find button and restarts a size measurement. That measurement runs on
 * the IO dispatcher inside `lifecycleScope`, and a generation counter lets only the newest result
 * write the label. `setup` and `folders` survive recreation through the saved-state bundle, while
 * views exist only after `onCreateDialog`, so the render helpers first check that the lateinit
 * fields are set.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.format.Formatter
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.iso.gk.billing.ProSheet
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.ui.custom.DuplicateFolderSelectionView
import app.iso.gk.utils.DuplicateFolderSize
import app.iso.gk.utils.DuplicateScanComparison
import app.iso.gk.utils.DuplicateScanMedia
import app.iso.gk.utils.DuplicateScanSession
import app.iso.gk.utils.DuplicateScanSetup
import app.iso.gk.utils.FileAccessPrompt
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DuplicateFoldersSheet : BottomSheetDialogFragment() {
    /**
     * Ordered and free of repeats, because the picker callback skips URIs already present;
     * positions match the rows passed to `bindFolders`, so the index from `onRemoveFolder` removes
     * the matching URI.
     */
    private val folders = mutableListOf<Uri>()
    /**
     * Never edited in place: each toggle swaps in the value returned by `withMedia` or
     * `withComparison`, and `onCreate` rebuilds it from saved state.
     */
    private var setup = DuplicateScanSetup()

    private lateinit var selection: DuplicateFolderSelectionView
    private lateinit var scan: Button
    private lateinit var sizeLabel: TextView
    private lateinit var sizePro: Button
    private var sizeJob: Job? = null
    /**
     * Raised each time a measurement starts and again in `onDestroyView`; a running job compares
     * the value it captured before writing the label.
     */
    private var sizeGeneration = 0L

    private val picker =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            if (it.resultCode == Activity.RESULT_OK) {
                // A returned data URI is preferred, and the path extra is turned into a file URI
                // only when there is none; if neither exists, nothing is added.
                val sourcePath = it.data?.getStringExtra("app.iso.gk.SOURCE_PATH")
                val uri = it.data?.data
                    ?: sourcePath?.let { path -> Uri.fromFile(File(path)) }
                    ?: return@registerForActivityResult
                // Picking a folder that is already listed changes nothing and causes no re-render.
                if (uri !in folders) {
                    folders.add(uri)
                    render()
                }
            }
        }

    private val keeperFolder = DuplicateKeeperFolderControl(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start the sheet keeps the default setup and an empty folder list.
        if (savedInstanceState == null) return
        setup = DuplicateScanSetup(
            media = DuplicateScanMedia.entries
                .filterTo(linkedSetOf()) { savedInstanceState.getBoolean(it.stateKey(), true) },
            comparisons = DuplicateScanComparison.entries
                .filterTo(linkedSetOf()) { savedInstanceState.getBoolean(it.stateKey()) },
        )
        folders.addAll(
            savedInstanceState.getStringArrayList(FOLDERS_STATE)
                .orEmpty()
                .map(Uri::parse),
        )
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        DuplicateScanMedia.entries.forEach {
            out.putBoolean(it.stateKey(), it in setup.media)
        }
        DuplicateScanComparison.entries.forEach {
            out.putBoolean(it.stateKey(), it in setup.comparisons)
        }
        // URIs are stored as strings and rebuilt with `Uri.parse` in `onCreate`.
        out.putStringArrayList(FOLDERS_STATE, ArrayList(folders.map(Uri::toString)))
    }

    /**
     * These keys share one bundle with `FOLDERS_STATE` ("folders"), so they must stay distinct
     * from it and from each other, and stable across saves.
     */
    private fun DuplicateScanMedia.stateKey() = when (this) {
        DuplicateScanMedia.PHOTOS -> "photos"
        DuplicateScanMedia.VIDEOS -> "videos"
        DuplicateScanMedia.MUSIC -> "audio"
        DuplicateScanMedia.FILES -> "files"
    }

    private fun DuplicateScanComparison.stateKey() = when (this) {
        DuplicateScanComparison.METADATA -> "compare.metadata"
        DuplicateScanComparison.CONTENT -> "compare.content"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        selection = DuplicateFolderSelectionView(ctx).apply {
            onClose = { dismiss() }
            // `index` is looked up in `entries` order, so the view's type rows must follow the
            // enum order; a media change alters what is measured, so it triggers a full render.
            onTypeChanged = { index, checked ->
                setup = setup.withMedia(DuplicateScanMedia.entries[index], checked)
                render()
            }
            // Comparison modes do not affect the measured size, so only the comparison row and the
            // find button are refreshed, with no new measurement.
            onComparisonChanged = { index, checked ->
                setup = setup.withComparison(DuplicateScanComparison.entries[index], checked)
                renderComparison()
                updateFindEnabled()
            }
            onAddFolder = { picker.launch(Intent(ctx, DuplicateFolderPickerActivity::class.java)) }
            onRemoveFolder = { index -> folders.removeAt(index); render() }
            onFind = onFind@{
                // The same check that disables the button is repeated here, so a stale click does
                // nothing.
                if (!setup.canStart(folders.isNotEmpty())) return@onFind
                if (!FileAccessPrompt.requireAccess(ctx, "finding duplicates")) return@onFind
                if (
                    DuplicateScanSession.startFolders(
                        requireActivity().application,
                        folders.toList(),
                        setup.options(),
                    )
                ) {
                    // The manager is captured before `dismiss`, so the finder sheet goes to the
                    // same manager while this fragment is removed; the tag lookup prevents a
                    // second finder sheet.
                    val manager = parentFragmentManager
                    dismiss()
                    if (manager.findFragmentByTag("duplicate-finder") == null) {
                        DuplicateFinderSheet().show(manager, "duplicate-finder")
                    }
                } else {
                    // Shown when the session refuses to start, using the message supplied by
                    // `DuplicateScanSession`.
                    Toast.makeText(
                        ctx,
                        DuplicateScanSession.unavailableMessage(requireContext()),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
        // The keeper-folder control is placed directly above the find button.
        selection.addView(
            keeperFolder.create(),
            selection.indexOfChild(selection.find),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        scan = selection.find
        sizeLabel = selection.sizeLabel
        sizePro = selection.pro
        sizePro.setOnClickListener {
            val manager = parentFragmentManager
            // Showing a fragment after state is saved would fail its commit, and the tag check
            // prevents stacking a second copy.
            if (!manager.isStateSaved && manager.findFragmentByTag("obvoto-pro") == null) {
                ProSheet().show(manager, "obvoto-pro")
            }
        }
        // Any `render` calls made before this point returned early, so this is the first real
        // bind.
        render()
        return BottomSheetDialog(ctx, theme).apply {
            val scroll = ScrollView(ctx)
            scroll.isFillViewport = false
            scroll.addView(selection)
            setContentView(scroll)
        }
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // Width is capped at 600 dp, for example 1800 px at density 3, and height at 90% of
            // the screen; the sheet opens fully expanded.
            maxWidth = (600 * resources.displayMetrics.density).toInt()
            maxHeight = (resources.displayMetrics.heightPixels * 0.9).toInt()
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun render() {
        // The picker callback can arrive before the dialog and its views have been created.
        if (!::selection.isInitialized) return
        selection.bindTypes(DuplicateScanMedia.entries.map { it in setup.media })
        renderComparison()
        selection.bindFolders(
            folders.map { uri ->
                val path = runCatching {
                    if (uri.scheme == "file") {
                        uri.path.orEmpty()
                    } else {
                        DocumentsContract.getTreeDocumentId(uri)
                    }
                }.getOrElse { uri.toString() }
                // For example, "primary:DCIM/Camera" becomes "Camera", while "primary:" has no
                // '/', leaves an empty string after ':', and falls back to "Selected folder".
                val label = path.trimEnd('/').substringAfterLast('/')
                    .substringAfter(':')
                    .ifBlank { "Selected folder" }
                DuplicateFolderSelectionView.Folder(label, path)
            },
        )
        updateFindEnabled()
        updateSize()
    }

    private fun renderComparison() {
        selection.bindComparison(
            metadata = DuplicateScanComparison.METADATA in setup.comparisons,
            content = DuplicateScanComparison.CONTENT in setup.comparisons,
        )
    }

    private fun updateFindEnabled() {
        if (::scan.isInitialized) scan.isEnabled = setup.canStart(folders.isNotEmpty())
    }

    private fun updateSize() {
        if (!::sizeLabel.isInitialized) return
        // Cancellation is cooperative, so an older job can still finish its IO work; the
        // generation check below is what actually discards its result.
        sizeJob?.cancel()
        sizePro.isGone = true
        // Results of superseded measurements are ignored by comparing generations.
        val generation = ++sizeGeneration
        // A snapshot is taken so that later edits to `folders` do not change the list being
        // measured.
        val currentFolders = folders.toList()
        if (currentFolders.isEmpty()) {
            sizeLabel.text = "Select folders · Subfolders are included"
            return
        }
        if (setup.media.isEmpty()) {
            sizeLabel.text = "Total size: 0 B · Select at least one file type"
            return
        }
        // The size always counts system files, whatever the current media options say.
        val options = setup.mediaOptions.copy(includeSystemFiles = true)
        sizeLabel.text = "Calculating total size…"
        // The application context is used so the background work does not hold the fragment's
        // context.
        val ctx = requireContext().applicationContext
        sizeJob = lifecycleScope.launch {
            try {
                val summary = withContext(Dispatchers.IO) {
                    DuplicateFolderSize.measure(ctx, currentFolders, options)
                }
                if (generation != sizeGeneration) return@launch
                val totalText = Formatter.formatFileSize(ctx, summary.bytes)
                val duplicateBytes = ReleaseCapabilities.limits.duplicateBytes
                val limitText = duplicateBytes
                    ?.let { Formatter.formatFileSize(ctx, it) }
                    ?: "Unlimited"
                // An unknown-size count takes priority over the over-allowance notice; a null
                // limit means no cap, which is shown as "Unlimited".
                val incomplete = when {
                    summary.unknownSizes > 0 -> "${summary.unknownSizes} files have unknown size"
                    duplicateBytes != null && summary.bytes > duplicateBytes -> "Over free allowance"
                    else -> ""
                }
                // The upgrade button appears only when a limit exists and the measured total is
                // above it.
                sizePro.isVisible = duplicateBytes != null && summary.bytes > duplicateBytes
                sizeLabel.text = buildString {
                    append(currentFolders.size)
                    append(" folders · Subfolders included")
                    append("\nTotal size: ")
                    append(totalText)
                    append(" · ")
                    append("${summary.files} files")
                    append("\nFree allowance: ")
                    append(limitText)
                    if (ReleaseCapabilities.LIMITS_PREVIEW_ONLY) append(" · Preview only")
                    if (incomplete.isNotEmpty()) append("\n").append(incomplete)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Only the newest measurement may report an error, so a superseded failure leaves
                // the current text alone.
                if (generation == sizeGeneration) {
                    sizeLabel.text = "Total size unavailable. Check access to the selected folders."
                }
            }
        }
    }

    override fun onDestroyView() {
        // Raising the generation discards any in-flight result before the views go away, even if
        // cancellation lands late.
        sizeGeneration++
        sizeJob?.cancel()
        sizeJob = null
        super.onDestroyView()
    }

    private companion object {
        const val FOLDERS_STATE = "folders"
    }
}
