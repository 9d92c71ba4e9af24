/*
 * Reads the first song's tags into an editable map, then writes the user's edits into every item
 * one file at a time. initialize loads the tags once, and change records each edit. save takes a
 * shared lock and narrows the edits to album fields in album mode. It then drives next, which
 * stages a rewritten copy in the cache and passes it to write for overwrite, rescan and cache
 * invalidation. The loop position, counters and staged file live in fields, so permissionResult
 * can resume the same item after a consent dialog.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.IntentSender
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.edit.VerifiedMediaOverwrite
import app.iso.gk.ui.viewer.ViewerMusicBridge
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.MusicTagEditSession
import app.iso.gk.utils.MusicTags
import app.iso.gk.utils.SingleEvent
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MusicTagsViewModel(application: Application) : AndroidViewModel(application) {
    var items: List<MediaItemObj> = emptyList()
        private set
    /**
     * Tag key to value, taken from the first item on load and then overwritten by restored values
     * and user edits.
     */
    val values = linkedMapOf<String, String>()
    /**
     * Keys the user changed; only these are written, after filtering by the save scope.
     */
    val edited = linkedSetOf<String>()
    val loaded = MutableLiveData<Boolean>()
    val busy = MutableLiveData(false)
    val progress = MutableLiveData(0)
    val message = MutableLiveData<String?>()
    /**
     * Carries the system write-request sender; wrapped in SingleEvent so the dialog is launched
     * only once.
     */
    val consent = MutableLiveData<SingleEvent<IntentSender>?>()
    val finished = MutableLiveData<Boolean>()
    var cover: Uri? = null

    var albumMode = false
        private set
    /**
     * Position of the item being saved; it survives a pause for consent so the loop resumes on the
     * same item.
     */
    private var index = 0
    private var savedCount = 0
    private var failedCount = 0
    private var firstError: String? = null
    private var changes = emptyMap<String, String>()
    /**
     * A non-null staged file on entry to the loop means an item is being resumed, so it is not
     * staged again.
     */
    private var staged: File? = null
    private var directory: File? = null
    /**
     * Allows one consent request per item.
     */
    private var attemptedPermission = false
    /**
     * True while this instance holds MusicTagEditSession.saveLock.
     */
    private var locked = false
    private var job: Job? = null
    val saving: Boolean
        get() = locked

    fun initialize(
        sources: List<MediaItemObj>,
        album: Boolean,
        restored: Map<String, String>,
        image: Uri?
    ) {
        // Later calls, such as after a configuration change, keep the current items and loaded
        // tags.
        if (items.isNotEmpty()) return
        items = sources
        albumMode = album
        cover = image
        busy.value = true
        job = viewModelScope.launch {
            try {
                val tags = withContext(Dispatchers.IO) {
                    // Only the first item's tags fill the form. An empty list throws here and ends
                    // in the read-failure message.
                    MusicTags.read(
                        getApplication(),
                        sources.first().uri!!
                    )
                }
                values.putAll(tags)
                // Restored values are applied after the file tags so they win, and they count as
                // edits.
                values.putAll(restored)
                edited.addAll(restored.keys)
                loaded.value = true
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of reporting a read
                // error.
                if (error is CancellationException) throw error
                message.value = "Could not read song tags. Check file access."
            } finally {
                busy.value = false
            }
        }
    }

    fun change(key: String, value: String) {
        values[key] = value
        edited += key
    }

    fun save() {
        // Ignored while loading or saving, or when the tags never loaded.
        if (busy.value == true || loaded.value != true) return
        // The lock is shared, so a save held by another owner blocks this one.
        if (!MusicTagEditSession.saveLock.tryLock(this)) {
            message.value = "Finish the current music tag save first"
            return
        }
        locked = true
        busy.value = true
        index = 0
        savedCount = 0
        failedCount = 0
        firstError = null
        progress.value = 0
        // In album mode only these four fields are written. For example, edits to title and album
        // become a change of album alone.
        val scope =
            if (albumMode) setOf("album", "album_artist", "date", "genre") else MusicTags.fields.keys
        // A key without a value is written as an empty string.
        changes = edited.filter { it in scope }.associateWith { values[it].orEmpty() }
        next()
    }

    private fun next() {
        job = viewModelScope.launch {
            val application = getApplication<Application>()
            try {
                while (index < items.size) {
                    val item = items[index]
                    try {
                        if (staged == null) {
                            message.value = "Preparing ${index + 1} of ${items.size} · ${item.nameRaw ?: item.name}"
                            attemptedPermission = false
                            val current = withContext(Dispatchers.IO) { MusicTags.read(application, item.uri!!) }
                            // Map plus lets changes replace the file's own keys: {title:A,
                            // album:X} + {album:Y} gives {title:A, album:Y}.
                            val target = current + changes
                            val output = File(application.cacheDir, "music-tags-${UUID.randomUUID()}")
                            directory = output
                            // An explicitly chosen cover wins; otherwise any cover stored for this
                            // song is used.
                            val selectedCover = cover ?: MusicCoverStore.file(application, item.uri.toString())?.let(Uri::fromFile)
                            staged = MusicTags.stage(application, item, target, selectedCover, output)
                        }
                        // False means write is waiting for consent. The coroutine ends with index,
                        // staged file and lock left in place for permissionResult.
                        if (!write(application, item)) return@launch
                        savedCount++
                    } catch (error: Exception) {
                        // A failure is counted and the loop moves on; only the first error text is
                        // kept.
                        if (error is CancellationException) throw error
                        failedCount++
                        if (firstError == null) firstError = "${item.nameRaw ?: item.name}: ${error.message ?: "Could not save tags"}"
                    }
                    // Runs after success or failure, so the next item is staged fresh.
                    clearFile()
                    index++
                    progress.value = index
                }
                message.value = if (failedCount == 0) "Saved tags for $savedCount of ${items.size} songs" else "Saved $savedCount of ${items.size}. Failed: $failedCount. $firstError"
                val completedWithoutErrors = failedCount == 0
                release()
                busy.value = false
                // Set only when every item saved.
                if (completedWithoutErrors) finished.value = true
            } catch (error: CancellationException) {
                // On cancellation the staged files and lock are dropped, but the counters stay.
                clearFile()
                release()
                throw error
            }
        }
    }

    private suspend fun write(application: Application, item: MediaItemObj): Boolean {
        val file = staged ?: return false
        try {
            message.value = "Saving ${index + 1} of ${items.size} · ${item.nameRaw ?: item.name}"
            val uri = withContext(Dispatchers.IO) { MusicTags.writableUri(application, item) }
            // Finds the player only when it is on this exact song. It is stopped before the
            // overwrite and later re-prepared at the same position.
            val downloadedPlayer = ViewerMusicBridge.music
                ?.takeIf { it.currentMediaItem?.mediaId == item.uri.toString() }
            val position = downloadedPlayer?.currentPosition ?: 0L
            val wasPlaying = downloadedPlayer?.playWhenReady ?: false
            downloadedPlayer?.run {
                pause()
                stop()
            }
            try {
                VerifiedMediaOverwrite.replace(application, uri, file)
            } finally {
                // NonCancellable lets the player restore run even during cancellation. Errors in
                // it are swallowed by runCatching.
                withContext(NonCancellable + Dispatchers.Main) {
                    downloadedPlayer?.let { player ->
                        runCatching {
                            player.prepare()
                            player.seekTo(position)
                            if (wasPlaying) player.play()
                        }
                    }
                }
            }
            // Store the staged cover image, if any; failures here are ignored.
            directory?.resolve("cover.jpg")?.takeIf(File::isFile)?.let { image ->
                try {
                    MusicCoverStore.save(application, item.uri.toString(), Uri.fromFile(image))
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                }
            }
            // Only items whose folderPath and nameRaw name an existing file are rescanned. The
            // scan is awaited for at most 15 seconds, and a timeout just continues.
            withContext(Dispatchers.IO) {
                item.folderPath?.let { File(it, item.nameRaw.orEmpty()) }?.takeIf(File::isFile)?.path?.let { path ->
                    withTimeoutOrNull(15_000) {
                        suspendCancellableCoroutine { cont ->
                            MediaScannerConnection.scanFile(
                                application,
                                arrayOf(path),
                                null
                            ) { _, _ -> if (cont.isActive) cont.resume(Unit) { _, _, _ -> } }
                        }
                    }
                }
                Unit
            }
            // Drops cached tags for this uri so later reads see the new values.
            withContext(Dispatchers.IO) { MusicTags.invalidate(item.uri.toString()) }
            if (item.uri?.authority == MediaStore.AUTHORITY) {
                (application as App).libraryViewModel.refreshMediaItemIds(listOf(item.id))
            }
            return true
        } catch (error: SecurityException) {
            // On Android 11 and later, one request covers the current item and the following
            // MediaStore items, capped at 100. If building it fails, request is null.
            val request = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && item.uri?.authority == MediaStore.AUTHORITY) {
                runCatching {
                    val uris = items.drop(index).mapNotNull { it.uri }
                        .filter { it.authority == MediaStore.AUTHORITY }.take(100)
                    MediaStore.createWriteRequest(application.contentResolver, uris).intentSender
                }.getOrNull()
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && error is RecoverableSecurityException) {
                // On Android 10, the exception's own recovery action is used.
                error.userAction.actionIntent.intentSender
            } else null
            // A second SecurityException on the same item, after consent was asked, falls through
            // and is counted as a failure by next.
            if (request != null && !attemptedPermission) {
                attemptedPermission = true
                message.value = "Allow Android to update these music files"
                consent.value = SingleEvent(request)
                return false
            }
            // Document-provider files get a message describing the access they need.
            if (item.uri?.authority == "com.android.externalstorage.documents") {
                throw SecurityException("Enable All files access or grant write access to this music folder in Storage & access.", error)
            }
            throw error
        }
    }

    fun permissionResult(granted: Boolean) {
        // Stale results are ignored when no save is running.
        if (!locked) return
        if (granted) next()
        else {
            // On refusal, the current staged copy is removed, the remaining items are left
            // untouched and the lock is freed.
            clearFile()
            message.value = "Saved $savedCount of ${items.size}. Save canceled; remaining files were kept."
            release()
            busy.value = false
        }
    }

    private fun clearFile() {
        staged = null
        // Deletes the staged copy together with any cover.jpg beside it.
        directory?.deleteRecursively()
        directory = null
    }

    private fun release() {
        // Guards against unlocking twice.
        if (!locked) return
        MusicTagEditSession.saveLock.unlock(this)
        locked = false
    }

    override fun onCleared() {
        super.onCleared()
        // Cleans up when there is no job or it has finished, such as while paused for consent. A
        // job still running is cancelled with the scope and cleans up in its own catch.
        if (job?.isCompleted != false) {
            clearFile()
            release()
        }
    }
}
