/*
 * Keeps track of which Recycle Bin entry holds each deleted file and offers Undo buttons that
 * restore those entries. record saves a recycle key in private preferences, under a SHA-256 digest
 * of the file's path and hash, and key reads it back. recoverable turns a key into the
 * MediaItemObj of a file that still exists and is Recycle Bin media. restore adds a write check
 * and a no-sync check before restoring. bind, showSync and showEmptyFolders run these lookups and
 * restores on the IO dispatcher, then update buttons and rows from the lifecycle scope.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncFileHistory
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HistoryRecycleUndo {
    private fun prefs(c: Context) =
        c.getSharedPreferences("history_recycle_undo", Context.MODE_PRIVATE)

    /**
     * Hashes "path|hash" and writes each digest byte as two lowercase hex digits, giving a
     * 64-character preference name. The same path with a different content hash therefore gets its
     * own entry.
     */
    private fun identity(path: String, hash: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$path|$hash".toByteArray(Charsets.UTF_8)).joinToString("") {
                "%02x".format(it)
            }

    /**
     * commit() writes synchronously and returns whether the write succeeded, and check turns a
     * false into an IllegalStateException. Recording the same path and hash again replaces the
     * earlier key.
     */
    fun record(c: Context, path: String, hash: String, key: String) =
        check(
            prefs(c).edit()
                .putString(identity(path, hash), key)
                .commit()
        )

    /**
     * Returns an empty string when nothing was recorded, and recoverable treats a blank key as not
     * recoverable.
     */
    fun key(c: Context, path: String, hash: String): String =
        prefs(c).getString(identity(path, hash), null).orEmpty()

    /**
     * Returns null when the migrated key is blank, the key has no entry in recycle_origins, the
     * key doesn't resolve to a path, the path isn't a regular file, or the file isn't Recycle Bin
     * media. runCatching turns any exception into null as well.
     */
    internal fun recoverable(c: Context, originalKey: String): MediaItemObj? {
        val key = StorageLayoutMigration.recoveryKey(c, originalKey)
        if (key.isBlank() ||
            !c.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE).contains(key)
        ) return null
        return runCatching {
            // A key starting with '/' is treated as a filesystem path, and any other key is parsed
            // as a URI.
            val uri = if (key.startsWith('/')) Uri.fromFile(File(key)) else Uri.parse(key)
            // File URIs give their path directly. Other URIs are queried for the _data column and
            // the first row's value is used, so a null or empty cursor ends in null.
            val path = when (uri.scheme) {
                "file" -> uri.path
                else -> c.contentResolver.query(uri, arrayOf("_data"), null, null, null)
                    ?.use { r -> if (r.moveToFirst()) r.getString(0) else null }
            } ?: return null
            val file = File(path).takeIf(File::isFile) ?: return null
            FileBrowser.media(c, file)
                .takeIf(RecycleBinUtil::isRecycleBinMedia)
        }.getOrNull()
    }

    /**
     * Locks on the object, so restores started from several Undo buttons run one at a time.
     */
    @Synchronized
    internal fun restore(c: Context, key: String): Boolean {
        BackupReadOnly.requireWritable()
        // Throws IllegalStateException while a transfer or queued sync is active. Callers turn
        // this exception into a failed restore.
        check(!DeviceSync.isTransferring && !SyncRunQueue.active) {
            "Stop sync before restoring"
        }
        // Gives false without throwing when the item is no longer in the Recycle Bin.
        val item = recoverable(c, key) ?: return false
        return restoreFromRecycleBin(c, item)
    }

    /**
     * Appends a hidden Undo button to parent and shows it only when the key is still recoverable.
     * A blank key adds nothing.
     */
    fun bind(owner: LifecycleOwner, parent: LinearLayout, recycleKey: String) {
        if (recycleKey.isBlank()) return
        val context = parent.context
        val button = MaterialButton(
            context, null,
            R.attr.materialButtonOutlinedStyle
        ).apply {
            text = "Undo"
            contentDescription = "Restore from Recycle Bin"
            visibility = View.GONE
        }
        parent.addView(button)
        // The lookup runs on IO, and the visibility change runs back on the scope's main
        // dispatcher. Both stop when the owner's lifecycle ends.
        owner.lifecycleScope.launch {
            val available =
                withContext(Dispatchers.IO) {
                    recoverable(context.applicationContext, recycleKey) != null
                }
            button.visibility =
                if (available) View.VISIBLE else View.GONE
        }
        button.setOnClickListener {
            // Repeats restore's sync check so the user gets a message instead of a silent failure.
            if (DeviceSync.isTransferring || SyncRunQueue.active) {
                return@setOnClickListener context.showMessage("Stop the active sync before restoring this file"
                )
            }
            // Disabling the button keeps a second tap from starting another restore while this one
            // is running.
            button.isEnabled = false
            owner.lifecycleScope.launch {
                val restored = withContext(Dispatchers.IO) {
                    // Exceptions from restore, such as read-only storage or an active sync, become
                    // false here.
                    runCatching {
                        restore(context.applicationContext, recycleKey)
                    }.getOrDefault(false)
                }
                // A successful restore removes the button, and a failed one re-enables it so the
                // user can retry.
                if (restored) {
                    button.visibility = View.GONE
                    DuplicateScanCompletion.success("File restored from Recycle Bin", "Undo complete")
                } else {
                    button.isEnabled = true
                    context.showMessage("This file could not be restored. It may have been permanently deleted " +
                                "or need storage access."
                    )
                }
            }
        }
    }

    /**
     * Builds rows from at most 2000 recent history entries. It keeps RECYCLE operations for this
     * peer and folder that touched the local side. For each, it looks up the recorded key and
     * keeps the row only if that key is still recoverable.
     */
    fun showSync(a: FragmentActivity, state: SyncActivity.State) {
        val d = BottomSheetDialog(a)
        val grouped = GroupedMenuUi(a)
        grouped.header("Undo sync changes") { d.dismiss() }
        a.lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) {
                SyncFileHistory.recent(a.applicationContext, 2000)
                    .filter {
                        it.peerId == state.peerId && it.folderId == state.folderId &&
                                it.operation.startsWith("RECYCLE") &&
                                (it.sourceLocal || it.destinationLocal)
                    }
                    .mapNotNull {
                        // When both sides are local, the source path is used.
                        val p = if (it.sourceLocal) it.sourcePath
                        else it.destinationPath
                        val key = key(a.applicationContext, p, it.hash)
                        recoverable(a.applicationContext, key)?.let { _ -> p to key }
                    }
                    .distinctBy { it.second }
            }
            // The header already exists at this point, and the explanatory text is added only
            // after the rows have been loaded.
            grouped.column.addView(
                TextView(a).apply {
                    text = if (rows.isEmpty()) {
                        "No files from this folder pair are currently available to restore from " +
                                "this device’s Recycle Bin. Sent or received copies are not " +
                                "deleted by Undo."
                    } else {
                        "Restore files deleted by this folder pair. Stop the active sync before " +
                                "restoring so the files are not removed again. " +
                                "Permanent deletions cannot be undone."
                    }
                    textSize = 15f
                }
            )
            rows.forEach { (path, key) ->
                val row = LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(
                        TextView(a).apply {
                            text = path
                            textSize = 14f
                        }
                    )
                }
                grouped.column.addView(row)
                // Keys reaching here passed recoverable, so they are not blank. bind still checks
                // each one again before showing its button.
                bind(a, row, key)
            }
        }
        d.setContentView(grouped.scroll)
        // The sheet opens before loading finishes and is forced to expanded so a long list isn't
        // shown half-collapsed.
        d.setOnShowListener {
            d.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        d.show()
    }

    /**
     * Lists the "empty_folders" recovery groups, each with its path and an Undo button that
     * restores the whole cleanup.
     */
    fun showEmptyFolders(a: FragmentActivity) {
        val d = BottomSheetDialog(a)
        val grouped = GroupedMenuUi(a)
        grouped.header("Folder cleanup history") { d.dismiss() }
        a.lifecycleScope.launch {
            val groups = withContext(Dispatchers.IO) {
                RecycleAlbums.recoveryHistory(a.applicationContext, "empty_folders")
            }
            if (groups.isEmpty()) {
                grouped.column.addView(
                    TextView(a).apply {
                        text = "No recoverable folder cleanups"
                    }
                )
            }
            groups.forEach { (recoveryId, group) ->
                val row = LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(
                        TextView(a).apply {
                            text = group.optString("path")
                            textSize = 16f
                        }
                    )
                }
                val button = MaterialButton(
                    a, null,
                    R.attr.materialButtonOutlinedStyle
                ).apply {
                    text = "Undo"
                    contentDescription = "Restore folder"
                }
                row.addView(button)
                grouped.column.addView(row)
                button.setOnClickListener {
                    if (DeviceSync.isTransferring) {
                        return@setOnClickListener a.showMessage("Stop the active sync before restoring this folder"
                        )
                    }
                    button.isEnabled = false
                    a.lifecycleScope.launch {
                        val restored = try {
                            // History is read again on click, so a cleanup that disappeared after
                            // the sheet opened fails with "no longer available" and is reported as
                            // not restored.
                            val batch = withContext(Dispatchers.IO) {
                                BackupReadOnly.requireWritable()
                                val batch = RecycleAlbums
                                    .recoveryHistory(a.applicationContext, "empty_folders")
                                    .firstOrNull { it.first == recoveryId }
                                    ?.second
                                    ?: error("This cleanup is no longer available")
                                // Pairs the batch's "empty" flag with the members recorded under
                                // this recovery id.
                                CleanupRestoreBatch(
                                    batch.optBoolean("empty"),
                                    RecycleAlbums.recoveryMembers(a.applicationContext, recoveryId)
                                )
                            }
                            // Hands restoreCleanupBatch three suspend callbacks: one checks
                            // whether a key is recoverable, one restores a key, and one restores
                            // the empty folder through the review flow. The first two switch to IO
                            // themselves.
                            restoreCleanupBatch(
                                batch,
                                { key ->
                                    withContext(Dispatchers.IO) {
                                        recoverable(a.applicationContext, key) != null
                                    }
                                },
                                { key ->
                                    withContext(Dispatchers.IO) {
                                        restore(a.applicationContext, key)
                                    }
                                },
                                {
                                    restoreEmptyFolderWithReview(a, recoveryId)
                                }
                            )
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation of the lifecycle scope propagates instead
                            // of being shown as a failed restore.
                            throw e
                        } catch (e: Exception) {
                            // Any other failure, including the error for a missing cleanup, counts
                            // as not restored.
                            false
                        }
                        if (restored) {
                            // Hiding the whole row removes both the path and its button once the
                            // folder is back.
                            row.visibility = View.GONE
                            DuplicateScanCompletion.success(
                                "Folder restored from Recycle Bin", "Undo complete"
                            )
                        } else {
                            button.isEnabled = true
                            a.showMessage("The folder could not be fully restored. Remaining items were kept."
                            )
                        }
                    }
                }
            }
        }
        d.setContentView(grouped.scroll)
        // Expanded for the same reason as the sync sheet: rows load after the sheet is already
        // showing.
        d.setOnShowListener {
            d.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        d.show()
    }
}
