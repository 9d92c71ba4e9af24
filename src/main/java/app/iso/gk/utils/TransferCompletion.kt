package app.iso.gk.utils

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.MainActivity
import app.obvoto.shared.controls.DialogPlugin
import app.obvoto.shared.controls.DialogStage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Receipts of finished moves and copies, with their undo and "open file" actions. */
object TransferCompletion {
    /** One transferred file; length and modified describe the destination as the transfer left it. */
    class Entry(
        val original: MediaItemObj,
        val destination: MediaItemObj,
        val overwritten: File? = null,
        val length: Long = file(destination).length(),
        val modified: Long = file(destination).lastModified(),
    )

    private class Offer(
        val id: Long,
        val copying: Boolean,
        val album: String?,
        val entries: List<Entry>,
        val undo: suspend () -> Unit,
        var shown: Boolean = false,
    )

    /** Changes whenever a receipt arrives or a receipt preference changes. */
    val visibilityChanges = MutableLiveData<Long>()
    private val offers = LinkedHashMap<Long, Offer>()
    private val undoRequested = HashSet<Long>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private fun file(item: MediaItemObj) = File(item.folderPath.orEmpty(), item.nameRaw ?: item.name)

    /** True while the destination still has the length and time the transfer gave it. */
    fun unchanged(context: android.content.Context, entry: Entry): Boolean {
        val target = file(entry.destination)
        return target.isFile && target.length() == entry.length && target.lastModified() == entry.modified
    }

    fun offer(progressId: Long, copying: Boolean, album: String?, entries: List<Entry>, undo: suspend () -> Unit) {
        val offer = Offer(progressId, copying, album, entries, undo)
        val undoNow = synchronized(this) {
            // An undo asked for while the transfer still ran is carried out as soon as it ends.
            if (undoRequested.remove(progressId)) true else { offers[progressId] = offer; false }
        }
        if (undoNow) scope.launch { undo() } else visibilityChanges.postValue(System.nanoTime())
    }

    fun finishWithoutReceipt(id: Long) {
        synchronized(this) {
            offers.remove(id)
            undoRequested.remove(id)
        }
    }

    fun requestUndo(activity: Activity, id: Long) {
        if (!BackupReadOnly.allow(activity)) return
        val offer = synchronized(this) {
            offers.remove(id) ?: run {
                // Still running: stop it, then undo what it finished.
                if (TransferProgress.snapshot(id)?.done == false) {
                    undoRequested.add(id)
                    TransferProgress.cancel(id)
                }
                null
            }
        } ?: return
        scope.launch {
            offer.undo()
            activity.applicationContext.showMessage(if (offer.copying) "Copy undone" else "Move undone")
        }
    }

    /** Opens a transferred file in a viewer, or the albums when the path is a folder. */
    fun openFile(activity: Activity, path: String, from: String? = null) {
        val target = File(path).takeIf { it.exists() } ?: from?.let(::File)?.takeIf { it.exists() }
        if (target == null) return activity.showMessage("The file is no longer there")
        if (target.isDirectory) {
            activity.startActivity(Intent(activity, MainActivity::class.java)
                .putExtra("app.iso.gk.START_ALBUMS_TAB", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            return
        }
        runCatching {
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", target)
            activity.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, activity.contentResolver.getType(uri) ?: "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }.onFailure { activity.showMessage("No app can open this file") }
    }

    /** Shows the receipts that arrived for one activity while it is in front. */
    class Presenter(private val activity: FragmentActivity) {
        private var active = false

        init {
            visibilityChanges.observe(activity) { render() }
        }

        fun render() {
            active = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            if (!active) return
            val fresh = synchronized(TransferCompletion) { offers.values.filter { !it.shown }.onEach { it.shown = true } }
            fresh.forEach { offer ->
                val plugin = if (offer.copying) DialogPlugin.COPY else DialogPlugin.MOVE
                if (!TransferDialogPrefs.stage(activity, plugin, DialogStage.COMPLETE)) return@forEach
                val count = offer.entries.size
                val noun = if (count == 1) "file" else "files"
                DuplicateScanCompletion.transferComplete(
                    title = if (offer.copying) "Copy complete" else "Move complete",
                    detail = "${if (offer.copying) "Copied" else "Moved"} $count $noun${offer.album?.let { " to $it" } ?: ""}",
                    folders = offer.entries.mapNotNull { it.destination.folderPath },
                    actionLabel = "Undo",
                    action = { requestUndo(activity, offer.id) },
                )
            }
        }

        fun clear() {
            active = false
        }
    }
}
