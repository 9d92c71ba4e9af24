/*
 * Moves a chosen set of media items into the recycle bin one at a time on a background dispatcher.
 * It pauses whenever the platform needs the user's write consent and resumes when the screen
 * reports the answer. start sets up a progress batch and recycle-album groups, then runBatch walks
 * the items by index. permissionResult and cancel re-enter runBatch after a pause. When the loop
 * ends, album groups are finished, the library is updated and a summary is posted, which also
 * blocks any later run.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.IntentSender
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.DeleteExecution
import app.iso.gk.utils.FileOperationAccess
import app.iso.gk.utils.RecycleAlbums
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.RecycleMetadataPendingException
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.moveMediaToRecycleBin
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecycleSelectionViewModel(application: Application) : AndroidViewModel(application) {
  val progress = MutableLiveData<String>()
  val summary = MutableLiveData<String>()
  /**
   * The UI must launch this IntentSender and call permissionResult with the outcome, otherwise the
   * batch stays paused.
   */
  val consent = MutableLiveData<SingleEvent<IntentSender>>()
  var initialized = false
    private set
  private var job: Job? = null
  private var items: List<MediaItemObj> = emptyList()
  private var albums: List<Album> = emptyList()
  private var groups: Map<Album, String> = emptyMap()
  private var groupByMedia: Map<Long, String> = emptyMap()
  private var index = 0
  /**
   * Allows one consent prompt per item and is reset when index advances, so a second security
   * failure on the same item counts as a failure instead of prompting again.
   */
  private var retried = false
  private var waiting = false
  /**
   * Marks the pending prompt as the up-front FileOperationAccess request rather than one raised by
   * a failed move.
   */
  private var waitingForFiles = false
  private var cancelled = false
  private val succeeded = linkedSetOf<Long>()
  private val recoveryPending = linkedSetOf<Long>()
  val recycleKeys: MutableList<String> = arrayListOf()
  private var progressId = 0L

  fun start(media: List<MediaItemObj>, folders: List<Album>) {
    // The check runs before initialized is set, so a blocked call leaves the model uninitialized,
    // though the posted summary still stops runBatch.
    if (!BackupReadOnly.allow(getApplication())) {
      summary.value = "Delete unavailable during backup or restore."
      return
    }
    if (initialized) return
    initialized = true
    // Duplicates are counted once; entries with ids 5, 5 and 7 give two items.
    items = media.distinctBy { it.id }
    albums = folders
    progressId =
        TransferProgress.registerBatch(
            copy = false,
            totalFiles = items.size,
            totalBytes = items.sumOf { it.size.coerceAtLeast(0L) },
            from = items.firstOrNull()?.folderPath.orEmpty(),
            to = RecycleBinUtil.recycleBinDirectory.path,
            operation = TransferProgress.Operation.DELETE,
            onCancel = { cancel() },
        )
    TransferProgress.start(progressId)
    groups = albums.associateWith { RecycleAlbums.create(getApplication(), it) }
    // If an id belongs to two albums, toMap keeps the key that comes later in the flattened list.
    groupByMedia = groups.flatMap { (album, key) -> album.mediaItems.map { it.id to key } }.toMap()
    runBatch()
  }

  fun cancel() {
    // A running loop sees the flag only before the next item, so the current move still completes;
    // a paused batch is restarted so it goes straight to the finishing step.
    cancelled = true
    if (waiting) {
      waiting = false
      runBatch()
    }
  }

  fun permissionResult(granted: Boolean) {
    if (!waiting) return
    waiting = false
    // Declining the up-front file access cancels the whole batch, while declining a per-item
    // prompt only skips that item.
    if (waitingForFiles) {
      retried = false
      waitingForFiles = false
      if (!granted) {
        cancelled = true
      }
    }
    // On denial the item is recorded as skipped and index advances; on grant index stays put so
    // the same item is tried again.
    if (!granted) {
      items.getOrNull(index)?.let { TransferProgress.skipped(progressId, it) }
      index++
      retried = false
    }
    runBatch()
  }

  private fun runBatch() {
    // Stops a second loop from starting and stops any rerun once a summary exists.
    if (job?.isActive == true) return
    if (summary.value != null) return
    job =
        viewModelScope.launch {
          val application = getApplication<Application>()
          while (index < items.size && !cancelled) {
            val item = items[index]
            val sourcePermissionIntent =
                FileOperationAccess.request(
                    application,
                    listOf(item),
                    operation = "deleting media",
                )
            // The prompt is shown once per item; if access is still requested after that, the move
            // is attempted anyway.
            if (sourcePermissionIntent != null && !retried) {
              retried = true
              waiting = true
              waitingForFiles = true
              consent.value = SingleEvent(sourcePermissionIntent)
              return@launch
            }
            val groupKey = groupByMedia[item.id]
            progress.value = "Moving to Recycle Bin: ${index + 1} of ${items.size}"
            TransferProgress.file(progressId, item, RecycleBinUtil.recycleBinDirectory.path)
            val result =
                withContext(DeleteExecution.dispatcher) {
                  runCatching {
                    moveMediaToRecycleBin(application, item, groupKey) {
                      recycleKeys.add(it)
                    }
                  }
                }
            val error = result.exceptionOrNull()
            // On API 29 and up, a security failure gets one consent attempt. The recoverable
            // exception's intent is used, else on API 30 and up a MediaStore write request for
            // MediaStore URIs; with no intent the item falls through as failed.
            if (error is SecurityException && !retried && Build.VERSION.SDK_INT >= 29) {
              val recoverable = error as? RecoverableSecurityException
              val intent =
                  recoverable?.userAction?.actionIntent?.intentSender
                      ?: if (Build.VERSION.SDK_INT >= 30 &&
                          item.uri?.authority == MediaStore.AUTHORITY) {
                        runCatching {
                              MediaStore.createWriteRequest(
                                      application.contentResolver,
                                      listOf(requireNotNull(item.uri)),
                                  )
                                  .intentSender
                            }
                            .getOrNull()
                      } else {
                        null
                      }
              if (intent != null) {
                retried = true
                waiting = true
                consent.value = SingleEvent(intent)
                return@launch
              }
            }
            // These files were moved but are not counted as succeeded, yet they are still removed
            // from the library below.
            if (error is RecycleMetadataPendingException) {
              recoveryPending.add(item.id)
            }
            val ok = result.getOrNull() == true
            if (ok) succeeded.add(item.id)
            TransferProgress.fileDone(progressId, item, ok)
            index++
            retried = false
          }
          withContext(DeleteExecution.dispatcher) {
            groups.forEach { (album, key) ->
              RecycleAlbums.finish(
                  application,
                  key,
                  album,
                  !cancelled && album.mediaItems.all { succeeded.contains(it.id) },
              )
            }
          }
          val app = application as App
          app.libraryViewModel.removeMediaItems(
              items.filter { succeeded.contains(it.id) || recoveryPending.contains(it.id) }
          )
          app.libraryViewModel.reconcileMediaChanges(
              items.filter { succeeded.contains(it.id) || recoveryPending.contains(it.id) }
          )
          if (albums.any { it.mediaItems.isEmpty() }) app.libraryViewModel.refreshAlbumMetadata()
          // Counts the group keys still present in the recycled_albums preferences after finish.
          val preserved =
              groups.values.count { key ->
                application
                    .getSharedPreferences("recycled_albums", android.content.Context.MODE_PRIVATE)
                    .contains(key)
              }
          TransferProgress.finish(progressId)
          // With 10 items, 7 succeeded and 2 pending recovery, the summary adds the pending note
          // and, since 10 exceeds 9, the kept-files note.
          summary.value =
              "Recycled ${succeeded.size} of ${items.size} files." +
                  (if (albums.isNotEmpty()) " $preserved album groups in Recycle Bin." else "") +
                  (if (preserved < albums.size) " Some albums could not be recycled." else "") +
                  (if (recoveryPending.isNotEmpty()) {
                        " ${recoveryPending.size} additional file(s) moved to Recycle Bin and need metadata recovery."
                      } else {
                        ""
                      }) +
                  (if (items.size > succeeded.size + recoveryPending.size) {
                        " Other uncompleted files were kept."
                      } else {
                        ""
                      }) +
                  if (cancelled) " Canceled." else ""
        }
    // A non-null cause means failure or cancellation, such as viewModelScope being cancelled;
    // return@launch for a consent pause completes normally and lands here with null.
    job?.invokeOnCompletion {
      if (it != null) {
        TransferProgress.finish(progressId)
        summary.postValue("Delete interrupted. Completed files were retained.")
      }
    }
  }

  override fun onCleared() {
    // Ends the progress entry even when the batch is still paused waiting for consent.
    TransferProgress.finish(progressId)
    super.onCleared()
  }
}
