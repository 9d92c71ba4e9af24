/*
 * Runs the gallery's selection actions: sharing, details, hiding or excluding, renaming media and
 * folders, opening editors or the merge screen, and restoring hidden items. Callers pass the
 * current fragment and selected items; names are collected through askName before any work starts.
 * Folder renames run on the object-wide folderRenames scope, so they outlive the calling fragment,
 * and then reconcile the App's libraryViewModel. Media renames are handed to a RenameMediaDialog
 * tagged "rename_media_operation", which reports back through the "rename_media_finished" fragment
 * result. In renameFileEntries, folders are always renamed before the media dialog is shown.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedNameEntry
import app.iso.gk.ui.edit.MergeActivity
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.ui.info.DetailsMediaActivity
import app.iso.gk.ui.offcanvas.RenameMediaDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SelectionActions {
    /**
     * SupervisorJob keeps one failed rename job from cancelling other launched jobs, and uncaught
     * exceptions go to AppDiagnostics.coroutineHandler; the scope is not tied to any lifecycle,
     * which is why callers check fragment.isAdded afterwards.
     */
    private val folderRenames =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + AppDiagnostics.coroutineHandler)

    fun shareSelected(fragment: Fragment, items: List<MediaItemObj>, selection: GallerySelection) {
        // Selection keys are strings, so each item id is converted with toString before matching.
        val ids = selection.keys
        fragment.requireActivity().shareListMedias(
            items.filter { ids.contains(it.id.toString()) }
        )
        // The selection is cleared only after the share call has been made.
        selection.clear()
    }

    fun details(fragment: Fragment, items: List<MediaItemObj>) {
        // An empty list does nothing, one item opens directly, and two or more show a chooser
        // listing item names.
        if (items.isEmpty()) return
        if (items.size == 1) return detailsOpen(fragment, items.first())
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(R.string.details)
            .setItems(items.map { it.name }.toTypedArray()) { _, index -> detailsOpen(fragment, items[index]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun detailsOpen(fragment: Fragment, obj: MediaItemObj) = fragment.startActivity(
        Intent(fragment.requireContext(), DetailsMediaActivity::class.java).putExtra("MediaKey", obj)
    )

    /**
     * With hidden true the ids go to the hidden list, otherwise to the excluded list.
     */
    fun conceal(context: Context, items: List<MediaItemObj>, hidden: Boolean) {
        if (hidden) SettingsSharedPrefs.addHiddenMediaIds(items.map { it.id }, context)
        else SettingsSharedPrefs.addExcludedMediaIds(items.map { it.id }, context)
        showMessage(context, context.getString(if (hidden) R.string.hidden else R.string.excluded))
    }

    /**
     * Shows a name dialog and returns it so callers can keep or dismiss it; onName runs only with
     * a trimmed name that RenamePolicy.isValid accepts.
     */
    internal fun askName(
        context: Context,
        initial: String,
        count: Int,
        fullFileName: Boolean = false,
        title: String? = null,
        onName: (String) -> Unit
    ): AlertDialog {
        val hint = if (fullFileName) "File name, including extension" else context.getString(R.string.name)
        val field = SharedNameEntry(context, initial, hint, fullFileName)
        val container = FrameLayout(context).apply {
            // Padding is in raw pixels, not dp.
            setPadding(48, 16, 48, 0)
            addView(field.view)
        }
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(title ?: context.getString(R.string.rename))
            .setMessage(if (count > 1) "Rename $count items (Name 01, Name 02…)" else null)
            .setView(container)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        // The positive button's listener is replaced after the dialog is shown, so an invalid name
        // sets an error and leaves the dialog open instead of auto-dismissing.
        dialog.setOnShowListener {
            field.focusOnShow(dialog.window)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = field.value.text.trim().toString()
                if (!RenamePolicy.isValid(name)) {
                    field.error = "Enter a name without slashes or control characters"
                    return@setOnClickListener
                }
                dialog.dismiss()
                onName(name)
            }
        }
        dialog.show()
        return dialog
    }

    fun renameMedia(fragment: Fragment, items: List<MediaItemObj>, onUpdated: () -> Unit) {
        // Adapter that drops the renamed item passed back by renameMediaWithResult.
        renameMediaWithResult(fragment, items) { onUpdated() }
    }

    fun renameMediaWithResult(
        fragment: Fragment,
        items: List<MediaItemObj>,
        onUpdated: (MediaItemObj?) -> Unit
    ) {
        if (items.isEmpty()) return
        // A single item starts from nameRaw, falling back to name; several items start from an
        // empty field.
        val initial = if (items.size == 1) items.first().nameRaw ?: items.first().name else ""
        // Passing items.size == 1 as fullFileName means a lone item is edited with its extension.
        askName(fragment.requireContext(), initial, items.size, items.size == 1) { name ->
            val manager = fragment.parentFragmentManager
            // The request is dropped silently if the manager has saved state or a rename dialog
            // with the same tag is already showing.
            if (manager.isStateSaved || manager.findFragmentByTag("rename_media_operation") != null) return@askName
            val resultKey = "rename_media_finished"
            // The listener removes itself on the first result so it fires once; onUpdated receives
            // null when the bundle has no "renamedSingle" item.
            manager.setFragmentResultListener(resultKey, fragment) { _, bundle ->
                manager.clearFragmentResultListener(resultKey)
                onUpdated(BundleCompat.getParcelable(bundle, "renamedSingle", MediaItemObj::class.java))
            }
            RenameMediaDialog().apply {
                selected = items
                requestedName = name
                fullFileName = items.size == 1
            }.show(manager, "rename_media_operation")
        }
    }

    fun renameAlbums(fragment: Fragment, albums: List<Album>, onUpdated: () -> Unit) {
        if (albums.isEmpty()) return
        askName(fragment.requireContext(), if (albums.size == 1) albums.first().name else "", albums.size) { name ->
            val context = fragment.requireContext().applicationContext
            val viewModel = (context as App).libraryViewModel
            // Each album must be completed by the view model; any null result aborts the whole
            // batch.
            val scanned = albums.mapNotNull { viewModel.completeAlbumForRename(it) }
            if (scanned.size != albums.size) {
                // Never rename from a partially-populated album snapshot.
                showMessage(context, "Wait for the Library to finish loading, then try again")
                return@askName
            }
            showMessage(context, "Renaming ${albums.size} folder(s)…")
            // Work continues even if the fragment goes away; onUpdated is only called while it is
            // still added.
            folderRenames.launch {
                val results = renameFolderBatch(context, scanned, name)
                if (fragment.isAdded) onUpdated()
                val renamedFolders = results.count { it.renamed }
                val warnings = results.sumOf { it.refreshWarnings }
                // Only the first failed folder's message is reported.
                val message = buildString {
                    append("Renamed $renamedFolders of ${albums.size} folders.")
                    results.firstOrNull { !it.renamed }?.let {
                        append(" ${it.message}.")
                    }
                    if (warnings > 0) append(" $warnings media links need refresh.")
                    if (results.any { it.metadataRecoveryPending }) {
                        append(" ").append(context.getString(R.string.folder_metadata_recovery_pending))
                    }
                }
                showMessage(context, message)
            }
        }
    }

    /**
     * Renames albums one after another inside the coroutine, then updates the view model once for
     * the whole batch.
     */
    private suspend fun renameFolderBatch(
        context: Context,
        albums: List<Album>,
        base: String
    ): List<FolderRenameResult> {
        val results = albums.mapIndexed { index, album ->
            val name = if (albums.size == 1) base else RenamePolicy.numbered(base, index)
            renameAlbum(context, album, name)
        }
        val viewModel = (context as App).libraryViewModel
        val renamed = results.filter { it.renamed }
        // When no album was renamed, the view model is left untouched.
        if (renamed.isNotEmpty()) {
            viewModel.reconcileMediaChanges(renamed.flatMap { it.changedMedia })
            if (renamed.any { it.refreshWarnings > 0 }) viewModel.refreshMediaItems(false)
            // The check covers every album in the batch, including ones whose rename failed.
            if (albums.any { it.mediaItems.isEmpty() }) {
                // Albums without loaded media items are reloaded as a whole.
                viewModel.loadAlbums(viewModel.mediaItems.value.orEmpty(), true)
            } else {
                // Fully-scanned albums only need their metadata refreshed.
                viewModel.refreshAlbumMetadata()
            }
        }
        return results
    }

    /** Renames the selected folders and files with one shared, numbered name. */
    fun renameFileEntries(
        fragment: Fragment,
        folders: List<Album>,
        files: List<MediaItemObj>,
        onUpdated: () -> Unit
    ) {
        // Folders and files share one count, which drives the dialog's numbering message.
        val total = folders.size + files.size
        if (total == 0) return
        // fullFileName is used only when the whole selection is exactly one file, never for a
        // single folder.
        val singleFile = total == 1 && files.size == 1
        val initial = if (total == 1) {
            folders.firstOrNull()?.name ?: files.first().nameRaw ?: files.first().name
        } else ""
        askName(fragment.requireContext(), initial, total, fullFileName = singleFile) { name ->
            val context = fragment.requireContext().applicationContext
            // With no folders, renameFolderBatch returns an empty list and changes nothing.
            folderRenames.launch {
                val folderResults = renameFolderBatch(context, folders, name)
                if (fragment.isAdded && files.isNotEmpty()) {
                    val manager = fragment.parentFragmentManager
                    val resultKey = "rename_media_finished"
                    // If the manager has saved state or another rename is already showing, the
                    // files are not renamed and onUpdated is not called.
                    if (!manager.isStateSaved &&
                        manager.findFragmentByTag(
                            "rename_media_operation"
                        ) == null
                    ) {
                        manager.setFragmentResultListener(resultKey, fragment) { _, _ ->
                            manager.clearFragmentResultListener(resultKey)
                            onUpdated()
                        }
                        RenameMediaDialog().apply {
                            selected = files
                            requestedName = name
                            fullFileName = singleFile
                        }.show(manager, "rename_media_operation")
                    }
                } else {
                    // Reached when there are no files or the fragment is gone; onUpdated still
                    // requires the fragment to be added.
                    if (fragment.isAdded) onUpdated()
                }
                if (folders.isNotEmpty()) {
                    val renamed = folderResults.count { it.renamed }
                    showMessage(
                        context,
                        buildString {
                            append("Renamed $renamed of ${folders.size} folders")
                            // Each failed folder adds its own line with the folder name and
                            // message.
                            folderResults.forEachIndexed { index, result ->
                                if (!result.renamed) append("\n${folders[index].name}: ${result.message}")
                            }
                        }.trimEnd()
                    )
                }
            }
        }
    }

    /**
     * Any count other than one, including zero, yields the merge label.
     */
    fun editActionLabel(items: List<MediaItemObj>): Int = if (items.size != 1) R.string.selection_merge_media
    else if (items.first().isVideo) R.string.selection_edit_video else R.string.selection_edit_photo

    fun createVideo(fragment: Fragment, items: List<MediaItemObj>) =
        editOrMerge(fragment.requireActivity(), items)

    /**
     * A single item opens the video or photo editor, through launchEditor when given; several
     * items are resolved to file paths and sent to MergeActivity.
     */
    fun editOrMerge(context: FragmentActivity, items: List<MediaItemObj>, launchEditor: ((Intent) -> Unit)? = null) {
        if (items.isEmpty()) return
        if (items.size == 1) {
            val selected = items.first()
            val editor = if (selected.isVideo) VideoEditActivity::class.java else PhotoEditActivity::class.java
            val intent = Intent(context, editor).putExtra("MediaKey", selected)
            if (launchEditor != null) launchEditor(intent) else context.startActivity(intent)
            return
        }
        context.lifecycleScope.launch {
            val paths = withContext(Dispatchers.IO) {
                val copies = mutableListOf<File>()
                runCatching {
                    items.map {
                        // If nameRaw is null, the path is the folder itself, isFile is false, and
                        // the item falls through to copying.
                        val file = it.folderPath?.let { path -> File(path, it.nameRaw.orEmpty()) }
                        if (file?.isFile == true && file.canRead()) return@map file.absolutePath
                        val uri = checkNotNull(it.uri) { "Missing media URI" }
                        // Example: "clip.mov" gives "mov"; a name with no dot, or a null nameRaw,
                        // gives "mp4".
                        val extension = (it.nameRaw ?: "").substringAfterLast('.', "mp4")
                        val copy = File.createTempFile("merge-input-", ".$extension", context.cacheDir)
                        // Each copy is recorded before it is written, so a partly written file is
                        // also deleted on failure.
                        copies.add(copy)
                        checkNotNull(context.contentResolver.openInputStream(uri)) { "Could not open media" }.use { input ->
                            copy.outputStream().use { input.copyTo(it) }
                        }
                        copy.absolutePath
                    }
                }.onFailure { copies.forEach { it.delete() } }.getOrNull()
            }
            // The activity may have finished during the IO work, so nothing is started then.
            if (context.isFinishing || context.isDestroyed) return@launch
            paths?.let {
                context.startActivity(
                    Intent(context, MergeActivity::class.java)
                        .putStringArrayListExtra("MediaPathsKey", ArrayList(it))
                        .putExtra("MediaNameKey", context.getString(R.string.selection_merge_media))
                )
            } ?: showMessage(context, "Could not read all selected media")
        }
    }

    fun manageVisibility(fragment: Fragment, onUpdated: () -> Unit) {
        val context = fragment.requireContext()
        val hidden = SettingsSharedPrefs.getHiddenMediaIds(context)
        // Ids are strings combining the hidden and excluded sets; an empty result only shows a
        // message.
        val ids = (hidden + SettingsSharedPrefs.getExcludedMediaIds(context)).toList()
        if (ids.isEmpty()) return showMessage(context, "No hidden or excluded items")
        fragment.lifecycleScope.launch {
            val labels = withContext(Dispatchers.IO) {
                ids.map { id ->
                    val displayName = FileVisibilityAliases.label(context, id) ?: runCatching {
                        context.contentResolver.query(
                            MediaStore.Files.getContentUri("external"),
                            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                            "${MediaStore.MediaColumns._ID} = ?",
                            arrayOf(id),
                            null
                        )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                    }.getOrNull()
                    val kind = when {
                        // An id present in both sets is labelled Hidden.
                        id in hidden -> "Hidden"
                        else -> "Excluded"
                    }
                    "${displayName ?: "Media $id"} ($kind)"
                }
            }
            if (!fragment.isAdded) return@launch
            // Tracks the user's checkbox toggles by index; all items start unchecked.
            val checked = BooleanArray(ids.size)
            MaterialAlertDialogBuilder(context).setTitle("Hidden and excluded")
                .setMultiChoiceItems(labels.toTypedArray(), checked) { _, index, value -> checked[index] = value }
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.restore) { _, _ ->
                    val selected = ids.filterIndexed { index, _ -> checked[index] }
                    // Selected ids are removed from both lists whatever their label, and ids that
                    // do not parse as Long are skipped.
                    SettingsSharedPrefs.removeHiddenMediaIds(selected.mapNotNull { it.toLongOrNull() }, context)
                    SettingsSharedPrefs.removeExcludedMediaIds(selected.mapNotNull { it.toLongOrNull() }, context)
                    onUpdated()
                }
                .show()
        }
    }
}
