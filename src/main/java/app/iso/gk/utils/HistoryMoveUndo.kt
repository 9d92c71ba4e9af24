/*
 * Saves a moved media item as JSON and later uses that record to add an Undo button to a history
 * row. media() stores an item together with its current file length and mtime. bind() rebuilds the
 * original and destination items through item(), checks on the IO dispatcher that the destination
 * is unchanged, and shows the button only if it is. A click puts the undo on MoveQueue, and a
 * per-id flag in the "history_move_undo" preferences records success so the button stays hidden
 * afterwards.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncRunQueue
import app.iso.gk.viewmodel.MoveMediaViewModel
import com.google.android.material.button.MaterialButton
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object HistoryMoveUndo {
    fun media(item: MediaItemObj): JSONObject {
        val current = File(item.folderPath.orEmpty(), item.nameRaw.orEmpty())
        return JSONObject()
            .put("id", item.id)
            .put("uri", item.uri?.toString().orEmpty())
            .put("name", item.nameRaw.orEmpty())
            .put("folder", item.folderPath.orEmpty())
            .put("folderName", item.folderName.orEmpty())
            .put("size", item.size)
            .put("modified", item.dateModified)
            .put("type", item.mediaType)
            .put("mime", item.mimeType.orEmpty())
            .put("length", if (current.isFile) current.length() else -1L)
            .put("mtime", if (current.isFile) current.lastModified() else -1L)
    }

    /**
     * getLong, getString and getInt throw if a key is missing, while a blank "uri" becomes a null
     * Uri.
     */
    private fun item(json: JSONObject) = MediaItemObj(
        id = json.getLong("id"),
        uri = json.optString("uri").takeIf(String::isNotBlank)?.let(Uri::parse),
        nameRaw = json.getString("name"),
        folderPath = json.getString("folder"),
        folderName = json.optString("folderName"),
        size = json.getLong("size"),
        dateModified = json.getLong("modified"),
        mediaType = json.getInt("type"),
        mimeType = json.optString("mime"),
    )

    fun bind(activity: FragmentActivity, parent: LinearLayout, id: String, data: JSONObject) {
        val appContext = activity.applicationContext
        val undone = appContext.getSharedPreferences("history_move_undo", Context.MODE_PRIVATE)
        // A flag that is already set means this move was undone earlier, so no button is added.
        if (undone.getBoolean(id, false)) return
        // Any missing or malformed key makes entry null, and bind returns without adding a button.
        val entry = runCatching {
            val destination = data.getJSONObject("destination")
            TransferCompletion.Entry(
                original = item(data.getJSONObject("original")),
                destination = item(destination),
                length = destination.getLong("length"),
                modified = destination.getLong("mtime"),
            )
        }.getOrNull() ?: return
        val button = MaterialButton(activity, null, R.attr.materialButtonOutlinedStyle).apply {
            text = "Undo"
            contentDescription = "Undo move"
            // The button starts hidden and appears only once the unchanged check below passes.
            visibility = View.GONE
        }
        parent.addView(button)
        activity.lifecycleScope.launch {
            val available = withContext(Dispatchers.IO) {
                TransferCompletion.unchanged(appContext, entry)
            }
            button.visibility = if (available) View.VISIBLE else View.GONE
        }
        button.setOnClickListener {
            // Undo is refused while a device sync or the sync run queue is active.
            if (DeviceSync.isTransferring || SyncRunQueue.active) {
                activity.showMessage("Stop the active sync before undoing this move")
                return@setOnClickListener
            }
            // Disabling the button blocks repeat clicks while the request is queued.
            button.isEnabled = false
            val app = appContext as App
            val repository = FavoritesRepository(
                app,
                EntryPointAccessors.fromApplication(app, RecycleMediaState.Access::class.java).recycleFavoriteDao(),
            )
            val viewModel = MoveMediaViewModel(app, repository)
            runCatching {
                MoveQueue.enqueue(
                    app = app,
                    mediaIds = setOf(entry.destination.id),
                    blockedScope = ScanTransferScope(
                        folders = listOf(entry.original, entry.destination)
                            .map { File(it.folderPath.orEmpty(), it.nameRaw ?: it.name).path }
                            .toSet(),
                    ),
                ) {
                    BackupReadOnly.requireWritable()
                    // A restore counts as done only when the call returns exactly 1 for the single
                    // entry.
                    val restored = viewModel.undoCompletedTransfer(listOf(entry), false) == 1
                    if (restored) {
                        // commit() writes the flag before the job ends, so the check after await
                        // can read it. check() throws if the write fails.
                        check(undone.edit().putBoolean(id, true).commit())
                        withContext(Dispatchers.Main) {
                            DuplicateScanCompletion.success("Move undone", "Undo complete")
                        }
                    }
                    emptySet()
                }
            }.onSuccess { request ->
                activity.lifecycleScope.launch {
                    // Errors from await are dropped, and the saved flag alone decides the outcome.
                    runCatching {
                        MoveQueue.await(request)
                    }
                    button.isEnabled = true
                    // A set flag hides the button for good. Without it the files are treated as
                    // kept and a message is shown.
                    if (undone.getBoolean(id, false)) button.visibility = View.GONE
                    else activity.showMessage("The file changed or could not be restored. Files were kept.")
                }
            }.onFailure {
                // Reached when enqueue itself throws. The button is enabled again so the user can
                // retry.
                button.isEnabled = true
                activity.showMessage(it.message ?: "Could not start Undo. Files were kept.")
            }
        }
    }
}
