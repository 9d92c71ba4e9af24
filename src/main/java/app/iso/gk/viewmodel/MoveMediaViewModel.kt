package app.iso.gk.viewmodel

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MirrorMoveConsent
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.ScanTransferScope
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.SystemMoveDraft
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferConflicts
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoveMediaViewModel @Inject constructor(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {

    private companion object {
        @Deprecated("Legacy move status")
        const val MOVE_FAILED = -2

        @Deprecated("Legacy move status")
        const val MOVE_WAITING_FOR_PERMISSION = -1
    }

    fun cancelMove() {
        LibraryDebugLog.mark(getApplication(), "move.cancel")
        clearPendingMove()
        // The pending state is cleared before Canceled is published, so observers reacting to it
        // see no leftover transfer.
        moveEventMLD.value = SingleEvent(MoveMediaEvent.Canceled)
        MoveNotificationHelper.showCanceled(getApplication(), copyOnly)
    }

    private var progressMoved = 0
    private var progressTotal = 0
    private var nextMoveIndex = 0
    private var skippedFiles = 0
    val selectedItemCount: Int
        get() = pendingItems.size
    private var undoTransfer = false
    private var organizerCurrentFile: ((String, String) -> Unit)? = null

    private var organizerMayPrompt = false

    private var organizerAllowed: (() -> Boolean)? = null

    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null

    private var organizerSourceChanged = false

    private var organizerProgress: ((Int, Int, String) -> Unit)? = null

    private lateinit var batchIndexPaths: LinkedHashSet<String>
    private lateinit var batchMoved: List<Pair<MediaItemObj, MediaItemObj>>
    private var restoreName: String? = null
    private var transferProgressId = 0L
    private var completionPublished = false
    private var overwriteBackup: File? = null
    private var pendingBytes = 0L
    private var preparation: Job? = null
    private var preparedScope: ScanTransferScope? = null
    private val moveModeMLD = MutableLiveData(false)
    val moveMode: LiveData<Boolean> = moveModeMLD

    private val permissionForMoveMLD = MutableLiveData<SingleEvent<IntentSender>>()
    val permissionForMove: LiveData<SingleEvent<IntentSender>> =
        permissionForMoveMLD

    private val moveEventMLD = MutableLiveData<SingleEvent<MoveMediaEvent>>()
    val moveEvent: LiveData<SingleEvent<MoveMediaEvent>> = moveEventMLD

    private val folderPermissionMLD = MutableLiveData<SingleEvent<Uri>>()
    val permissionForMoveFolder: LiveData<SingleEvent<Uri>> = folderPermissionMLD
    var copyOnly = false
        private set
    var moveOrigin: MoveOrigin = MoveOrigin.Library
    /** Ids of the items in the prepared transfer. */
    var movingItemIds: Set<Long> = emptySet()
        private set
    private var pendingItems: List<MediaItemObj> = emptyList()
    private var pendingMoveItems: List<MediaItemObj> = emptyList()
    private var pendingAlbumName: String = ""
    private var pendingTargetFolderPath: String = ""

    private val undoEntries = linkedMapOf<Long, TransferCompletion.Entry>()
    private val manualOrganizerKeys = linkedSetOf<String>()
    private var manualOrganizerRules: List<AutoOrganizeRule> = emptyList()
    val completedMoveIds = mutableSetOf<Long>()
    private val conflictSkipped = mutableListOf<MediaItemObj>()
    private var conflictPolicy: TransferConflicts.Decision? = null
    private var recordOrganizerHistory = true
    private var destinationFolders: Map<String, String> = emptyMap()
    private val mirrorMoveConsent = MirrorMoveConsent()

    fun startMove(mediaItems: List<MediaItemObj>, copy: Boolean = false) {
        // While the backup is read-only, the request is ignored without any event.
        if (!BackupReadOnly.allow(getApplication())) return
        preparation?.cancel()
        copyOnly = copy
        completedMoveIds.clear()
        undoEntries.clear()
        overwriteBackup = null
        completionPublished = false
        LibraryDebugLog.mark(
            getApplication(),
            "move.start",
            "items=${mediaItems.size} ids=${mediaItems.take(5).joinToString { it.id.toString() }}"
        )
        pendingItems = mediaItems
        // Move mode is entered only when there is something to move.
        moveModeMLD.value = mediaItems.isNotEmpty()
    }

    /**
     * This is null when nothing is selected, so the system picker is offered only for a real
     * selection.
     */
    internal fun systemPickerSelection(): SystemMoveDraft.Selection? =
        pendingItems.takeIf { it.isNotEmpty() }?.let { SystemMoveDraft.Selection(it, copyOnly) }

    fun moveToAlbum(album: Album) {
        if (!BackupReadOnly.allow(getApplication())) return
        // An album without its own folder path falls back to the folder of its first item. An
        // empty album then has no target.
        val targetFolderPath = album.folderPath ?: album.mediaItems.firstOrNull()?.folderPath
        LibraryDebugLog.mark(
            getApplication(),
            "move.album.request",
            "album=${album.name} target=$targetFolderPath pending=${pendingItems.size}"
        )
        if (!targetFolderPath.isNullOrBlank() && pendingItems.isNotEmpty()) {
            // Only the newest preparation may fill the pending fields. An earlier one is cancelled
            // so it cannot overwrite them when it finishes late.
            preparation?.cancel()
            // The selection and copy flag are captured before launching, so a later startMove
            // cannot change a preparation that is already running.
            val selection = pendingItems
            val copy = copyOnly
            preparation = viewModelScope.launch {
                val prepared = withContext(Dispatchers.IO) {
                    PreparedMove.from(selection, targetFolderPath, copy)
                }
                val items = prepared.items
                movingItemIds = prepared.ids
                preparedScope = prepared.scope
                pendingBytes = prepared.bytes
                // An empty list means every selected item is already in the target folder. The
                // user is told so and nothing is kept pending.
                if (items.isEmpty()) {
                    LibraryDebugLog.mark(
                        getApplication(),
                        "move.album.already_in_destination",
                        "album=${album.name}"
                    )
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.AlreadyInDestination(album.name))
                    clearPendingMove()
                    return@launch
                }
                pendingMoveItems = items
                pendingAlbumName = album.name
                pendingTargetFolderPath = targetFolderPath
                // Progress restarts for each batch, and the total counts only the items that
                // actually need moving, not the whole selection.
                nextMoveIndex = 0
                progressMoved = 0
                progressTotal = items.size
                LibraryDebugLog.mark(
                    getApplication(),
                    "move.album.ready",
                    "album=${album.name} moving=${items.size} sdk=${Build.VERSION.SDK_INT}"
                )
                requestMediaWriteAccess()
            }
            return
        }
        LibraryDebugLog.mark(
            getApplication(),
            "move.album.error",
            "reason=" + if (!targetFolderPath.isNullOrBlank()) "missing_pending" else "missing_target"
        )
        moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
    }

    fun folderAccessGranted(uri: Uri?) {
        // A null uri means no folder was granted, which is handled the same as a refusal.
        if (uri == null) {
            permissionDenied()
            return
        }
        val app = getApplication<Application>()
        val target = pendingTargetFolderPath
        preparation?.cancel()
        preparation = viewModelScope.launch {
            try {
                val granted = withContext(Dispatchers.IO) {
                    // Keeps access to the chosen tree for the transfer into the target folder.
                    app.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    // The grant only counts if a target folder is still pending. A blank target
                    // ends the move with an error.
                    target.isNotBlank()
                }
                if (granted) {
                    requestMediaWriteAccess()
                } else {
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                    clearPendingMove()
                }
            } catch (e: SecurityException) {
                permissionDenied()
            }
        }
    }

    private fun requestMediaWriteAccess() {
        val app = getApplication<Application>()
        val items = pendingMoveItems
        val target = pendingTargetFolderPath
        val copy = copyOnly
        preparation = viewModelScope.launch {
            // A non-null sender means the system has to confirm write access first.
            val sender: IntentSender? = try {
                withContext(Dispatchers.IO) {
                    // Copies leave the originals untouched, and MediaStore.createWriteRequest
                    // exists only from Android 11 (R). So no system confirmation is requested for
                    // a copy, for a blank target, or on older releases, and the move starts
                    // directly.
                    if (copy || target.isBlank() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        null
                    } else {
                        val uris = items.map {
                            // Each item id is used as a row id in the external Files collection,
                            // so the request covers exactly the items still to be moved.
                            ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), it.id)
                        }
                        MediaStore.createWriteRequest(app.contentResolver, uris).intentSender
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                permissionDenied()
                return@launch
            }
            if (sender != null) {
                permissionForMoveMLD.value = SingleEvent(sender)
            } else {
                beginMove()
            }
        }
    }
}
